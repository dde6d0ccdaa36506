/*
 * Converts between a long and its eight big-endian bytes through ByteBuffer, and finds the first
 * occurrence of a byte sequence in a byte array. indexOf calls isValidParam to reject empty
 * content before it handles an empty key, and both checks use isEmpty.
 */
package com.huawei.communicate.impl.multipkg.impl;

import java.nio.ByteBuffer;

public class BytesUtils
{
    /**
     * 未找到对应下标
     */
    public static final int NOT_FOUND = -1;

    /**
     * Writes x into an eight-byte ByteBuffer, whose default order is big-endian, so 1L becomes
     * seven zero bytes followed by 1.
     */
    public static byte[] getByteValue(long x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8);
        buffer.putLong(x);
        return buffer.array();
    }

    public static long getLongValue(byte[] content)
    {
        return getLongValue(content, 0);
    }

    /**
     * Copies the eight bytes starting at offset and reads them back as a big-endian long; if fewer
     * than eight bytes follow offset, put throws IndexOutOfBoundsException.
     */
    public static long getLongValue(byte[] content, int offset)
    {
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8);
        buffer.put(content, offset, Long.SIZE / 8);
        // Resets the position to 0 after put moved it to 8; without this, getLong would throw
        // BufferUnderflowException.
        buffer.flip();
        return buffer.getLong();
    }

    /**
     * <p>
     * Description: 在 <code>content</code> 里查找 <code>key</code> 首次出现的下标。<br>
     * <code>content</code> 为空时返回 {@link #NOT_FOUND}；<code>key</code> 为空时返回0；
     * <code>key</code> 比 <code>content</code> 长时抛出 IllegalArgumentException。
     * 匹配失败时从本次匹配起点的下一个位置重新开始匹配。
     * </p>
     * 
     * @param content
     * @param key
     * @return
     */
    public static int indexOf(byte[] content, byte[] key)
    {
        // Validation runs before the empty-key check, so empty or null content returns NOT_FOUND
        // even when key is empty.
        if (!isValidParam(content, key))
        {
            return NOT_FOUND;
        }
        // 如果为空字节数组，则一定能找到。
        if (isEmpty(key))
        {
            return 0;
        }

        // 关键字计数下标
        int keyIndex = 0;

        // 当前关键字首次匹配位置
        int checkPointIndex = 0;

        // 缓存键字长度
        final  int keyLen = key.length;

        // 缓存内容长度
        int maxLen = content.length;

        // 匹配的下表
        int findIndex = NOT_FOUND;

        for (int i = 0; i < maxLen; i++)
        {
            if (0 == keyIndex)
            {
                // 记录首次匹配位置
                checkPointIndex = i;
            }

            if (content[i] == key[keyIndex % keyLen])
            {
                // 递增匹配数
                keyIndex ++;
                // 如果匹配成功
                if (keyIndex == keyLen)
                {
                    // 找到匹配的下标
                    findIndex = i - keyLen + 1;
                    break;
                }
            }
            else
            {
                // After a partial match, i goes back to where that attempt started, and the loop
                // increment moves it one further; for content {1,1,2} and key {1,2}, the mismatch
                // at i=1 resets i to 0, the next attempt starts at 1, and 1 is returned.
                if (0 < keyIndex)
                {
                    // 归位
                    i = checkPointIndex;
                }
                // 计数归零
                keyIndex = 0;
            }
        }
        return findIndex;
    }

    /**
     * 
     * <p>
     * Description: 检查传入的参数是否有效。
     * </p>
     * 
     * @param content
     * @param key
     * @return
     */
    private static boolean isValidParam(byte []content, byte [] key)
    {
        if (isEmpty(content))
        {
            return false;
        }

        // 缓存键字长度
        final  int keyLen = key.length;

        // 缓存内容长度
        int maxLen = content.length;

        if (keyLen > maxLen)
        {
            throw new IllegalArgumentException("Array key's length is larger than conent's length." + "key length = " + keyLen + " content length = " + maxLen);
        }
        return true;
    }

    public static <T> boolean isEmpty(T[] array)
    {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array)
    {
        return array == null || array.length == 0;
    }
}
