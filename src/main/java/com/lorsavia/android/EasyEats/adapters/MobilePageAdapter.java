/*
 * Supplies an image gallery with one item per position. Positions map to pages only through
 * positionForPage and pageForPosition, which subclasses override. pagesAt, getCount and getView
 * all derive from those two, so an override changes the whole layout. Each item is a LinearLayout
 * of WSImageViews that share one LRU bitmap cache and each zoom through a ZoomTouchListener.
 * onPageChanged clears zoom on items that are not at the current position. Page images prefer a
 * locally stored /mobile2/ copy.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsavia.android.EasyEats.service.ImageListener;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;
import com.lorsavia.android.EasyEats.touch.ZoomTouchListener;
import com.lorsavia.android.EasyEats.util.UrlRewriter;
import com.lorsavia.android.EasyEats.widgets.ImageGallery;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Portrait pages for the reader's gallery: one page a position. Position 0 and the last position
 * are blank; page n (1-based, as PageMetadata.getPageNumber) is at position n. Each item is a
 * LinearLayout holding the WSImageView of each page it shows.
 */
public class MobilePageAdapter extends BaseAdapter {

    /**
     * Never null: it is empty when the metadata or its page list is null.
     */
    protected final List<PageMetadata> pages;
    protected final Activity activity;
    protected final LorsaviaService service;
    protected final LruCache<String, Bitmap> imageCache;
    protected final ImageGallery gallery;
    /**
     * Size of one gallery item, shared among the pages shown at a position.
     */
    protected final int viewWidth;
    protected final int viewHeight;

    public MobilePageAdapter(PagesMetadata metadata, Activity activity, LorsaviaService service,
            LruCache<String, Bitmap> imageCache, ImageGallery gallery, int viewWidth, int viewHeight) {
        List<PageMetadata> list = metadata != null ? metadata.getPages() : null;
        this.pages = list != null ? list : new ArrayList<PageMetadata>();
        this.activity = activity;
        this.service = service;
        this.imageCache = imageCache;
        this.gallery = gallery;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /** Position of page (clamped to the document), e.g. page 3 at position 3. */
    public int positionForPage(int page) {
        // One to one here. For example, with 10 pages, page 0 gives 1 and page 99 gives 10.
        return clampPage(page);
    }

    /** First page shown at position; a blank position gives the nearest page. */
    public int pageForPosition(int position) {
        // For example, with 10 pages, position 0 gives page 1 and position 11 gives page 10.
        return clampPage(position);
    }

    protected int clampPage(int page) {
        // Always at least 1, even with no pages, since min(0, page) is then raised to 1.
        return Math.max(1, Math.min(pages.size(), page));
    }

    /** The pages shown at position, left to right; none for a blank position. */
    public List<PageMetadata> pagesAt(int position) {
        List<PageMetadata> spread = new ArrayList<PageMetadata>();
        // Walks forward from the position's first page while pages still map back to it. For a
        // blank position, the clamped page maps elsewhere. For example, position 0 gives page 1,
        // but positionForPage(1) is 1, so the list stays empty.
        for (int page = pageForPosition(position); page <= pages.size()
                && positionForPage(page) == position; page++) {
            // Page numbers are 1-based and the list is 0-based.
            spread.add(pages.get(page - 1));
        }
        return spread;
    }

    /** Width of the pages' view, which the links are asked for. */
    public int getPageWidth() {
        return viewWidth;
    }

    public int getPageHeight() {
        return viewHeight;
    }

    /**
     * Puts the pages at other positions back to their fitted size, so no zoom is left on a page
     * that is no longer shown.
     */
    public void onPageChanged(int position) {
        // Only the views the gallery holds now are visited, and getPositionForView gives each
        // one's adapter position.
        for (int i = 0; i < gallery.getChildCount(); i++) {
            View child = gallery.getChildAt(i);
            if (gallery.getPositionForView(child) != position && child instanceof ViewGroup) {
                ViewGroup spread = (ViewGroup) child;
                for (int j = 0; j < spread.getChildCount(); j++) {
                    ((WSImageView) spread.getChildAt(j)).setZoomMatrix(null);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // The pages plus a blank position at each end.
        return (pages.size() > 0 ? positionForPage(pages.size()) : 0) + 2;
    }

    @Override
    public Object getItem(int position) {
        // The item is the list of pages at the position, empty for a blank one.
        return pagesAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The Gallery hands no convertView, so each item is built anew; bitmaps come from the cache.
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new Gallery.LayoutParams(viewWidth, viewHeight));
        layout.setGravity(Gravity.CENTER);
        List<PageMetadata> spread = pagesAt(position);
        for (int i = 0; i < spread.size(); i++) {
            // A lone page is centred.
            ImageView.ScaleType scale = ImageView.ScaleType.FIT_CENTER;
            if (spread.size() == 2) {
                // The two pages of a spread meet in the middle.
                scale = i == 0 ? ImageView.ScaleType.FIT_END : ImageView.ScaleType.FIT_START;
            }
            // The width is split evenly. For example, an 800-pixel item shows two 400-pixel pages.
            // A blank position returns an empty layout.
            layout.addView(createPageView(spread.get(i), scale, viewWidth / spread.size()));
        }
        return layout;
    }

    private WSImageView createPageView(PageMetadata page, ImageView.ScaleType scale, int width) {
        WSImageView view = new WSImageView(activity);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, viewHeight));
        view.init(activity, imageCache);
        view.setImageScaleType(scale);
        view.setTargetWidth(width);
        view.setTargetHeight(viewHeight);
        // The activity gets image events only if it implements ImageListener.
        if (activity instanceof ImageListener) {
            view.setImageListener((ImageListener) activity);
        }
        view.setOnTouchListener(new ZoomTouchListener(view, gallery));
        view.setService(service);
        // A page with no image passes a null URL.
        view.loadImage(imageUrl(page));
        return view;
    }

    /** The stored /mobile2/ copy of the page image when there is one, else the image itself. */
    private static String imageUrl(PageMetadata page) {
        String url = page.getImage();
        if (url != null) {
            // The /mobile2/ form is used only when ReplicaDownloader has a stored file for it.
            // Otherwise the page's own URL loads.
            String stored = UrlRewriter.replace(url, "/mobile/", "/mobile2/", 1);
            if (new File(ReplicaDownloader.getLocalImagePath(stored)).exists()) {
                return stored;
            }
        }
        return url;
    }
}
