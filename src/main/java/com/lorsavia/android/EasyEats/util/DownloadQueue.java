/*
 * Works through a list of downloads one task at a time: articles by id, page links by page number,
 * or replica page images and thumbnails by URL. A factory method sets the download type and fills
 * the queue. The caller then calls downloadNext, which skips items already stored on disk and
 * hands at most one task to the service. The service reports back through the ServiceCallback and
 * ImageListener methods, which count finished items and pass each result on to the QueueCallback.
 * onQueueEmpty fires when downloadNext runs out of items, or when failures bring the count up to
 * the queue size.
 */
package com.lorsavia.android.EasyEats.util;

import android.content.Context;

import com.lorsavia.android.EasyEats.adapters.MobilePageAdapter;
import com.lorsavia.android.EasyEats.service.ImageListener;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.tasks.DownloadTask;
import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.operations.PageLinksOperation;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadQueue implements ServiceCallback, ImageListener {

    public interface QueueCallback {

        public void onQueueEmpty();

        public void onItemDone();

        public void onItemFailed();

    }

    enum DownloadType {
        ARTICLE, REPLICA, LINK
    };

    /**
     * Holds article ids, page numbers as text, or image URLs, depending on the type. It is cleared
     * only when the queue is reported empty.
     */
    private ArrayList<String> queue = new ArrayList<String>();

    private DownloadType type;

    private Context context;

    private DocumentDetails details;

    private QueueCallback callback;

    /**
     * Counts finished items, successes and failures alike; only onFailure compares it with the
     * queue size.
     */
    private int completedCount = 0;

    /**
     * Position of the next queue entry to try. Entries before it were either started or skipped as
     * already stored.
     */
    private int index;

    /**
     * Size of the list passed to the last enqueue call, used by getProgress.
     */
    private int total;

    private MobilePageAdapter adapter;

    private boolean useAltThumbnails;

    private DownloadQueue(Context context, QueueCallback callback) {

        this.context = context;
        this.callback = callback;
    }

    public static DownloadQueue createForArticles(Context context, List<String> articleIds, DocumentDetails details,
            QueueCallback callback) {

        DownloadQueue manager = new DownloadQueue(context, callback);
        manager.enqueueArticles(articleIds, details);
        return manager;
    }

    public static DownloadQueue createForLinks(LorsaviaService service, Context context, List<PageMetadata> pages,
            QueueCallback callback, MobilePageAdapter adapter, DocumentDetails details) {

        DownloadQueue manager = new DownloadQueue(context, callback);
        manager.type = DownloadType.LINK;
        manager.details = details;
        manager.enqueuePages(pages, service);
        manager.adapter = adapter;

        return manager;
    }

    public static DownloadQueue createForReplicas(LorsaviaService service, Context context, List<PageMetadata> pages,
            QueueCallback callback, boolean useAltThumbnails) {

        DownloadQueue manager = new DownloadQueue(context, callback);
        // The type must be set before enqueueReplicaImages runs, because that method queues URLs
        // only when the type is REPLICA.
        manager.type = DownloadType.REPLICA;
        manager.useAltThumbnails = useAltThumbnails;
        manager.enqueueReplicaImages(pages, service);

        return manager;
    }

    public void enqueueArticles(List<String> articleIds, DocumentDetails details) {

        this.total = articleIds.size();
        queue.addAll(articleIds);
        this.details = details;
        type = DownloadType.ARTICLE;
        completedCount = 0;
    }

    public void enqueuePages(List<PageMetadata> pages, LorsaviaService service) {

        this.total = pages.size();
        completedCount = 0;

        for (PageMetadata page : pages) {

            // Page numbers are stored as text and parsed back with Integer.parseInt when the link
            // task is built.
            queue.add(String.valueOf(page.getPageNumber()));
        }
    }

    public void enqueueReplicaImages(List<PageMetadata> pages, LorsaviaService service) {

        this.total = pages.size();
        completedCount = 0;

        for (PageMetadata page : pages) {

            if (type == DownloadType.REPLICA) {

                // The rewritten URL is both what is checked on disk and what gets queued.
                String imageUrl = UrlRewriter.replace(page.getImage(), "/mobile/", "/mobile2/", 1);
                String localImagePath = ReplicaDownloader.getLocalImagePath(imageUrl);

                // Only queue images that are not stored locally yet
                if (!new File(localImagePath).exists()) {
                    queue.add(imageUrl);
                }

                String thumbnailUrl = page.getTnImage();

                // With alternate thumbnails, the thumbnail URL is rewritten before the disk check,
                // just as the main image URL is.
                if (useAltThumbnails) {
                    thumbnailUrl = UrlRewriter.replace(thumbnailUrl, "/mobile_tn2/", "/mobile_tn/", 1);
                }

                String localThumbnailPath = ReplicaDownloader.getLocalImagePath(thumbnailUrl);

                if (!new File(localThumbnailPath).exists()) {
                    queue.add(thumbnailUrl);
                }
            }
        }
    }

    /**
     * Returns true only when no items are left and onQueueEmpty has fired. Returns false when a
     * task was started, or when the service is null, in which case nothing changes.
     */
    public boolean downloadNext(LorsaviaService service) {

        if (service != null) {

            if (index >= queue.size()) {
                queue.clear();
                index = 0;
                callback.onQueueEmpty();
                return true;
            }

            DownloadTask task = null;
            boolean isReplica = false;

            while (index < queue.size()) {

                // The index advances before the disk check, so a skipped or started item is not
                // picked again in this pass.
                String path = queue.get(index++);

                if (type == DownloadType.ARTICLE) {

                    // Download an article
                    task = ArticleOperation.createForArticle(context, service, this, details, path,
                            false);
                    isReplica = false;

                } else if (type == DownloadType.REPLICA) {

                    // Download image and thumbnail
                    task = ReplicaDownloader.createDownload(null, service,
                            path, this);
                    task.setShowProgress(false);
                    isReplica = true;

                } else if (type == DownloadType.LINK) {

                    // Download article links
                    task = PageLinksOperation.createFromAdapter(context, service, this, details,
                            Integer.parseInt(path), adapter);
                    isReplica = false;
                } else {
                    throw new RuntimeException("Error download type unknown " + type);
                }

                // The skip decision uses the task's own URL mapped to a local path, so a task is
                // built even for items that end up skipped.
                String localPath = DownloadTask.getLocalPath(task.getUrl());

                File file = new File(localPath);

                // Skip items that are already stored locally
                if (!file.exists()) {
                    break;
                } else {
                    task = null;
                }
            }

            // If every remaining item was already stored, nothing starts and the queue is
            // reported empty at once.
            if (task != null) {
                if (isReplica) {
                    service.executeFirst(task, this);
                } else {
                    service.execute(task, this);
                }
                return false;
            } else {
                // Once the loop has used up the queue, this call lands in the empty branch above.
                return downloadNext(service);
            }
        }
        return false;
    }

    public int getProgress() {
        // Counts items passed so far: with 5 articles queued and index 2, this gives 5 - 5 + 2 =
        // 2.
        return (total - queue.size() + index);
    }

    public int getPendingCount() {
        return queue.size();
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onFailure(WSBase result, int operationId) {
        callback.onItemFailed();
        // Failures end the queue once the count reaches its size. With 3 items, 2 successes
        // followed by a failure bring the count to 3, so the queue is cleared and reported empty.
        if (queue.size() > 0 && ++completedCount >= queue.size()) {
            queue.clear();
            index = 0;
            callback.onQueueEmpty();
        }
    }

    @Override
    public void onSuccess(WSBase result, int operationId) {
        completedCount++;
        callback.onItemDone();
    }

    @Override
    public void onImageFailed(String path, WSImageView imageView) {
        // Image failures go through the same counting as task failures.
        onFailure(null, 0);
    }

    @Override
    public void onImageLoaded(String path, WSImageView imageView) {
        completedCount++;
        callback.onItemDone();
    }
}
