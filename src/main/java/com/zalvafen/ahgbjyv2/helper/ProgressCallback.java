package com.zalvafen.ahgbjyv2.helper;

//播放进度回调
public interface ProgressCallback {
    /**
     * Reports progress for the item at index. The units of cacheSize and precent are set by the
     * caller.
     */
    void updateProgress(int index, int cacheSize,int precent);
}
