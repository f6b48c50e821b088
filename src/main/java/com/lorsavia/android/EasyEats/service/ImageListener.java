package com.lorsavia.android.EasyEats.service;

import com.lorsavia.android.EasyEats.widgets.WSImageView;

/**
 * Web-service image listener.
 */
public interface ImageListener {

    /**
     * Web-service image loaded event.
     */
    void onImageLoaded(String url, WSImageView imgView);
    
    /**
     * Web-service image failed event.
     */
    void onImageFailed(String url, WSImageView imgView);
}
