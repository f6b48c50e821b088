/*
 * Overrides only the page-to-position mapping of MobilePageAdapter, so counts, spreads and views
 * follow automatically.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.widgets.ImageGallery;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

/**
 * Landscape pages: the cover alone at position 1, then two-page spreads (pages 2-3 at position
 * 2, 4-5 at 3, ...), a lone last page when the count ends on it. Positions 0 and the last are
 * blank, as in MobilePageAdapter.
 */
public class PageAdapter extends MobilePageAdapter {

    public PageAdapter(PagesMetadata metadata, Activity activity, LorsaviaService service,
            LruCache<String, Bitmap> imageCache, ImageGallery gallery, int viewWidth, int viewHeight) {
        super(metadata, activity, service, imageCache, gallery, viewWidth, viewHeight);
    }

    @Override
    public int positionForPage(int page) {
        int p = clampPage(page);
        // For example, page 1 gives 1, pages 2 and 3 give 2, and pages 4 and 5 give 3.
        return p == 1 ? 1 : p / 2 + 1;
    }

    /** The left page of the spread at position (the cover at position 1). */
    @Override
    public int pageForPosition(int position) {
        // For example, position 3 gives page 4. With 5 pages, position 4 clamps to page 5, which
        // maps to position 3, so pagesAt(4) is empty.
        return position <= 1 ? 1 : clampPage(2 * position - 2);
    }
}
