/*
 * Encrypts and decrypts data of any length with RSA-OAEP by cutting it into slices that each fit
 * one RSA block, processing each slice on its own and joining the results. Ciphertext is carried
 * as a hex string made of each block's hex text concatenated in order, and decrypt cuts that text
 * back into fixed-size pieces. Keys come from the RSACipherMgrComm singleton for every block. Each
 * block operation retries up to five times before giving up with null.
 */
package com.huawei.communicate.security;

import com.huawei.communicate.impl.util.StrUtil;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***************************************************************************
 * 
 * 消息密钥操作类
 ***************************************************************************/
public class RSACipherOperComm implements IRSACipherOper
{
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * OAEP with SHA-1 adds 42 bytes of padding, which with a 256-byte (2048-bit) modulus leaves
     * the 214-byte slice used below.
     */
    private static String RSA_Cipher_ALGORITHM = "RSA/ECB/OAEPWithSHA1AndMGF1Padding";
    private static Logger logger = LoggerFactory.getLogger(RSACipherOperComm.class.getName());
    // 加密长度为2048bit时，一次加密的长度为214（可以考虑改为与不同密钥长度相关的计算式）
    private static final int SLICE_ENCRYPT_LENGTH = 214;
    // 加密长度为2048bit时，一次解密的长度为512
    private static final int MAX_DECRY_LEN = 512;

    /**
     * 加密字符串
     * 
     * @param plainBytes
     *            待加密的原文数据
     * @return 返回加密后的数据
     */
    @Override
    public String encrypt(byte[] plainBytes)
    {
        if (plainBytes == null)
        {
            logger.error("plainBytes is null");
            return null;
        }

        StringBuilder encryptStr = new StringBuilder();

        // 计算完整分片的个数
        int encryCounts = (plainBytes.length) / SLICE_ENCRYPT_LENGTH;

        for (int i = 0; i < encryCounts; i++)
        {
            byte[] subBytes = Arrays.copyOfRange(plainBytes,
                                i * SLICE_ENCRYPT_LENGTH,
                                i * SLICE_ENCRYPT_LENGTH + SLICE_ENCRYPT_LENGTH);
            String encryptedSlice = encryptOne(subBytes);
            if (encryptedSlice == null)
            {
                // One failed slice discards everything produced so far, so partial ciphertext is
                // never returned.
                return null;
            }
            encryptStr.append(encryptedSlice);
        }
        // 处理加密文本最后的剩余字节
        if (plainBytes.length > (encryCounts * SLICE_ENCRYPT_LENGTH))
        {
            byte[] subBytes = Arrays.copyOfRange(plainBytes, encryCounts * SLICE_ENCRYPT_LENGTH, plainBytes.length);
            String encryptedSlice = encryptOne(subBytes);
            if (encryptedSlice == null)
            {
                return null;
            }
            encryptStr.append(encryptedSlice);
        }

        // Empty input produces no slices and yields an empty string rather than null.
        return encryptStr.toString();
    }

    /**
     * 对一个分片的字节加密，加密结果表示为16进制字符串.
     * 
     * @param plainBytes
     *            需要加密的明文字节
     * @return 加密后的密文16进制字符串
     */
    private String encryptOne(byte[] plainBytes)
    {
        String encodedtext = null;
        for (int retry = 0; retry < MAX_RETRY_COUNT; retry++)
        {
            try
            {
                // A fresh Cipher is built on each attempt, and getPubKey may block while the keys
                // are fetched the first time.
                Cipher cipher = Cipher.getInstance(RSA_Cipher_ALGORITHM);
                cipher.init(Cipher.ENCRYPT_MODE, RSACipherMgrComm.getInstance().getPubKey());
                byte pwd[] = cipher.doFinal(plainBytes);
                if (null == pwd)
                {
                    return null;
                }
                encodedtext = StrUtil.byteArrayToHexString(pwd);
                return encodedtext;
            }
            catch (Exception e)
            {
                // 调用排查问题，这里打印了异常内容。
                // 如果客户调用有异常，直接查看这个。
                if (retry >= MAX_RETRY_COUNT - 1)
                {
                    logger.error("encrypt message fail", e);
                }
            }
        }
        // Reached only when all five attempts threw, so encodedtext is still null here.
        return encodedtext;
    }

    /**
     * 解密字符串
     * 
     * @param decryHexBytes
     *            密文
     * @return 返回解密后的数据
     */
    @Override
    public byte[] decrypt(String decryHexBytes)
    {
        // 512 hex characters encode 256 bytes, which is one 2048-bit RSA block; input at or below
        // that length goes straight to decryptOne.
        if (decryHexBytes.length() > MAX_DECRY_LEN)
        {
            // Rounds up: 1200 characters give 2 full pieces plus 176 left over, so 3 pieces
            // covering 0-511, 512-1023 and 1024-1199.
            int decryptCounts = decryHexBytes.length() / MAX_DECRY_LEN;
            if (decryHexBytes.length() > (decryptCounts * MAX_DECRY_LEN))
            {
                decryptCounts++;
            }
            byte[][] subPlainBytess = new byte[decryptCounts][];
            int plainByteLen = 0;
            
            for (int i = 0; i < decryptCounts; i++)
            {
                String subDecryHex = decryHexBytes.substring(i * MAX_DECRY_LEN,
                        Math.min(i * MAX_DECRY_LEN + MAX_DECRY_LEN, decryHexBytes.length()));
                subPlainBytess[i] = decryptOne(subDecryHex);
                if (subPlainBytess[i] == null)
                {
                    return null;
                }
                // The plaintext length varies per block, so the total is summed before the output
                // array is allocated.
                plainByteLen += subPlainBytess[i].length;
            }
            byte[] plainByte = new byte[plainByteLen];
            int copPos = 0;
            for (int i = 0; i < decryptCounts; i++)
            {
                System.arraycopy(subPlainBytess[i], 0, plainByte, copPos, subPlainBytess[i].length);
                copPos += subPlainBytess[i].length;
            }
            return plainByte;
        }

        return decryptOne(decryHexBytes);
    }

    // 解密一个16进制密文分片，失败时重试，最终失败返回null
    byte[] decryptOne(String decryHexBytes)
    {
        byte[] temp = null;
        for (int retry = 0; retry < MAX_RETRY_COUNT; retry++)
        {
            try
            {
                Cipher dcipher = Cipher.getInstance(RSA_Cipher_ALGORITHM);
                dcipher.init(Cipher.DECRYPT_MODE, RSACipherMgrComm.getInstance().getPrivateKey());
                // Hex parsing sits inside the retry, so malformed input is attempted all five
                // times before null is returned.
                byte[] decryBytes = StrUtil.hexStringToByteArray(decryHexBytes);
                temp = dcipher.doFinal(decryBytes);
                return temp;
            }
            catch (Exception e)
            {
                // 调用排查问题，这里打印了异常内容。
                // 如果客户调用有异常，直接查看这个。
                if (retry >= MAX_RETRY_COUNT - 1)
                {
                    logger.error("decrypt fail", e);
                }                
            }
        }
        // As in encryptOne, only exhausted retries reach this point, with temp still null.
        return temp;
    }
}
