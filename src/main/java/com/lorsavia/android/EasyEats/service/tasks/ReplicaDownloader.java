/*
 * Specialises DownloadTask for images. Each instance stores its image at the URL's hashed path and
 * sits in a static pending list from construction until finished runs. finished takes it off that
 * list and, unless it was cancelled, posts the stored or failed result to the ImageListener on the
 * main thread, together with the view it belongs to. cancelAll cancels every task still in the
 * list.
 */
package com.lorsavia.android.EasyEats.service.tasks;

import android.os.Handler;
import android.os.Looper;

import com.lorsavia.android.EasyEats.service.ImageListener;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.widgets.WSImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Downloads an image into local storage and tells its ImageListener on the main thread.
 */
public class ReplicaDownloader extends DownloadTask {

    /**
     * Guarded by synchronizing on the list itself, because constructors, finished and cancelAll
     * can run on different threads.
     */
    private static final List<ReplicaDownloader> pending = new LinkedList<ReplicaDownloader>();

    private final WSImageView view;
    private final ImageListener listener;

    private ReplicaDownloader(WSImageView aView, LorsaviaService aService, String aUrl, ImageListener aListener) {
        // A null target selects getLocalPath(url). The null DownloadListener is never called,
        // because finished is overridden here without calling super.
        super(aService, aUrl, null, null);
        view = aView;
        listener = aListener;
        synchronized (pending) {
            pending.add(this);
        }
    }

    public static ReplicaDownloader createDownload(WSImageView view, LorsaviaService service, String url,
            ImageListener listener) {
        return new ReplicaDownloader(view, service, url, listener);
    }

    public static String getLocalImagePath(String url) {
        return getLocalPath(url);
    }

    /**
     * A download for a view on screen may be dropped when the view moves on; one that stores an
     * issue for offline reading (no view) runs to the end.
     */
    public boolean isCancelable() {
        return view != null;
    }

    /**
     * Cancels every download that has not ended; cancelled ones tell no listener.
     */
    public static void cancelAll() {
        synchronized (pending) {
            for (ReplicaDownloader d : new ArrayList<ReplicaDownloader>(pending)) {
                d.cancel();
            }
        }
    }

    @Override
    protected void finished(final boolean stored, String path) {
        synchronized (pending) {
            // Removal comes first, so a task leaves the list even when it was cancelled or has no
            // listener.
            pending.remove(this);
        }
        if (listener == null || isCancelled()) {
            return;
        }
        // The listener gets an Android view, and views are handled on the main thread, so the
        // result is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (stored) {
                    listener.onImageLoaded(url, view);
                } else {
                    listener.onImageFailed(url, view);
                }
            }
        });
    }
}
