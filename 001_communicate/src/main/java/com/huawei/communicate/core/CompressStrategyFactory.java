/*
 * Holds one process-wide compression strategy. A DefaultCompressStrategy is created on first use
 * unless setCompressStrategy installed another, and setting null makes the next get create a
 * default again.
 */
package com.huawei.communicate.core;

public final class CompressStrategyFactory {

    private static ICompressStrategy compressStrategy = null;

    private CompressStrategyFactory() {
    }

    static ICompressStrategy getCompressStrategy() {
        if (null == compressStrategy) {
            compressStrategy = new DefaultCompressStrategy();
        }

        return compressStrategy;
    }

    static void setCompressStrategy(ICompressStrategy strategy) {
        compressStrategy = strategy;
    }
}
