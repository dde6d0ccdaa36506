/*
 * Compresses and decompresses byte arrays with the JDK zlib Deflater and Inflater, growing or
 * collecting buffers as output arrives. It also tests a header flag bit to decide whether a
 * message is compressed. compressCondition always returns false.
 */
package com.huawei.communicate.impl.core;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCompressStrategy implements ICompressStrategy {

	private Logger logger = LoggerFactory.getLogger(DefaultCompressStrategy.class);

	public DefaultCompressStrategy() {
	}

	@Override
	public byte[] compress(byte[] message) {
		if (message == null || message.length == 0) {
			return message;
		}

		// 压缩
		byte[] output = new byte[message.length];
		Deflater compresser = new Deflater();

		compresser.setInput(message);
		compresser.finish();

		int compressedDataLength = 0;
		while (!compresser.finished()) {
			// A full buffer is doubled before deflating again; a 10-byte input deflating to 18
			// bytes grows the buffer to 20, then trims to 18.
			if (compressedDataLength == output.length) {
				output = Arrays.copyOf(output, output.length * 2);
			}
			compressedDataLength += compresser.deflate(output, compressedDataLength,
					output.length - compressedDataLength);
		}
		compresser.end();

		return Arrays.copyOf(output, compressedDataLength);
	}

	@Override
	public boolean compressCondition(byte[] data) {
		return false;
	}

	@Override
	public byte[] decompress(byte[] message) {
		// Null or empty input yields an empty array, whereas compress returns such input
		// unchanged.
		byte[] outData = new byte[0];
		if (message == null || message.length == 0)
		{
			return outData;
		}

		List<byte[]> newContent = new LinkedList<byte[]>();
		// 解压缩
		Inflater decompresser = new Inflater();
		decompresser.setInput(message);

		boolean isFinished = false;
		int decompressedSize = 0;
		int size = 0;
		int oneTimeLen = message.length;

		try {
			while (!isFinished)
			{
				byte[] tmp = new byte[oneTimeLen];
				decompressedSize = decompresser.inflate(tmp);
				isFinished = decompresser.finished();
				// Zero output means the inflater needs more input or a dictionary; breaking avoids
				// looping forever and keeps the chunks gathered so far.
				if (decompressedSize == 0) {
					break;
				}
			    newContent.add(Arrays.copyOf(tmp, decompressedSize));
				size = size + decompressedSize;
			}
		} catch (Exception e) {
			// Malformed compressed data is logged and turned into an empty result.
			logger.error(e.toString(), e);
			outData = new byte[0];
			return outData;
		}
		decompresser.end();
		outData = new byte[size];
		int offset = 0;
		for (byte[] b : newContent) {
			System.arraycopy(b, 0, outData, offset, b.length);
			offset = offset + b.length;
		}
		return outData;
	}

	@Override
	public boolean decompressCondition(byte[] data) {
		// 判断该消息是否压缩过
		if (data.length <= 24)
		{
			return false;
		}

		// The flag byte sits at offset 24, so data of 24 bytes or fewer is treated as
		// uncompressed.
		byte commFlag = data[24];
		// 判断压缩标志位(0x08)是否置位
		if ((commFlag & 0x08) == 0x08)
		{
			return true;
		}

		return false;
	}
}
