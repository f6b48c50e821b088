/*
 * Wraps one `ImageView` and loads a URL into it from three sources in order: the in-memory bitmap
 * cache, the file stored locally, and a `ReplicaDownloader` run on the service, which writes that
 * file. `loadImage` starts the load. `downloadListener` takes the download's answer, `showFile`
 * decodes the file, and `show` fills the view and tells the outside listener. `imageUrl`,
 * `download` and `loaded` hold the load's state, so only the latest URL is shown and only one
 * download runs at a time. The zoom methods switch the inner view to a `MATRIX` scale type.
 * `updateScale` records the scale of the fitted image for zoom code to work from.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorsavia.android.EasyEats.service.ImageListener;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;

import java.io.File;

/**
 * Holds one ImageView and fills it from a URL: the copy in local storage when there is one,
 * otherwise a ReplicaDownloader run through the service stores it first. The ImageListener hears
 * how each load ends.
 */
public class WSImageView extends FrameLayout {

    /**
     * Log tag used when a stored file cannot be decoded.
     */
    private static final String TAG = "WSImageView";

    /** The service downloads run on; an image asked for without one waits for attachService. */
    LorsaviaService service;

    /** Bitmap size. */
    public int imageWidth;
    public int imageHeight;

    /** Size of the inner ImageView. */
    public int viewWidth;
    /**
     * Both stay 0 until the inner view has been laid out.
     */
    public int viewHeight;

    /** The scale the image is shown at before any zoom. */
    public float baseScaleX = 1;
    /**
     * Taken from the image matrix by `updateScale`. They keep their last fitted values while a
     * zoom is active.
     */
    public float baseScaleY = 1;

    private ImageView imageView;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private ImageListener imageListener;
    /**
     * Entries are keyed by `cacheKey`, so the same URL decoded at two target sizes takes two
     * entries.
     */
    private LruCache<String, Bitmap> cache;
    /**
     * Non-null only while a download for `imageUrl` is running. It is cleared when the download
     * answers or is cancelled.
     */
    private ReplicaDownloader download;
    private String imageUrl;
    /**
     * Becomes `true` only in `show`; every new `loadImage` and `reset` clears it.
     */
    private boolean loaded;
    private boolean zoomed;
    private boolean scaleToFit = true;
    /**
     * A target of 0 leaves that side out of the downsampling.
     */
    private int targetWidth;
    private int targetHeight;

    /** Hears the downloads this view starts; only the answer for the current URL counts. */
    private final ImageListener downloadListener = new ImageListener() {
        @Override
        public void onImageLoaded(String url, WSImageView view) {
            // Answers for an earlier URL are ignored once `loadImage` has moved on. The new image
            // is read from the file the download has stored.
            if (url != null && url.equals(imageUrl)) {
                download = null;
                showFile(url);
            }
        }

        @Override
        public void onImageFailed(String url, WSImageView view) {
            if (url != null && url.equals(imageUrl)) {
                download = null;
                failed(url);
            }
        }
    };

    public WSImageView(Context context) {
        super(context);
        setImageView(new ImageView(context));
    }

    public WSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageView(new ImageView(context));
    }

    /**
     * Shows url inside the given ImageView, which keeps whatever it shows until the image is
     * loaded (for example a blank close button).
     */
    public WSImageView(Context context, ImageView container, String url, LorsaviaService service) {
        // The load is not started here. It starts on a later `loadImage`, or on `attachService`,
        // because `imageUrl` is set and no download is running.
        super(context);
        setImageView(container);
        this.imageUrl = url;
        this.service = service;
    }

    private void setImageView(ImageView view) {
        imageView = view;
        // A view can have only one parent, so the container is taken out of its current one before
        // `addView`, which would otherwise throw.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Without layout params, the image view fills this frame.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        addView(view);
    }

    /**
     * Sets the cache decoded bitmaps are kept in; with null none is kept.
     */
    public void init(Context context, LruCache<String, Bitmap> cache) {
        this.cache = cache;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public LorsaviaService getService() {
        return service;
    }

    public void setService(LorsaviaService service) {
        attachService(service);
    }

    /**
     * Sets the service and starts the download of an image that was waiting for one.
     */
    public void attachService(LorsaviaService service) {
        this.service = service;
        // Nothing starts when the image is already shown or a download is running, so calling this
        // again does not start a second download.
        if (service != null && imageUrl != null && !loaded && download == null) {
            loadImage(imageUrl);
        }
    }

    public void setImageListener(ImageListener listener) {
        this.imageListener = listener;
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        // While zoomed, the `MATRIX` scale type stays in force; the saved type comes back through
        // `setZoomMatrix(null)`.
        if (!zoomed) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        setImageScaleType(scaleType);
    }

    /**
     * With scaling on (the default), bitmaps are decoded down to about the target size.
     */
    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public void setScalingEnabled(boolean enabled) {
        setScaleToFit(enabled);
    }

    public void setTargetWidth(int width) {
        targetWidth = width;
    }

    public void setTargetHeight(int height) {
        targetHeight = height;
    }

    /**
     * Limits the inner ImageView; 0 (a view not laid out yet) sets no limit.
     */
    public void setMaxWidth(int width) {
        if (width > 0) {
            // The `ImageView` maximum sizes take effect only with adjust-view-bounds on.
            imageView.setAdjustViewBounds(true);
            imageView.setMaxWidth(width);
        }
    }

    public void setMaxHeight(int height) {
        if (height > 0) {
            imageView.setAdjustViewBounds(true);
            imageView.setMaxHeight(height);
        }
    }

    public void setImageLayoutParams(FrameLayout.LayoutParams params) {
        imageView.setLayoutParams(params);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String url) {
        // Only stores the URL; `attachService` or `loadImage` starts the load.
        imageUrl = url;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Drops the image, its URL, any download for it and any zoom.
     */
    public void reset() {
        // Cancelling first stops a download for the dropped URL from running on.
        cancelDownload();
        imageUrl = null;
        loaded = false;
        setZoomMatrix(null);
        imageView.setImageDrawable(null);
    }

    public void resetImage() {
        reset();
    }

    public void loadImage(Context context, String url) {
        loadImage(url);
    }

    public void fetchImage(Context context, String url) {
        loadImage(url);
    }

    public void loadUrl(String url) {
        loadImage(url);
    }

    public void loadImage(String url) {
        loadImage(url, false);
    }

    /**
     * Loads url from the cache, local storage or the service, in that order. With clear the
     * current image is removed first; otherwise it stays until the new one is shown.
     */
    public void loadImage(String url, boolean clear) {
        // A running download for another URL is cancelled. One for the same URL is kept, and the
        // `download == null` check below stops a second one from starting.
        if (download != null && !download.getUrl().equals(url)) {
            cancelDownload();
        }
        imageUrl = url;
        loaded = false;
        if (clear) {
            imageView.setImageDrawable(null);
        }
        // A null URL is reported to the listener as a failure with a null URL.
        if (url == null) {
            failed(null);
            return;
        }
        // The cache is tried first, so a bitmap already decoded at this target size is shown
        // without reading the file.
        Bitmap bitmap = cache != null ? cache.get(cacheKey(url)) : null;
        if (bitmap != null) {
            show(url, bitmap);
        } else if (new File(ReplicaDownloader.getLocalImagePath(url)).exists()) {
            showFile(url);
        } else if (service != null && download == null) {
            download = ReplicaDownloader.createDownload(this, service, url, downloadListener);
            service.execute(download, this);
        }
    }

    private void cancelDownload() {
        if (download != null) {
            download.cancel();
            download = null;
        }
    }

    private String cacheKey(String url) {
        return scaleToFit ? url + "@" + targetWidth + "x" + targetHeight : url;
    }

    /** Decodes the stored copy of url, downsampled to the target size when scaling is on. */
    private void showFile(String url) {
        String path = ReplicaDownloader.getLocalImagePath(url);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With both targets at 0, the file is decoded at full size.
        if (scaleToFit && (targetWidth > 0 || targetHeight > 0)) {
            // This first pass reads only the width and height; no pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Halves while the next halving still covers the target, e.g. 1600 for 480 gives 2.
            while ((targetWidth <= 0 || options.outWidth / (sample * 2) >= targetWidth)
                    && (targetHeight <= 0 || options.outHeight / (sample * 2) >= targetHeight)
                    && options.outWidth / (sample * 2) > 0) {
                sample *= 2;
            }
            // Fresh options, so the second decode reads the pixels and uses only `inSampleSize`.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        // `decodeFile` returns null when the file is missing or cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.w(TAG, "cannot decode " + path);
            failed(url);
            return;
        }
        if (cache != null) {
            // Only bitmaps that decoded successfully are cached.
            cache.put(cacheKey(url), bitmap);
        }
        show(url, bitmap);
    }

    private void show(String url, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        // These are the sizes of the decoded bitmap, already downsampled, not the sizes of the
        // stored file.
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // Before the first layout, this only records a view size of 0; `onLayout` reads the scale
        // again once the view has its size.
        updateScale();
        loaded = true;
        if (imageListener != null) {
            imageListener.onImageLoaded(url, this);
        }
    }

    private void failed(String url) {
        if (imageListener != null) {
            imageListener.onImageFailed(url, this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The fitted matrix depends on the view size, so the base scale is read again after every
        // layout.
        updateScale();
    }

    /**
     * Reads the view size and, when not zoomed, the scale the fitted image is drawn at.
     */
    private void updateScale() {
        viewWidth = imageView.getWidth();
        viewHeight = imageView.getHeight();
        // A view not yet laid out, or with no drawable, has no fitted matrix worth reading. While
        // zoomed, the matrix is the zoom one and must not overwrite the base scale.
        if (!zoomed && viewWidth > 0 && imageView.getDrawable() != null) {
            float[] values = new float[9];
            imageView.getImageMatrix().getValues(values);
            // With `FIT_CENTER`, a 1600-pixel-wide bitmap in an 800-pixel view gives 0.5.
            baseScaleX = values[Matrix.MSCALE_X];
            baseScaleY = values[Matrix.MSCALE_Y];
        }
    }

    /**
     * The matrix the image is drawn with: the fitted one, or the zoom one while zoomed.
     */
    public Matrix getImageMatrix() {
        return imageView.getImageMatrix();
    }

    /**
     * Draws the image with matrix (a zoom); null goes back to the fitted image.
     */
    public void setZoomMatrix(Matrix matrix) {
        if (matrix == null) {
            if (zoomed) {
                zoomed = false;
                // Restoring the saved scale type makes the view draw the fitted image again.
                imageView.setScaleType(scaleType);
            }
        } else {
            if (!zoomed) {
                zoomed = true;
                // `ImageView` draws with the matrix set below only under the `MATRIX` scale type.
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
            }
            imageView.setImageMatrix(matrix);
        }
    }

    public boolean isZoomed() {
        return zoomed;
    }
}
