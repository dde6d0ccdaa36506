/*
 * Leaves outgoing messages uncompressed but inflates incoming zlib data: compressCondition always
 * refuses and compress returns its input. decompressCondition reads flag bit 0x08 in the byte just
 * past the 24-byte header to choose decompression.
 */
package com.huawei.communicate.core;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCompressStrategy implements ICompressStrategy {
    private Logger logger = LoggerFactory.getLogger(DefaultCompressStrategy.class);

    @Override
    public byte[] compress(byte[] message) {
        return message;
    }

    @Override
    public boolean compressCondition(byte[] pe) {
        // 不需要压缩
        return false;
    }

    @Override
    public byte[] decompress(byte[] message) {
        byte[] outData = new byte[0];
        if (null != message) {
            int factor = 20;
            // The buffer starts at 20 times the input size. For example, 100 input bytes give
            // 2000. Each pass that fills the buffer without finishing restarts with a fresh
            // Inflater at double the size: 4000, then 8000.
            int size = message.length * factor;
            Inflater decompresser = null;
            try {
                for (;;) {
                    decompresser = new Inflater();
                    decompresser.setInput(message);
                    outData = new byte[size];
                    int count = decompresser.inflate(outData);
                    boolean finish = decompresser.finished();
                    if (finish) {
                        break;
                    } else if (count < size || size == 0) {
                        decompresser.end();
                        throw new DataFormatException("incomplete compressed data");
                    } else {
                        size <<= 1;
                    }
                }

                decompresser.end();
            } catch (Exception e) {
                outData = new byte[0];
                logger.error(e.toString(), e);
            }

        }

         // A successful result is the whole buffer, so it may end in zeros past the inflated
         // bytes.
         return outData;
    }

    @Override
    public boolean decompressCondition(byte[] pe) {
        // 包头长度24
        if (pe.length <= 24) {
            return false;
        }

        byte commFlag = pe[24];
        return ((commFlag & 0x08) == 0x08);
    }
}
