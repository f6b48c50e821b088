/*
 * Shows one advertisement image, taken from a list kept on the application object, and hides
 * itself when no image can be shown. With a service available, init starts a fetch of all
 * advertisements; onSuccess stores them on the application and calls loadNewAdvertisement, which
 * asks the application for the next one and starts loading its image. onImageLoaded then computes
 * a scale factor and stores it on the application, so it is shared beyond this view, and
 * scaleImage resizes the image view by it.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.service.ImageListener;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.operations.AdvertisementOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class AdvertisementView extends WSImageView implements ServiceCallback, ImageListener {
    
    private static final String TAG = "AdvertisementView";
    
    private AdvertisementMetadata advertisement;
    
    private LorsaviaApplication app;
    
    /**
     * Screen size in pixels, read once in init and divided by the image width to get the scale
     * factor.
     */
    private int screenWidth, screenHeight;
    
    private boolean scaleEnabled = true;
    
    public AdvertisementView(Context context, LorsaviaService service) {
        super(context);
        // Assigned to the inherited field before init runs, so init sees a service and starts the
        // fetch.
        this.service = service;
        init();
    }
    
    public AdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No service is set here, so init starts no fetch; setService supplies one later and
        // triggers a load.
        init();
        
    }
    
    private void init() {
        Log.d(TAG, "init");
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        
        Context context = getContext();
        app = (LorsaviaApplication) context.getApplicationContext();
        
        setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        setImageListener(this);
        setScaleToFit(scaleEnabled);
        
        // Without a service nothing is fetched, and the view relies on advertisements already
        // stored on the application.
        if (getService() != null) {
            AdvertisementOperation operation = AdvertisementOperation.createAll(context, getService(), this);
            getService().execute(operation, context);
        }
    }
    
    @Override
    public void onConnected() {
        Log.d(TAG, "serviceConnected");
        loadNewAdvertisement();
    }
    
    @Override
    public void onDisconnected() {
        Log.d(TAG, "serviceDisconnected");
    }
    
    @Override
    public void onFailure(WSBase result, int operationType) {
        Log.e(TAG, "service operation failed ");
        // Only operation type 1 is acted on; other types are only logged. Marking advertisements
        // as not loaded makes the next loadNewAdvertisement that finds none call init again.
        switch (operationType) {
            case 1:
                app.setAdvertisementsLoaded(false);
                break;
        }
    }
    
    @Override
    public void onSuccess(WSBase result, int operationType) {
        Log.d(TAG, "service operation finished " + operationType);
        
        switch (operationType) {
            case 1:
                app.setAdvertisementsLoaded(true);
                
                // The loaded flag is set even when the result is not AdvertisementMetadata;
                // nothing is then stored and no advertisement is loaded.
                if (result instanceof AdvertisementMetadata) {
                    AdvertisementMetadata adMetadata = (AdvertisementMetadata) result;
                    app.setAdvertisements(adMetadata.getAdvertisements());
                    loadNewAdvertisement();
                }
                
                break;
        }
    }
    
    public void setService(LorsaviaService s) {
        service = s;
        loadNewAdvertisement();
    }
    
    public void loadNewAdvertisement() {
        Log.d(TAG, "getNewAdvertisement");
        
        if (app == null && getService() == null) {
            Log.e(TAG, "No appContext or service");
        } else {
            advertisement = app.getNextAdvertisement();
            // With no advertisement and no completed fetch, the view hides and init starts another
            // fetch, whose onSuccess calls back into this method; with no advertisement after a
            // successful fetch, the view just stays hidden.
            if (advertisement == null && !app.isAdvertisementsLoaded()) {
                Log.w(TAG, "could not get advertisement, calling init");
                setVisibility(View.GONE);
                init();
            } else if (advertisement == null) {
                Log.w(TAG, "Looks like there are no ads configured.");
                setVisibility(View.GONE);
            } else {
                Log.d(TAG, "got new advertisement");
                setVisibility(View.VISIBLE);
                
                if (getImageView() != null) {
                    // Clears the previous bitmap so the old advertisement is not shown while the
                    // new image loads.
                    getImageView().setImageBitmap(null);
                }
                
                String imageUrl = advertisement.getImageLink();
                // A null, empty or whitespace-only image link leaves the view hidden.
                if (imageUrl == null || imageUrl.trim().equals("")) {
                    setVisibility(View.GONE);
                } else {
                    loadImage(advertisement.getImageLink(), true);
                }
            }
        }
    }
    
    @Override
    public void onImageFailed(String imageUrl, WSImageView view) {
        setVisibility(View.GONE);
        Log.e(TAG, "failed to load image: " + imageUrl);
    }
    
    @Override
    public void onImageLoaded(String imageUrl, WSImageView view) {
        // The scale is the screen width in portrait, or the screen height in landscape, divided by
        // the image's intrinsic width: a 540-pixel-wide image on a 1080-pixel-wide portrait screen
        // gives 2.0.
        if (view.getImageView() != null && view.getImageView().getDrawable() != null) {
            float width = view.getImageView().getDrawable().getIntrinsicWidth();
            
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d(TAG, "Orientation is vertical");
                app.setAdvertisementScale(screenWidth / width);
            } else {
                // In landscape, an advertisement whose size contains "landscape" keeps the scale
                // already stored on the application.
                String size = advertisement.getSize();
                if (size == null || !size.contains("landscape")) {
                    app.setAdvertisementScale(screenHeight / width);
                }
            }
            
            scaleImage();
        }
        
        setVisibility(View.VISIBLE);
        Log.d(TAG, "finished loading image: " + imageUrl);
    }
    
    /**
     * Resizes the image view to its drawable's intrinsic size times the shared scale, truncated to
     * whole pixels: 300 by 50 at 3.6 becomes 1080 by 180. A scale of zero or less, or a missing
     * image view or drawable, leaves the layout unchanged.
     */
    public void scaleImage() {
        if (getImageView() != null && getImageView().getDrawable() != null && app.getAdvertisementScale() > 0) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    (int) (getImageView().getDrawable().getIntrinsicWidth() * app.getAdvertisementScale()),
                    (int) (getImageView().getDrawable().getIntrinsicHeight() * app.getAdvertisementScale()));
            getImageView().setLayoutParams(layoutParams);
        } else {
            Log.w(TAG, "couldn't scaleImage");
        }
    }
    
    public AdvertisementMetadata getAdvertisement() {
        return advertisement;
    }
}
