/*
 * Sends a PHY command synchronously over the default communication channel, addressed to one fixed
 * process. sendPhyCommand builds the message head, converts the 32-hex-character UUID into 16
 * bytes, and prefixes the ASN-serialized request with a channel head carrying that UUID and the
 * timeout. It then sends the packet through the CommHandle and decodes the reply into the caller's
 * response struct.
 */
package com.huawei.communicate.proxy;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.proxy.impl.AsnChnHead;
import com.huawei.communicate.util.asn.AsnCoder;

import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

public class NMPHYProxyService
{
    private static final int ONE_SECOND = 1000;
    
    /**
     * Fixed destination process written into every message head this class builds.
     */
    private static final ProcessInfo Q_BRIDEG_PROC = new ProcessInfo(
    		Character.valueOf('\u0FC0'), Character.valueOf('\0'));
    
    /**
     * 发送phy命令，超时时间单位为秒，缺省为90秒
     */
    public static int sendPhyCommand(int cmdCode, FStruct request,
            FStruct response, String emUUID,
            ProcessInfo processInfo, int... timeOut)
    {
        int stimeOut = 90;
        // Only the first vararg is used; passing no timeout or a null array keeps the 90-second
        // default.
        if (null != timeOut && 0 != timeOut.length)
        {
            stimeOut = timeOut[0];
        }
        //构建消息头
        MSGHead msgHead = MSGHeadBuilder.buildMSGHead(cmdCode, Q_BRIDEG_PROC);
        
        MSGPacketExt packageData = null;

        try
        {
        	// A UUID that is null or not 32 characters long throws IllegalArgumentException, which
        	// the FStruException catch below does not intercept.
        	byte[] emUUIDbytes = getByteFromStanderUUID(emUUID);
            packageData = getMskPacketExt(request, msgHead, emUUIDbytes,
                    stimeOut);
        }
        catch (FStruException e)
        {
            return AsnCoder.DECODE_ERROR;
        }
        
        // The lookup uses the configured default process, not the process passed in by the caller.
        CommHandle handle = (CommHandle) MsgProxy.getCommService(
                Configuration.getInstance().getDefaultProcessInfo());
        if (null == handle)
        {
            return CommUtil.SendState.SOCKET_ERROR;
        }
        //构造接受器
        MSGSyncReceiver receiver = new MSGSyncReceiver();
        //调用消息
        int ret = handle.sendMessage(packageData, receiver, stimeOut * ONE_SECOND);
        // The timeout is in seconds; it is converted to milliseconds for the send call.
        return AsnCoder.deserializeIfOK(ret, receiver, response);
        
    }
    /**
     * 从标准uuid格式转化为字节类型的uuid
     * @param hex32UUID 32位十六进制字符的uuid
     * @return 16字节的uuid
     */
    public static byte[] getByteFromStanderUUID(String hex32UUID)
    {
    	byte[] b = null;
    	if (hex32UUID != null && hex32UUID.length() == 32)
    	{
            // Splits the hex string into the usual 8-4-4-4-12 UUID groups, each prefixed with "0x"
            // so that Long.decode reads it as hexadecimal. Any non-hex character makes Long.decode
            // throw NumberFormatException.
            String[] componentsArray = new String[]{hex32UUID.substring(0, 8),
            hex32UUID.substring(8, 12), hex32UUID.substring(12, 16),
            hex32UUID.substring(16, 20), hex32UUID.substring(20, 32)};
            
            for (int i = 0; i < componentsArray.length; i++)
            {
				componentsArray[i] = "0x".concat(componentsArray[i].toString());
			}

            // The first three groups (16 hex digits) are shifted together into the high 64 bits,
            // and the last two groups (4 + 12 digits) into the low 64 bits.
            long moreSigBit = Long.decode(componentsArray[0]);
            moreSigBit <<= 16;
            moreSigBit |= Long.decode(componentsArray[1]);
            moreSigBit <<= 16;
            moreSigBit |= Long.decode(componentsArray[2]);
            long leastSigBit = Long.decode(componentsArray[3]);
            leastSigBit <<= 48;
            leastSigBit |= Long.decode(componentsArray[4]);
            b = new byte[16];
            byte bb = -1;
	        // Both longs are written most significant byte first, so
	        // "00112233445566778899aabbccddeeff" becomes bytes 0x00, 0x11, …, 0xff in the same
	        // order as the text.
	        for (int i = 0; i < 8; i++)
	        {
                b[i] = (byte) (moreSigBit >> ((8 - i - 1) * 8) & bb);
	        }
	        
	        for (int i = 0; i < 8; i++)
	        {
	        	b[i + 8] = (byte) (leastSigBit >> ((8 - i - 1) * 8) & bb);
	        }
    	}
    	else
    	{
			throw new IllegalArgumentException("only accept 32 charactors uuid");
    	}
        return b;
    }
    
    /**
     * 构造通道数据报文
     *
     * @param request 请求参数
     * @param msgHead 消息头
     * @param emUUID 字节形式的uuid
     * @param timeout 超时时间
     * @return 通道数据报文
     */
    private static MSGPacketExt getMskPacketExt(FStruct request,
            MSGHead msgHead, byte[] emUUID,int timeout)
        throws FStruException
    {
        AsnChnHead asnChnHead = new AsnChnHead();
        asnChnHead.msgType = 2;
        asnChnHead.serviceID = emUUID;
        // The cast to char keeps only the low 16 bits of the timeout, so values above 65535
        // seconds wrap around.
        asnChnHead.timeout = (char)timeout;
        byte[] chnBytes = null;
        chnBytes = asnChnHead.toByte();
        byte[] content = AsnCoder.serialize(request);
        
        // The packet body is the channel-head bytes followed directly by the serialized request.
        byte[] allContent = new byte[chnBytes.length + content.length];
        System.arraycopy(chnBytes, 0, allContent, 0, chnBytes.length);
        System.arraycopy(content, 0, allContent, chnBytes.length, content.length);
        
        MSGPacketExt packageData = new MSGPacketExt(msgHead, allContent);
        return packageData;
    }    
}
