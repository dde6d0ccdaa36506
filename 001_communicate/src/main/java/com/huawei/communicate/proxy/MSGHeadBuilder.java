package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.info.ProcessInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构建消息报文头实体.
 */
public final class MSGHeadBuilder {
  private static Logger logger = LoggerFactory
      .getLogger(MSGHeadBuilder.class);

  private MSGHeadBuilder() {
  }

  /**
   * convertToResoponseMSGHead.
   *
   * @param requestMsgHead 请求的消息头
   * @return 将请求的消息头转换成应答的消息头
   */
  public static MSGHead convertToResoponseMSGHead(MSGHead requestMsgHead) {
    // 先复制请求头的全部内容，再交换收发双方
    byte[] data = requestMsgHead.toByte();
    MSGHead responseMsgHead = new MSGHead();
    try {
      responseMsgHead.fromByte(data);
    } catch (Exception ex) {
      logger.error("convertToResoponseMSGHead()", ex);
    }
    responseMsgHead.receiverDeskID = requestMsgHead.senderDeskID;
    responseMsgHead.receiverModule = requestMsgHead.senderModule;
    responseMsgHead.receiverProcID = requestMsgHead.senderProcID;
    responseMsgHead.receiverProcHandle = requestMsgHead.senderProcHandle;
    responseMsgHead.cmdHandle = requestMsgHead.senderCmdHandle;
    responseMsgHead.senderDeskID = requestMsgHead.receiverDeskID;
    responseMsgHead.senderModule = requestMsgHead.receiverModule;
    responseMsgHead.senderProcID = requestMsgHead.receiverProcID;
    responseMsgHead.senderProcHandle = requestMsgHead.receiverProcHandle;
    responseMsgHead.senderCmdHandle = requestMsgHead.cmdHandle;
    responseMsgHead.msgType = 7;
    return responseMsgHead;
  }

  /**
   * createMSGHead.
   *
   * @param cmdCode 消息号
   * @return 创建消息头
   */
  public static MSGHead createMSGHead(int cmdCode) {
    MSGHead msgHead = new MSGHead();
    msgHead.msgType = 6;
    msgHead.cmdCode = cmdCode;

    return msgHead;
  }

  /**
   * 根据消息号构建MSGHead.
   * <br>查询接收进程失败时返回null
   *
   * @param cmdCode 消息号
   * @return 消息头
   */
  public static MSGHead buildMSGHead(int cmdCode) {
    MSGHead msgHead = createMSGHead(cmdCode);

    ProcessInfo info = new ProcessInfo();
    int retVal = ProxyUtil.queryNoEMProcess(cmdCode, info);
    if (0 == retVal) {
      msgHead.receiverProcID = info.getProcID();
      msgHead.receiverProcHandle = info.getProcHandle();
      return msgHead;
    } else {
      logger.error("buildMSGHead() query em process failed, cmdCode = "
                   + cmdCode);
    }

    return null;
  }

  /**
   * 根据消息号构建MSGHead.
   *
   * @param cmdCode        消息号
   * @param receiver       接收方模块
   * @param receiverHandle 接收方的句柄
   * @return 消息头
   */
  public static MSGHead buildMSGHead(int cmdCode, byte receiver,
                                     char receiverHandle) {
    MSGHead msgHead = MSGHeadBuilder.buildMSGHead(cmdCode);
    if (null == msgHead) {
      return null;
    }
    msgHead.receiverModule = receiver;
    msgHead.cmdHandle = receiverHandle;

    return msgHead;
  }

  /**
   * 根据消息号构建MSGHead.
   *
   * @param cmdCode        消息号
   * @param sender         发送方模块
   * @param senderHandle   发送方的句柄
   * @param receiver       接收方模块
   * @param receiverHandle 接收方的句柄
   * @return 消息头
   */
  public static MSGHead buildMSGHead(int cmdCode, byte sender,
                                     char senderHandle, byte receiver,
                                     char receiverHandle) {
    MSGHead msgHead =
        MSGHeadBuilder.buildMSGHead(cmdCode, receiver, receiverHandle);
    if (null == msgHead) {
      return null;
    }
    msgHead.senderModule = sender;
    msgHead.senderCmdHandle = senderHandle;

    return msgHead;
  }

  /**
   * 根据消息号构建消息头.
   *
   * @param cmdCode 消息号
   * @param info    接收进程
   * @return 消息头
   */
  public static MSGHead buildMSGHead(int cmdCode, ProcessInfo info) {
    MSGHead msgHead = createMSGHead(cmdCode);

    msgHead.receiverProcID = info.getProcID();
    msgHead.receiverProcHandle = info.getProcHandle();

    return msgHead;
  }

  /**
   * 根据消息号和网元号构建消息头.
   *
   * @param cmdCode      消息号
   * @param netElementID 网元号的值
   * @return 消息头，查询失败时返回null
   */
  public static MSGHead buildMSGHead(int cmdCode, int netElementID) {
    ProcessInfo processInfo = new ProcessInfo();
    int retVal =
        ProxyUtil.queryEMProcess(cmdCode, netElementID, processInfo);
    if (0 == retVal) {
      MSGHead msgHead = buildMSGHead(cmdCode, processInfo);
      return msgHead;
    } else {
      logger.error("buildMSGHead() query em process failed, cmdCode = "
                   + cmdCode + " neID = " + netElementID);
    }

    return null;
  }

  /**
   * 根据消息号构建消息头.
   *
   * @param cmdCode           消息号
   * @param info              接收进程
   * @param receiver          接收方模块
   * @param receiverOfHandler 接收方的句柄
   * @return 消息头
   */
  public static MSGHead buildMSGHead(int cmdCode, ProcessInfo info,
                                     byte receiver, char receiverOfHandler) {
    MSGHead msgHead = MSGHeadBuilder.buildMSGHead(cmdCode, info);

    msgHead.receiverModule = receiver;
    msgHead.cmdHandle = receiverOfHandler;

    return msgHead;
  }

  /**
   * 根据消息号构建消息头.
   *
   * @param cmdCode           消息号
   * @param info              接收进程
   * @param sender            发送方模块
   * @param senderOfHandler   发送方句柄
   * @param receiver          接收方模块
   * @param receiverOfHandler 接收方的句柄
   * @return 消息头
   */
  public static MSGHead buildMSGHead(int cmdCode, ProcessInfo info,
                                     byte sender, char senderOfHandler, byte receiver,
                                     char receiverOfHandler) {
    MSGHead msgHead =
        MSGHeadBuilder.buildMSGHead(cmdCode, info, receiver, receiverOfHandler);
    msgHead.senderModule = sender;
    msgHead.senderCmdHandle = senderOfHandler;

    return msgHead;
  }

  /**
   * 根据消息号和网元号构建消息头.
   *
   * @param cmdCode           消息号
   * @param netElementID      网元号的值
   * @param receiver          接收方模块
   * @param receiverOfHandler 接收方的句柄
   * @return 消息头，查询失败时返回null
   */
  public static MSGHead buildMSGHead(int cmdCode, int netElementID,
                                     byte receiver, char receiverOfHandler) {
    ProcessInfo processInfo = new ProcessInfo();
    int retVal =
        ProxyUtil.queryEMProcess(cmdCode, netElementID, processInfo);
    if (0 == retVal) {
      MSGHead msgHead = MSGHeadBuilder.buildMSGHead(cmdCode, processInfo,
                                                    receiver, receiverOfHandler);
      return msgHead;
    } else {
      logger.error("buildMSGHead() query em process failed, cmdCode = "
                   + cmdCode + " neID = " + netElementID);
    }

    return null;
  }

  /**
   * 根据消息号和网元号构建消息头.
   *
   * @param cmdCode           消息号
   * @param netElementID      网元号的值
   * @param sender            发送方模块
   * @param senderOfHandler   发送方的句柄
   * @param receiver          接收方模块
   * @param receiverOfHandler 接收方的句柄
   * @return 消息头，查询失败时返回null
   */
  public static MSGHead buildMSGHead(int cmdCode, int netElementID,
                                     byte sender, char senderOfHandler, byte receiver,
                                     char receiverOfHandler) {
    ProcessInfo processInfo = new ProcessInfo();
    int retVal =
        ProxyUtil.queryEMProcess(cmdCode, netElementID, processInfo);
    if (0 == retVal) {
      MSGHead msgHead = MSGHeadBuilder.buildMSGHead(cmdCode, processInfo,
                                                    sender, senderOfHandler, receiver, receiverOfHandler);
      return msgHead;
    } else {
      logger.error("buildMSGHead() query em process failed, cmdCode = "
                   + cmdCode + " neID = " + netElementID);
    }

    return null;
  }

}
