/*
 * Stand-in for the iFlytek SparkChain SDK's entry object (no registry serves the SDK). The ASR stand-in
 * needs no set-up, so there is nothing to release.
 */
package com.iflytek.sparkchain.core;

public class SparkChain {
    private static final SparkChain INSTANCE = new SparkChain();

    public static SparkChain getInst() {
        return INSTANCE;
    }

    public int unInit() {
        return 0;
    }
}
