package com.huawei.communicate.proxy;

/**
 * 命令发送策略.
 */
public class CmdStrategy {

  /**
   * 标识该命令串行发送至一个NE Process.
   */
  public static final int SERIAL = 0;
  /**
   * 标识该命令并行发送至所有NE Process.
   */
  public static final int ORDER = 1;
  /**
   * 标识该命令并行发送至多个NE Process.
   */
  public static final int COLLATERAL = 2;
}
