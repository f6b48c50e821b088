/*
 * Callback for a finished DownloadTask, given the source URL and the path where its content now
 * lives.
 */
package com.lorsavia.android.EasyEats.service.download;

/**
 * Told when a DownloadTask has stored its file.
 */
public interface DownloadListener {

    void onDownloaded(String url, String localPath);
}
