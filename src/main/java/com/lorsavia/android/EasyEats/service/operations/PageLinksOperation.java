/*
 * Requests the link data for one page of a document from WSPageLinks.json, parsed into
 * PagesMetadata and cached. Both factories send startPage and batchSize=1 and append the page size
 * through appendPageSizeParams. They differ in where the size comes from: create measures the
 * activity's display rectangle and adds a pageMode, while createFromAdapter takes width and height
 * from the page adapter. Both dereference details, so it must be non-null; its URL is passed to
 * buildUrl.
 */
package com.lorsavia.android.EasyEats.service.operations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.adapters.MobilePageAdapter;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

@SuppressWarnings({ "rawtypes", "unused" })
public class PageLinksOperation extends JsonServiceOperation {
    @SuppressWarnings("unused")
    private static final String TAG = "PageLinksOperation";

    private static final String FILE_NAME = "WSPageLinks.json";
    private static final Class METADATA_CLASS = PagesMetadata.class;

    public static PageLinksOperation create(Context context, LorsaviaService service, ServiceCallback callback, 
            DocumentDetails details, int pageNumber, int lastPageNumber, Activity activity) {
        PageLinksOperation op = new PageLinksOperation(context, service, callback);
        
        // pageMode is "1" only for the last page and "2" otherwise; e.g. page 5 of 5 gives 1, page
        // 3 of 5 gives 2.
        String pageMode = pageNumber == lastPageNumber ? "1" : "2";
        
        StringBuilder params = new StringBuilder();
        params.append("&pageMode=").append(pageMode);
        params.append("&startPage=").append(pageNumber);
        params.append("&batchSize=1");
        
        Rect appSize = LorsaviaApplication.getDisplayRect(activity);
        // The size is the rectangle's extent, not a corner; e.g. left 0, top 50, right 720, bottom
        // 1280 gives height 1230 and width 720.
        int height = appSize.bottom - appSize.top;
        int width = appSize.right - appSize.left;

        appendPageSizeParams(params, height, width, context);
        op.url = buildUrl(context, FILE_NAME, details.getUrl(), params.toString());

        return op;
    }
    
    public static PageLinksOperation createFromAdapter(Context context, LorsaviaService service, ServiceCallback callback, 
            DocumentDetails details, int pageNumber, MobilePageAdapter pageAdapter) {
        PageLinksOperation op = new PageLinksOperation(context, service, callback);
    
        StringBuilder params = new StringBuilder();
        // The adapter path sends no pageMode, only the page number and batch size.
        params.append("&startPage=").append(pageNumber);
        params.append("&batchSize=1");
        
        int width = pageAdapter.getPageWidth();
        int height = pageAdapter.getPageHeight();
    
        appendPageSizeParams(params, height, width, context);
        op.url = buildUrl(context, FILE_NAME, details.getUrl(), params.toString());
    
        return op;
    }

    @SuppressWarnings("unchecked")
    public PageLinksOperation(Context context, LorsaviaService service, ServiceCallback callback) {
        super(service, 7);
        parser = new ResponseParser(callback, METADATA_CLASS);
        
        setCacheable(true);
    }
}
