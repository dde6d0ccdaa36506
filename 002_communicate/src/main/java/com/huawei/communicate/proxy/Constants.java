package com.huawei.communicate.proxy;

/**
 * 中间层内部使用的常量.
 */
public class Constants {
  /**
   * The default message timeout. unit s
   */
  public static final int DEFAULT_MSG_TIME_OUT = 9;

  /**
   * 返回失败.
   */
  public static final int FAILURE = 0x42000012;

  public static final int USER_ID = 100;
}
