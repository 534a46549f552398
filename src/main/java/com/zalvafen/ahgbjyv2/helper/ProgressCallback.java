package com.zalvafen.ahgbjyv2.helper;

//播放进度回调
public interface ProgressCallback {
    /**
     * Reports the bytes downloaded so far and in total for download task taskId. -1, -1 means the
     * task has completed.
     */
    void updateProgress(int taskId, int soFarBytes,int totalBytes);
}
