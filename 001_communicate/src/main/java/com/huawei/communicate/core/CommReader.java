/*
 * Reader thread that takes framed messages off a connection's buffered input stream and hands each
 * one to a DataAccepter. Each frame is a fixed 43-byte header parsed by MSGHead, followed by
 * contentLength body bytes; a short read is resumed until each part is complete. A message with
 * extension data may carry a token, which is checked against a cache, or through a temporary proxy
 * service, before dispatch. Every dispatched packet passes through the configured decompression
 * strategy. If reading ends for any reason other than close(), the owning CommHandle's handleError
 * is called.
 */
package com.huawei.communicate.core;

import com.huawei.commextend.frameutil.TokenUtil;
import com.huawei.communicate.core.info.MDPInfo;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.impl.CommServiceAdapterImpl;
import com.huawei.communicate.proxy.impl.NEProxyService;

import java.io.BufferedInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description: 接收线程 </p>
 */
final class CommReader extends Thread {
    /**
     * 日志对象.
     */
    private Logger logger = LoggerFactory.getLogger(CommReader.class);

    /**
     * 默认缓存大小65K.
     */
    private static final int DEFAULT_BUF_LEN = 65 * 1024;

    /**
     * 默认缓存大小上限.
     */
    private static final int UPPER_LIMIT_BUF_LEN = 4 * 1024 * 1024;

    /**
     * 当前链接.
     */
    private CommHandle m_Handle = null;

    /**
     * 从链接中取得的缓冲区输入流.
     */
    private BufferedInputStream in = null;

    /**
     * 数据分发.
     */
    private DataAccepter m_Accepter = null;

    /**
     * 缓冲区.
     */
    private byte[] byteBuffer = new byte[DEFAULT_BUF_LEN];

    /**
     * 是否正常关闭变量.
     */
    private volatile boolean normalClose = false;

    /**
     * reader线程数量.
     */
    private static final AtomicInteger threadNum = new AtomicInteger(0);

    /**
     * 构造函数.
     *
     * @param handle 链接
     * @param in 接收流
     * @param accepter 接收器
     */
    CommReader(CommHandle handle, BufferedInputStream in, DataAccepter accepter) {
        this.m_Handle = handle;
        this.in = in;
        this.m_Accepter = accepter;
        // The shared counter gives each reader a distinct numeric name suffix: the first reader
        // created gets 0, the next gets 1, and so on.
        setName(this.getClass().getName() + threadNum.getAndIncrement());
    }

    /**
     * 设置Accepter.
     *
     * @param accepter 设置Accepter
     */
    void setAccepter(DataAccepter accepter) {
        // The new accepter applies from the next dispatched message; while it is null, run reads
        // frames but dispatches none.
        this.m_Accepter = accepter;
    }

    /**
     * 接收服务流.
     */
    public void run() {
        // 标志消息长度
        int len = 0;
        // 读取位置
        int bufPos = 0;
        // 读取长度标志参数
        boolean readHead = true;
        // 读取的字节长度(消息头长度)
        int readLength = 43;
        // 消息头信息
        MSGHead head = null;
        // 数据长度
        int contentLength = 0;

        try {
            while (true) {
                // Reads continue at bufPos, so a short read is resumed in the same buffer; the
                // header and each body are both read starting at offset 0.
                len = in.read(byteBuffer, bufPos, readLength);
                // 读取失败或流结束时退出
                if (len <= 0) {
                    // A return of -1 (end of stream) or 0 leaves the loop and goes to abort in
                    // finally, which reports the disconnect unless close() was called.
                    logger.error(getName() + "|CommReader|run()|Read Error, len=" + len);
                    break;
                }
                // 读取长度不足(读取字节小于需要读取的长度)
                if (len < readLength) {
                    // 只修改读取位置和长度,流不做处理
                    bufPos += len;
                    // Example: with 43 bytes wanted and 20 returned, bufPos becomes 20 and
                    // readLength 23, so the next read fills bytes 20 to 42.
                    readLength -= len;
                } else // 需要的数据已全部读取
                {
                    // 初始化
                    bufPos = 0;

                    // 是否可以读取头文件
                    if (readHead) {
                        head = new MSGHead();
                        // The header is parsed from the start of byteBuffer; the body read that
                        // follows overwrites those bytes, so head must be built here before
                        // continuing.
                        head.fromByte(byteBuffer);

                        CommHandle.logTrace("From socket;", head);
                        contentLength = head.contentLength;
                        // 如果可取得消息体
                        if (contentLength > 0) {
                            readHead = false;
                            readLength = contentLength;

                            // 消息体长度大于当前缓冲区时需要新开辟
                            if (byteBuffer != null && contentLength > byteBuffer.length) {
                                // Example: a 100000-byte body exceeds the default 66560-byte
                                // buffer, so a buffer of exactly 100000 bytes is allocated and
                                // kept for later messages.
                                byteBuffer = new byte[contentLength];
                            }
                            // continue skips dispatch so the next pass reads the body; a header
                            // with contentLength 0 falls through and is dispatched with no body.
                            continue;
                        }
                    }

                    // 组合token和数据信息
                    if (head.hasExtendData()) {
                          // parseToken receives the whole body length, while deliverExtendDataMsg
                          // later leaves the extension part out of the packet length.
                          head.parseToken(byteBuffer, contentLength);
                    }

                    // 发送消息
                    if (m_Accepter != null) {
                         if (head.hasExtendData()) {
                              deliverExtendDataMsg(head, contentLength);
                         } else {
                              MSGPacketExt msgpacketext = new MSGPacketExt(head, byteBuffer, contentLength);

                              msgpacketext = deCompressData(msgpacketext);

                              m_Accepter.sendToDispatch(msgpacketext);
                         }
                    }
                    // 只有当前长度大于默认缓冲区的上限值的情况下才执行
                    if (byteBuffer.length > UPPER_LIMIT_BUF_LEN) {
                        // Example: after a 5 MB body the buffer shrinks back to 65K, while a 2 MB
                        // buffer is kept for reuse, because only sizes above 4194304 bytes are
                        // dropped.
                        byteBuffer = new byte[DEFAULT_BUF_LEN];
                    }
                    // 修改标志位(读取位置不需要修改因为全部消息读取)
                    readHead = true;
                    // Resetting to the header length makes the next read expect a new frame.
                    readLength = 43;
                    // 清空消息长度
                    contentLength = 0;
                }
            }
        } catch (Exception exp) {
            // close() sets normalClose before the stream fails, so an exception caused by a
            // deliberate shutdown is not logged as an error.
            if (!normalClose) // 如果不是正常关闭链接，才打印错误日志
            {
                logger.error("error", exp);
            }
        } finally {
            // abort runs on both exit paths: a read returning 0 or less, and an exception.
            abort();
        }

        m_Accepter = null;
        in = null;
        byteBuffer = null;
        m_Handle = null;
        logger.error(getName() + "CommReader exited");
    }

    /** 分发有扩展数据的消息
     * 
     * @param head 消息包头
     * @param contentLength 消息长度
     */
    private void deliverExtendDataMsg(MSGHead head, int contentLength){
    	// The packet length leaves out the extension data; for example, a 120-byte body with 20
    	// bytes of extension data yields a 100-byte packet.
    	MSGPacketExt msgpacketext = new MSGPacketExt(head, byteBuffer, contentLength - head.getExtendDataLength());
        if (!head.hasToken()) {
             // With no token there is nothing to check, so the message is decompressed and
             // dispatched directly.
             msgpacketext = deCompressData(msgpacketext);
             m_Accepter.sendToDispatch(msgpacketext);
             return;
        }
	    boolean isTokenValid = false;
	    // The cache lookup uses the token string together with the sender's IP in dotted form from
	    // longToIP.
	    if (!TokenUtil.isTokenInCache(head.getTokenString(),longToIP(head.senderProcIP))) {
	         // token virtual process
	         ProcessInfo localProcess = new ProcessInfo((char) 4005,(char)0,"token authenticate virtual process");
	         // token authenticate process, taken from the default process configuration
                 ProcessInfo defaultProcess = Configuration.getInstance().getDefaultProcessInfo();
                 MDPInfo mdpinfo = (MDPInfo) Configuration.getInstance().getMdpInfoMap().get(defaultProcess);
	         CommManager cm = CommManager.getInstance(localProcess);
	         // A separate comm service for the virtual process is created from the default
	         // process's MDP configuration to reach the token service; cm.clear() is called once
	         // the check returns.
	         CommHandle handle = (CommHandle) cm.newCommService(localProcess,mdpinfo);
	         ICommServiceAdapter adapter = new CommServiceAdapterImpl(handle);
	         IProxyService tokenAuthenticateProxyService = new NEProxyService(adapter);
	         isTokenValid = TokenUtil.isValid(head.getTokenString(),tokenAuthenticateProxyService,longToIP(head.senderProcIP), new boolean[]{true});
	         cm.clear();
	    }else {
	         isTokenValid = true;
	    }
	    if(isTokenValid){
                 msgpacketext = deCompressData(msgpacketext);
                 m_Accepter.sendToDispatch(msgpacketext);
	    } else {
	         // An invalid token drops the message, and only its command code is logged.
	         logger.error("message is refused to be dispatched because of invalid token: cmd = " + head.cmdCode);
	    }
    }

    /** 将server发来的int型的IP转换为a.b.c.d类型.
     * 
     * @param longIp int型的IP
     * @return String a.b.c.d类型的IP */
    public static String longToIP(int longIp) {
        StringBuffer sb = new StringBuffer("");
        // 直接右移24位
        sb.append(String.valueOf((longIp >>> 24)));
        sb.append(".");

        // 将高8位置0，然后右移16位
        sb.append(String.valueOf(((longIp & 0x00FFFFFF) >>> 16)));
        sb.append(".");

        // 将高16位置0，然后右移8位
        sb.append(String.valueOf(((longIp & 0x0000FFFF) >>> 8)));
        sb.append(".");

        // 将高24位置0
        sb.append(String.valueOf((longIp & 0x000000FF)));
        return sb.toString();
    }

    /**
     * 连接断开处理.
     */
    private void abort() {
        logger.error(getName() + "come in abort normalClose = " + normalClose);
        // Setting the flag before handleError means a later close() finds it already set, and
        // handleError is not repeated from this reader.
        if (!normalClose) {// 如果是正常关闭状态,无需处理.
            logger.error(getName() + "come in abort");
            normalClose = true;
            m_Handle.handleError();
        }
    }

    /**
     * 关闭reader.
     */
    void close() {
        // Only the flag is set; the thread ends when its blocked read fails or returns, and that
        // exit then skips error logging and handleError.
        normalClose = true;
    }

    /**
     * 解压缩数据.
     *
     * @param msgExt 消息
     * @return 解压缩后的数据
     */
    private MSGPacketExt deCompressData(MSGPacketExt msgExt) {
        if (null == msgExt) {
            return null;
        }
        // Create a compress strategy object
        ICompressStrategy strategy = CompressStrategyFactory.getCompressStrategy();
        MSGPacketExt unCompressedExt = msgExt;
        // Check whether the data need be decompressed
        if (strategy.decompressCondition(msgExt.mheader.toByte())) {
            logger.debug("Decompressing data started ", unCompressedExt.mheader);
            byte[] unCompressedData = strategy
                                              .decompress(msgExt.getData());
            int newDataLength = unCompressedData.length;
            // The original header object is updated in place with the decompressed length and then
            // reused by the new packet.
            msgExt.mheader.contentLength = newDataLength;
            unCompressedExt = new MSGPacketExt(msgExt.mheader, unCompressedData);
            logger.debug("Decompressing data end ", unCompressedExt.mheader);
        }
        return unCompressedExt;
    }
}
