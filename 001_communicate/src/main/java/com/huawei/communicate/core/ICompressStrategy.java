package com.huawei.communicate.core;

public interface ICompressStrategy {
    /**
     * compress.
     *
     * @param message The message which to be compressed.
     * @return A byte[] Object which compressed
     */
    byte[] compress(byte[] message);

    /**
     * It will be checked before compress.
     *
     * @return True will compress;False not compress.
     */
    boolean compressCondition(byte[] pe);

    /**
     * decompress.
     *
     * @param message The msssage which to be decompressed.
     * @return A byte[] Object.
     */
    byte[] decompress(byte[] message);

    /**
     * It will be checked before decompress.
     *
     * @return True will decompress;False will not decompress.
     */
    boolean decompressCondition(byte[] pe);
}
