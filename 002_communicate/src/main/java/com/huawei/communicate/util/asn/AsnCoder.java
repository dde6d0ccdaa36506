/*
 * Converts FStruct structures to and from byte arrays, encoding with FStruEncoder and decoding
 * with FStruDecoderFixUTC. Decoding reports failure as false instead of throwing, and the
 * MSGPacketExt overload just unwraps the packet's data into the byte-array path. asnClone copies a
 * structure by encoding it and decoding the bytes into a fresh instance of the same class.
 * deserializeIfOK decodes a synchronous receiver's result only when the send status is zero.
 */
package com.huawei.communicate.util.asn;

import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGSyncReceiver;

import net.commustru.fstru.FStruEncoder;
import net.commustru.fstru.FStruException;
import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsnCoder {
    private final static Logger logger = LoggerFactory.getLogger(AsnCoder.class);

    /**
     * Returned by deserializeIfOK in place of 0 when the send succeeded but the reply could not be
     * decoded.
     */
    public static final int DECODE_ERROR = 0x4101F00A;

    private AsnCoder() {
    }

    /**
     * 从DPacket解码到 ASN.1类型
     * <p>
     * 解码发生异常时返回false
     * <p>
     */
    public static boolean deserialize(MSGPacketExt msg, FStruct data) {
        if ((msg == null) || (data == null)) {
            logger.info("deserialize() Input param is null!");
            return false;
        }
        return deserialize(msg.getData(), data);
    }

    /**
     * 从byte[]解码到 ASN.1类型
     * <p>
     * 解码发生异常时返回false
     * <p>
     */
    public static boolean deserialize(byte[] msg, FStruct data) {
        FStruDecoderFixUTC dec;

        try {
            // A null or zero-length array returns false before any decoder is built, so data is
            // left untouched.
            if ((msg == null) || (msg.length == 0)) {
                logger.info("deserialize() Fail,Return null!");
                return false;
            }
            dec = new FStruDecoderFixUTC(msg);
            data.deserialize(dec);
            return true;
        } catch (FStruException e) {
            logger.error("deserialize() Fail,ASN1 deserialize Exception", e);
            return false;
        }
    }

    /**
     * 从 FStruct 到 byte[]
     */
    public static byte[] serialize(FStruct data) throws FStruException {
        FStruEncoder serializer = new FStruEncoder();
        data.serialize(serializer);
        serializer.finish();
        return serializer.toByteArray();
    }

    /**
     * 通过系列化和逆系列化的方式copy指定的对象
     */
    public static FStruct asnClone(FStruct asnType) {
        FStruct dReq = null;
        try {
            // Reflection needs an accessible no-argument constructor; if creation fails, null is
            // returned and nothing is encoded.
            dReq = asnType.getClass().newInstance();
        } catch (Exception e) {
            logger.error("asnClone", e);
            return null;
        }

        try {
            FStruEncoder enc = new FStruEncoder();
            asnType.serialize(enc);
            FStruDecoderFixUTC dec = new FStruDecoderFixUTC(enc.toByteArray());
            dReq.deserialize(dec);
        } catch (FStruException e) {
            logger.error("asnClone", e);
        }

        return dReq;
    }

    /**
     * 当MSGSyncSender调用send()发送一条请求消息出去并收到应答后，调用本方法对MSGSyncReceiver.result进行逆系列化
     * <p>
     * 如果调用sender.send()返回正常(0 == sendState)并且逆系列化正常，本方法返回0，并填充response；<br>
     * 否则返回非0值，不填充response。
     * <p>
     * sendState - 请求消息发送状态，send()方法的返回值<br>
     * receiver - send()方法传递出来的第3个参数<br>
     * response - 用于反序列化receiver.result的包，仅当send()正常且反序列化成功时才被填充
     * <p>
     * 由于MSGSyncReceiver.result是MSGPacketExt,可以传递到此处逆系列化成为对象，也可以直接通过getData取出数据后自行处理逆系列化
     */
    public static int deserializeIfOK(int sendState, MSGSyncReceiver receiver, FStruct response) {
        MSGPacketExt msgPkt;

        // Example: sendState 0 with good decoding returns 0; sendState 0 with bad decoding returns
        // DECODE_ERROR; any other sendState is returned unchanged and response is not filled.
        if (0 == sendState) {
            msgPkt = receiver.getResult();

            if (!deserialize(msgPkt, response)) {
                return DECODE_ERROR;
            }
        }

        return sendState;
    }
}
