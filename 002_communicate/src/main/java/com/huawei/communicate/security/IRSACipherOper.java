package com.huawei.communicate.security;

/***************************************************************************
 * 
 * 类功能描述        提供RSA消息加解密功能
 ***************************************************************************/
public interface IRSACipherOper
{
    /**
     * 加密字符串
     * @param data   待加密的原文数据
     * @return 返回加密后的数据
     */
    public String encrypt(byte[] data);
    
    /**
     * 解密字符串
     * @param decryHexBytes   密文
     * @return 返回解密后的数据
     */
    public byte[] decrypt(String decryHexBytes);
}
