package com.huawei.communicate.impl.core;

public interface ICompressStrategy
{
    /**
     ** 压缩
     * @param message 压缩前文件
     * @return 压缩后文件
     */
    public byte[] compress(byte[] message);    
    
    /**
     ** 是否可以压缩（符合压缩条件）
     * @param data 待判断文件
     * @return  true：可以压缩；false :不可以压缩
     */
    public boolean compressCondition(byte[] data);
    
    /**
     ** 解压缩
     * @param message 压缩文件
     * @return 解压缩文件
     */
    public byte[] decompress(byte[] message);
    
    /**
     ** 是否可以解压（符合解压缩条件）
     * @param data 待判断文件
     * @return  true：可以解压；false:不可以解压
     */
    public boolean decompressCondition(byte[] data);
}
