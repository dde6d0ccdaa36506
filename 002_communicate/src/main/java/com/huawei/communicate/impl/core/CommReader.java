/*
 * Reads framed messages from a stream on its own thread: a fixed 43-byte header, then
 * contentLength body bytes, reusing one buffer that grows for large bodies. Each complete message
 * becomes an MSGPacketExt, is decompressed when the compression strategy asks for it, and is
 * handed to the DataAccepter. Messages with extend data that carry a token are first checked
 * through TokenUtilComm and dropped if invalid. When the loop ends for any reason other than
 * close, abort calls the handle's handleError so the handle can rebuild its connection.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.MDPInfo;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.proxy.impl.CommServiceAdapterImpl;
import com.huawei.communicate.proxy.impl.NEProxyService;
import com.huawei.communicate.util.TokenUtilComm;
import com.huawei.wrap.WrapUtil;

import java.io.BufferedInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取数据进程
 */
public final class CommReader extends Thread {

    private Logger logger;
    
    /**
     * 66560 = 65 × 1024 bytes, the starting buffer size and the size restored after a large
     * message.
     */
    private static final int DEFAULT_BUF_LEN = 66560;

    /**
     * 4194304 = 4 × 1024 × 1024 bytes; a buffer grown past this is replaced once its message is
     * delivered.
     */
    private static final int UPPER_LIMIT_BUF_LEN = 4194304;

    /**
     * SSL root directory, with "/internal" appended in the cloud environment.
     */
    public static final String certPath = WrapUtil.getSSLRoot() + (WrapUtil.isCloudSOPEnv() ?  "/internal" : "");

    private CommHandle m_Handle = null;

    private BufferedInputStream in = null;

    private DataAccepter m_Accepter = null;

    /**
     * Holds the header and then the body of the current message, both starting at offset 0.
     */
    private byte[] byteBuffer = null;

    /**
     * Volatile because close runs on another thread than run.
     */
    private volatile boolean normalClose = false;

    /**
     * Gives each reader a distinct thread name, such as the class name followed by 0 for the first
     * one.
     */
    private static final AtomicInteger threadNum = new AtomicInteger(0);

    /**
     * 
     * @param handle
     *            CommHandle
     * @param input
     *            输入流
     * @param accepter
     *            Data Acceptor
     */
    public CommReader(CommHandle handle, BufferedInputStream input, DataAccepter accepter) {

        logger = LoggerFactory.getLogger(CommReader.class);

        byteBuffer = new byte[DEFAULT_BUF_LEN];
        m_Handle = handle;
        in = input;
        m_Accepter = accepter;
        setName(getClass().getName() + threadNum.getAndIncrement());
    }

    /**
     * SetAccepter method comment.
     * 
     * @param accepter
     *            DataAccepter
     */
    public void setAccepter(DataAccepter accepter) {
        m_Accepter = accepter;
    }

    /**
     * Override of run
     */
    public void run() {

        // readlen counts the bytes still missing for the current part and bufPos is where the next
        // bytes go.
        MSGHead head = null;
        boolean readHead = true;
        // 消息头长度
        int readlen = 43;
        int contentLength = 0;
        int len = 0;
        int bufPos = 0;

        try {
            while (true) {
                if (byteBuffer == null) {
                    logger.error("CommReader|run()| byteBuffer is null.");
                    break;
                }

                // A return of 0 or -1 (end of stream) ends the loop and leads to abort.
                len = in.read(byteBuffer, bufPos, readlen);
                if (len <= 0) {
                    logger.error(getName() + "|CommReader|run()|Read Error, len=" + len);
                    break;
                }

                // For example a header arriving as 30 then 13 bytes leaves readlen 13 and bufPos
                // 30 after the first read, and the second read completes it.
                if (len < readlen) {
                    readlen -= len;
                    bufPos += len;
                    continue;
                }
                
                // Both parts start at offset 0, so the body overwrites the header bytes once they
                // have been parsed into head.
                bufPos = 0;
                if (readHead) {
                    // 处理头
                    head = new MSGHead();
                    head.fromByte(byteBuffer);
                    // 是否还有数据要读
                    contentLength = head.contentLength;
                    // A header-only message with contentLength 0 falls through and is delivered at
                    // once.
                    if (contentLength > 0) {
                        readHead = false;
                        readlen = contentLength;
                        // For example a 100000-byte body gets a new 100000-byte array, while
                        // bodies up to the current length reuse it.
                        if (contentLength > byteBuffer.length) {
                            byteBuffer = new byte[contentLength];
                        }
                        continue;
                    }
                }

                // Also runs for header-only messages, with contentLength 0.
                if (head.hasExtendData()) {
                    head.parseExtendData(byteBuffer, contentLength);
                }

                // 显示接收到的消息头
                CommHandle.logTrace("CommReader|run()|From socket:", head);

                if (m_Accepter != null) {
                    if (head.hasExtendData()) {
                        deliverExtendDataMsg(head, contentLength);
                    } else {
                        // The packet takes the first contentLength bytes of the buffer.
                        MSGPacketExt msgpacketext = new MSGPacketExt(head, byteBuffer, contentLength);
                        msgpacketext = deCompressData(msgpacketext);
                        // 接收线程直接把数据传递给分发线程队列
                        m_Accepter.sendToDispatch(msgpacketext);
                    }
                }

                // Shrinks only after delivery, so the packet above was built from the large
                // buffer.
                if (byteBuffer.length > UPPER_LIMIT_BUF_LEN) {
                    byteBuffer = new byte[DEFAULT_BUF_LEN];
                }
                readHead = true;
                readlen = 43;
                contentLength = 0;

            }// end while(true)
        } catch (Exception exp) {
            // Exceptions after close are expected when the stream goes away and are not logged;
            // any other Throwable is always logged.
            if (!normalClose) {
                logger.error("CommReader thread abnormal exit:", exp);
            }
        } catch (Throwable exp) {
            logger.error("CommReader thread abnormal exit:", exp);
        } finally {
            // abort runs on every exit path, before the fields are cleared.
            abort();
        }
        // Fields are cleared so the finished thread keeps no references to the handle, stream or
        // buffer.
        m_Accepter = null;
        in = null;
        byteBuffer = null;
        m_Handle = null;
        logger.error(getName() + " CommReader exited");
    }

    /**
     * deliverExtendDataMsg
     * 
     * @param head
     *            MSGHead
     * @param contentLength
     *            int
     * @throws Exception
     *             异常
     */
    private void deliverExtendDataMsg(MSGHead head, int contentLength) throws Exception {
        MSGPacketExt msgpacketext = null;
        // The extend data length is subtracted, so the packet holds only message data; for example
        // contentLength 120 with 20 extend bytes gives 100.
        msgpacketext =
                new MSGPacketExt(head, byteBuffer, contentLength - head.getExtendDataLength());
        // check token
        boolean isToken = true;
        // 无Token消息不做token验证
        if (!head.hasToken()) {
            // 解压缩报文数据。
            msgpacketext = deCompressData(msgpacketext);
            m_Accepter.sendToDispatch(msgpacketext);
            return;
        }
        // A token found in the cache for the sender's IP is accepted without validation; otherwise
        // it is validated.
        if (TokenUtilComm.isTokenInCache(head.getTokenString(), longToIP(head.senderProcIP)) == false) {
            if (WrapUtil.isIMAPEnv()) {
                // 临时建立通信服务用于token鉴权
                ProcessInfo localProcess = new ProcessInfo((char) 4005, (char) 0, "token authenticate virtual process");
                ProcessInfo defaultProcess = Configuration.getInstance().getDefaultProcessInfo();
                MDPInfo mdpinfo = (MDPInfo) Configuration.getInstance().getMdpInfoMap().get(defaultProcess);
                CommManager cm = CommManager.getInstance(localProcess);
                CommHandle handle = (CommHandle) cm.newCommService(localProcess, mdpinfo);
                if (handle == null) {
                    throw new Exception("deliverExtendDataMsg: handle is null");
                }
                ICommServiceAdapter adapter = new CommServiceAdapterImpl(handle);
                IProxyService tokenAuthenticateProxyService = new NEProxyService(adapter);
                isToken =
                        TokenUtilComm.isValid(head.getTokenString(), tokenAuthenticateProxyService,
                                longToIP(head.senderProcIP), true);
                cm.clear();
            } else {
        	// Outside that environment the default process's proxy service does the validation.
        	isToken =
						TokenUtilComm.isValid(head.getTokenString(),
								MsgProxy.getProxyService(Configuration.getInstance().getDefaultProcessInfo()),
								longToIP(head.senderProcIP), true);
            }
     }else{
        isToken = true;
     }            

        if (isToken) {
            // 解压缩报文数据。
            msgpacketext = deCompressData(msgpacketext);
            m_Accepter.sendToDispatch(msgpacketext);
        } else {
            // The message is logged with its command code and dropped; nothing is sent back.
            logger.error("message is refused to be dispatched because of invalid token: cmd = "
                    + head.cmdCode);
        }
    }

    public static String longToIP(int longIp) {
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf((longIp >>> 24)));
        sb.append(".");
        // The mask removes the higher octets before shifting, leaving one octet per field.
        sb.append(String.valueOf((longIp & 0x00FFFFFF) >>> 16));
        sb.append(".");
        sb.append(String.valueOf((longIp & 0x0000FFFF) >>> 8));
        sb.append(".");
        sb.append(String.valueOf((longIp & 0x000000FF)));
        return sb.toString();
    }


    /**
     * Sets normalClose before calling handleError, so a reader closed by the handle, or a second
     * call, does not start another reconnect.
     */
    private void abort() {
        logger.error(getName() + "come in abort normalClose = " + normalClose);
        if (!normalClose) {
            logger.error(getName() + "come in abort");
            normalClose = true;
            m_Handle.handleError();
        }
    }

    /**
     * Close method comment.
     */
    public void close() {
        // Only sets the flag; run keeps going until a read fails or returns no data.
        normalClose = true;
    }

    /* 解压缩报文数据。 */
    private MSGPacketExt deCompressData(MSGPacketExt msgExt) {
        if (null == msgExt) {
            return null;
        }

        ICompressStrategy strategy = CompressStrategyFactory.getCompressStrategy();

        MSGPacketExt unCompressedExt = msgExt;
        // The strategy decides from the header bytes; when it agrees, the body is replaced,
        // contentLength becomes the decompressed length and bit 0x08 of commFlag is cleared by the
        // 0xF7 mask.
        if (strategy.decompressCondition(msgExt.mheader.toByte())) {
            logger.debug("Decompressing data started ");
            byte[] unCompressedData = strategy.decompress(msgExt.getData());
            int newDataLength = unCompressedData.length;
            msgExt.mheader.contentLength = newDataLength;
            msgExt.mheader.commFlag = (byte) (msgExt.mheader.commFlag & 0xF7);
            // A new packet replaces the original; when no decompression is needed the original
            // packet is returned unchanged.
            unCompressedExt = new MSGPacketExt(msgExt.mheader, unCompressedData); 
            logger.debug("Decompressing data end ");
        }

        return unCompressedExt;
    }

}
