package com.huawei.communicate.proxy;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.core.MrbTrackerContext;
import com.huawei.communicate.util.CommonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MSGHead构造器
 */
public final class MSGHeadBuilder {
    
	private static Logger logger = LoggerFactory.getLogger(MSGHeadBuilder.class);

    private MSGHeadBuilder() {

    }

    /**
     * 根据请求消息的消息头反向构造应答消息的消息头<br>
     *
     * @param requestMsgHead 请求消息的消息头
     * @return 响应消息的消息头
     */
    public static MSGHead convertToResoponseMSGHead(MSGHead requestMsgHead) {
        // The request head is copied through its byte form so that every field not set below is
        // taken over from the request; only the routing fields, the handles, msgType and the
        // tracker context are replaced.
        byte[] requestMsgHeadbyte = requestMsgHead.toByte();
        MSGHead rspmsgHead = new MSGHead();
        try {
			rspmsgHead.fromByte(requestMsgHeadbyte);
		} catch (Exception e) {
			logger.error("convertToResoponseMSGHead()", e);
		}
        // Sender and receiver swap roles. A request from module A, task 5 to module B, task 9
        // yields a response from B, task 9 to A, task 5. cmdHandle holds the receiver-side task
        // number and senderCmdHandle the sender-side one, the same pairing the builders below use.
        rspmsgHead.receiverDeskID = requestMsgHead.senderDeskID;
        rspmsgHead.receiverModule = requestMsgHead.senderModule;
        rspmsgHead.receiverProcID = requestMsgHead.senderProcID;
        rspmsgHead.receiverProcHandle = requestMsgHead.senderProcHandle;
        rspmsgHead.cmdHandle = requestMsgHead.senderCmdHandle;
        rspmsgHead.senderDeskID = requestMsgHead.receiverDeskID;
        rspmsgHead.senderModule = requestMsgHead.receiverModule;
        rspmsgHead.senderProcID = requestMsgHead.receiverProcID;
        rspmsgHead.senderProcHandle = requestMsgHead.receiverProcHandle;
        rspmsgHead.senderCmdHandle = requestMsgHead.cmdHandle;
        // 应答消息
        rspmsgHead.msgType = 7;
        // Tracking is attached only when it is enabled and the request carries a context. A new
        // MrbTrackerContext is built from the request's, so the two heads do not hold the same
        // object.
        MrbTrackerContext mrbTrackerContext = requestMsgHead.getMrbTrackerContext();
        if(CommonUtil.isMRBTalcEnableTracker() && null != mrbTrackerContext){
        	MrbTrackerContext mrbTrackerContext_n = new MrbTrackerContext(mrbTrackerContext);
        	rspmsgHead.setMrbTrackerContext(mrbTrackerContext_n);
        	
        }
        return rspmsgHead;
    }

    /**
     * 创建同步消息的消息头
     *
     * @param cmdCode 命令码
     * @return 消息头 请与它的setter成组使用 否则可能导致无法发送消息。
     */
    static public MSGHead createMSGHead(int cmdCode) {
        // Only msgType and cmdCode are set; the receiver process fields keep their defaults. The
        // caller must fill them in, or use a buildMSGHead overload.
        MSGHead msgHead = new MSGHead();
        // 同步请求消息
        msgHead.msgType = 6;
        msgHead.cmdCode = cmdCode;
        return msgHead;
    }

    /**
     * 创建调测消息头
     *
     * @param cmdCode 命令码
     * @return 消息头
     */
    public static MSGHead createTuningMSGHead(int cmdCode) {
        // Starts from the sync head and only replaces msgType; cmdCode is already set.
        MSGHead msgHead = createMSGHead(cmdCode);
        // 调测同步请求消息
        msgHead.msgType = 34;
        return msgHead;
    }
    
    /**
     * 指定命令码，查询网元消息队列，构建消息头，缺省msgType为同步消息。<br>
     *
     * @param cmdCode 命令码<br>
     * @return 消息头，查询失败时为null
     */
    static public MSGHead buildMSGHead(int cmdCode) {
        MSGHead msgHead = createMSGHead(cmdCode);
        ProcessInfo procInfo = new ProcessInfo();
        // The receiver process is found with queryNoEMProcess. Any nonzero result is logged and
        // gives null, and every overload chained to this one passes that null on.
        int ret = ProxyUtil.queryNoEMProcess(cmdCode, procInfo);
        if (0 != ret)
        {
            logger.error("buildMSGHead() query em process failed, cmdCode = " + cmdCode);
            return null;
        }
        msgHead.receiverProcID = procInfo.getProcID();
        msgHead.receiverProcHandle = procInfo.getProcHandle();
        return msgHead;
    }

    /**
     * 查询进程信息，由命令码确定目的关系。构建消息头，缺省msgType为同步消息。<br>
     *
     * @param cmdCode 命令码
     * @param receiverModule 接收方的模块号
     * @param receiveTaskID 接收方的任务号
     * @return 消息头，可能为null
     */
    static public MSGHead buildMSGHead(int cmdCode, byte receiverModule,
            char receiveTaskID) {
        // receiverModule and cmdHandle are set only after the lookup has succeeded.
        MSGHead msgHead = buildMSGHead(cmdCode);
        if (null == msgHead)
        {
            return null;
        }
        msgHead.receiverModule = receiverModule;
        msgHead.cmdHandle = receiveTaskID;
        return msgHead;
    }

    /**
     * 查询进程信息，由命令码确定目的关系。构建消息头，缺省msgType为同步消息。<br>
     *
     * @param cmdCode 命令码
     * @param senderModule 发送方的模块号
     * @param senderTaskID 发送方的任务号
     * @param receiverModule 接收方的模块号
     * @param receiveTaskID 接收方的任务号
     * @return 请求消息的消息头，可能为null
     */
    static public MSGHead buildMSGHead(int cmdCode, byte senderModule,
    		char senderTaskID, byte receiverModule, char receiveTaskID)
    {
        MSGHead msgHead = buildMSGHead(cmdCode, receiverModule, receiveTaskID);
        if (null == msgHead)
        {
            return null;
        }
        msgHead.senderModule = senderModule;
        msgHead.senderCmdHandle = senderTaskID;
        return msgHead;
    }
    
    /**
     * 指定命令码、进程信息，构建消息头
     *
     * @param cmdCode 命令码
     * @param processInfo 进程信息
     * @return 请求消息的消息头
     */
    static public MSGHead buildMSGHead(int cmdCode, ProcessInfo processInfo) {
        MSGHead msgHead = createMSGHead(cmdCode);
        // No lookup is done, so this overload never returns null; processInfo must be non-null.
        msgHead.receiverProcID = processInfo.getProcID();
        msgHead.receiverProcHandle = processInfo.getProcHandle();
        return msgHead;
    }

    /**
     * 指定命令码，查询网元EM副本进程信息，构建消息头，缺省msgType为同步消息。<br>
     *
     * @param cmdCode 命令码<br>
     * @param neID 网元ID
     * @return 消息头，可能为null
     */
    static public MSGHead buildMSGHead(int cmdCode, int neID) {
        ProcessInfo procInfo = new ProcessInfo();
        // The neID overloads resolve the receiver with queryEMProcess instead, per network
        // element. A nonzero result gives null.
        int ret = ProxyUtil.queryEMProcess(cmdCode, neID, procInfo);
        if (0 != ret)
        {
            logger.error("buildMSGHead() query em process failed, cmdCode = " + cmdCode + " neID = " + neID);
            return null;
        }
        return buildMSGHead(cmdCode, procInfo);
    }
    
    /**
     * 指定命令码、进程信息构建消息头
     *
     * @param cmdCode 命令码
     * @param processInfo 进程信息
     * @param receiverModule 接收方模块
     * @param receiverTaskID 接收方任务号
     * @return 请求消息的消息头
     */
    static public MSGHead buildMSGHead(int cmdCode, ProcessInfo processInfo,
            byte receiverModule, char receiverTaskID)
    {
        MSGHead msgHead = buildMSGHead(cmdCode, processInfo);
        msgHead.receiverModule = receiverModule;
        msgHead.cmdHandle = receiverTaskID;
        return msgHead;
    }
    
    /**
     * 指定命令码、进程信息构建消息头
     *
     * @param cmdCode 命令码
     * @param procInfo 进程信息
     * @param senderModule 发送方模块
     * @param senderTaskID 发送方任务号
     * @param receiverModule 接收方模块号
     * @param receiveTaskID 接收方任务号
     * @return 请求消息的消息头
     */
    static public MSGHead buildMSGHead(int cmdCode, ProcessInfo procInfo,
            byte senderModule, char senderTaskID, byte receiverModule,
            char receiveTaskID)
    {
        MSGHead msgHead = buildMSGHead(cmdCode, procInfo,
                receiverModule, receiveTaskID);
        msgHead.senderModule = senderModule;
        msgHead.senderCmdHandle = senderTaskID;
        return msgHead;
    }
    
    /**
     * 指定命令码，查询网元EM副本进程信息构建消息头
     *
     * @param cmdCode 命令码
     * @param neID 网元ID
     * @param moudle 目的模块号
     * @param serverProcID 目的任务号
     * @return 请求消息的消息头，可能为null
     */
    static public MSGHead buildMSGHead(int cmdCode, int neID,
            byte moudle, char serverProcID)
    {
        ProcessInfo procInfo = new ProcessInfo();
        int ret = ProxyUtil.queryEMProcess(cmdCode, neID, procInfo);
        if (0 != ret)
        {
            logger.error("buildMSGHead() query em process failed, cmdCode = " + cmdCode + " neID = " + neID);
            return null;
        }
        return buildMSGHead(cmdCode, procInfo, moudle, serverProcID);
    }
    
    /**
     * 指定命令码，查询网元EM副本进程信息构建消息头
     *
     * @param cmdCode 命令码
     * @param neID 网元ID
     * @param senderModule 发送方模块号
     * @param senderTaskID 发送方任务号
     * @param receiverModule 接收方模块号
     * @param receiveTaskID 接收方任务号
     * @return 请求消息的消息头，可能为null
     */
    static public MSGHead buildMSGHead(int cmdCode, int neID,
            byte senderModule, char senderTaskID, byte receiverModule,
            char receiveTaskID)
    {
        ProcessInfo procInfo = new ProcessInfo();
        int ret = ProxyUtil.queryEMProcess(cmdCode, neID, procInfo);
        if (0 != ret)
        {
            logger.error("buildMSGHead() query em process failed, cmdCode = " + cmdCode + " neID = " + neID);
            return null;
        }
        return buildMSGHead(cmdCode, procInfo, senderModule, senderTaskID,
                receiverModule, receiveTaskID);
    }

    
    /**
     * 指定命令码，构建请求消息头，缺省请求的类型为调测消息
     *
     * @param cmdCode 命令码
     * @return 请求消息的消息头，可能为null
     */
    static public MSGHead buildTuningMSGHead(int cmdCode) {
        // msgType is set to the tuning type after the sync builder has set 6, so this must stay
        // after the build call.
        MSGHead msgHead = buildMSGHead(cmdCode);
        if (null == msgHead)
        {
            return null;
        }
        msgHead.msgType = 34;
        return msgHead;
    }
    
    /**
     * 指定命令码，查询网元消息队列，构建消息头，缺省msgType为调测消息
     *
     * @param cmdCode 命令码
     * @param moudle 接收方模块号
     * @param serverProcID 接收方任务号
     * @return 请求消息的消息头，可能为null
     */
    static public MSGHead buildTuningMSGHead(int cmdCode, byte moudle, char serverProcID) {
		MSGHead msgHead = buildTuningMSGHead(cmdCode);
		if (null == msgHead)
		{
			return null;
		}
		msgHead.receiverModule = moudle;
		msgHead.cmdHandle = serverProcID;
		msgHead.msgType = 34;
		return msgHead;
	}
    
    /**
     * 指定命令码，构建消息头，msgType固定为调测消息
     *
     * @param cmdCode 命令码
     * @param senderModule 发送方模块号
     * @param senderTaskID 发送方任务号
     * @param receiverModule 接收方模块号
     * @param receiveTaskID 接收方任务号
     * @return 请求消息的消息头，可能为null
     */
    static public MSGHead buildTuningMSGHead(
            int cmdCode, byte senderModule, char senderTaskID,
            byte receiverModule, char receiveTaskID) {
        // Routing comes from the no-EM lookup with sender and receiver fields; only msgType is
        // changed afterwards.
        MSGHead msgHead = buildMSGHead(cmdCode, senderModule, senderTaskID,
                receiverModule, receiveTaskID);
        if (null == msgHead)
        {
            return null;
        }
        msgHead.msgType = 34;
        return msgHead;
    }

    /**
     * 指定命令码、进程信息，获取调测消息的消息头
     *
     * @param cmdCode 命令码
     * @param procInfo 进程信息
     * @return 调测消息的消息头
     */
    static public MSGHead buildTuningMSGHead(int cmdCode, ProcessInfo procInfo) {
        MSGHead msgHead = buildMSGHead(cmdCode, procInfo);
        // Overwrites the sync type set by buildMSGHead; this overload cannot return null.
        msgHead.msgType = 34;
        return msgHead;
    }
    
    /**
     * 指定命令码、进程信息，获取调测消息的消息头
     *
     * @param cmdCode 命令码
     * @param procInfo 进程信息
     * @param receiverModule 接收方模块号
     * @param receiverTaskID 接收方任务号
     * @return 调测消息的消息头
     */
    static public MSGHead buildTuningMSGHead(int cmdCode, ProcessInfo procInfo,
            byte receiverModule, char receiverTaskID) {
        MSGHead msgHead = buildMSGHead(cmdCode, procInfo,
                receiverModule, receiverTaskID);
        msgHead.msgType = 34;
        return msgHead;
    }

    /**
     * 指定命令码、进程信息，获取调测消息的消息头
     *
     * @param cmdCode 命令码
     * @param procInfo 进程信息
     * @param senderModule 发送方模块号
     * @param senderTaskID 发送方任务号
     * @param receiverModule 接收方模块号
     * @param receiveTaskID 接收方任务号
     * @return 调测消息的消息头
     */
    static public MSGHead buildTuningMSGHead(int cmdCode, ProcessInfo procInfo,
            byte senderModule, char senderTaskID, byte receiverModule,
            char receiveTaskID) {
        MSGHead msgHead = buildMSGHead(cmdCode, procInfo, senderModule,
                senderTaskID, receiverModule, receiveTaskID);
        msgHead.msgType = 34;
        return msgHead;
    }
}
