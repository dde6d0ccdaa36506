package com.huawei.communicate.core;

/**
 * 该类生成命令句柄，为用户实现异步发送消息提供唯一的标识
 *
 */
public final class CmdHandleGenerator {
    /** 标识最小值 */
    private static final char MIN_CMDHANDLE = 21;

    /** 命令标识最大值 */
    private static final char MAX_CMDHANDLE = (char) 0xfffa;

    /** 命令标识 */
    private static char cmdHandle = MIN_CMDHANDLE;

    private CmdHandleGenerator() {
    }

    /**
     * 静态的方法用于生成命令句柄.
     *
     * @return char类型的命令句柄
     */
    public static synchronized char generate() {
        // 命令字循环使用(65530:0xfffa)
        if (MAX_CMDHANDLE == cmdHandle) {
            reset();
        } else {
            cmdHandle++;
        }

        return cmdHandle;
    }

    /** 获取当前命令句柄,但不产生新的命令句柄.
     * @return char 命令句柄 */
    public static char getCurrent() {
        return cmdHandle;
    }

    /**
     * 生成消息命令句柄.
     *
     * @param head 消息包头
     */
    public static void generateForMSGHead(MSGHead head) {
        if ('\u0000' == head.senderCmdHandle) {
            // 保证一次性操作
            head.senderCmdHandle = CmdHandleGenerator.generate();
        }
    }

    /**
     * 重置命令句柄.
     */
    public static void reset() {
        cmdHandle = MIN_CMDHANDLE;
    }
}
