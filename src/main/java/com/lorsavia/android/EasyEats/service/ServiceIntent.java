/*
 * Intent that also carries an operation type, a priority, a ServiceCallback and cache, encryption
 * and retry flags. These are held as fields of this object rather than in the extras Bundle, so
 * they are read through the getters here, not through getExtras.
 */
package com.lorsavia.android.EasyEats.service;

import android.content.Intent;
import android.os.Bundle;

public class ServiceIntent extends Intent {
    
    public final static int MODE_SYNC = 0;
    
    public final static int MODE_ASYNC = 1;
    
    /** Web service url extra */
    public final static String EXTRA_URL = "lorsavia:url";
    
    /**
     * Returned by getOperationType; set by every constructor.
     */
    private int type;
    
    /**
     * Stays 0 unless the (callback, type, priority) constructor or setPriority sets it.
     */
    private int priority;
    
    private ServiceCallback callback;
    
    /*
     * State 
     */
    private boolean cacheEnabled = true;
    /**
     * All three flags start true; only the six-argument constructor or the setters turn them off.
     */
    private boolean encryptionEnabled = true;
    private boolean retryEnabled = true;
        
    /**
     * Leaves priority at 0 and all flags true.
     */
    public ServiceIntent(int type, ServiceCallback cb) {
        super();
        
        this.type = type;
        this.callback = cb;
    }

    public ServiceIntent(int type, ServiceCallback cb, Bundle extras) {
        super();
        
        this.type = type;
        this.callback = cb;
        // Copies the given bundle's entries into this Intent's extras.
        this.putExtras(extras);
    }
    
    public ServiceIntent(ServiceCallback callback, int type, int priority) {
        super();
        
        this.callback = callback;
        this.type = type;
        this.priority = priority;
    }
    
    /**
     * Create a new ServiceIntent.
     */
    public ServiceIntent(int type, 
                         ServiceCallback cb, 
                         boolean isCacheEnabled, 
                         boolean isEncryptionEnabled,
                         boolean isRetryEnabled,
                         Bundle options) {
        // Delegation sets type, callback and extras first, then the three flags overwrite their
        // true defaults; priority stays 0.
        this(type, cb, options);
        this.cacheEnabled = isCacheEnabled;
        this.encryptionEnabled = isEncryptionEnabled;
        this.retryEnabled = isRetryEnabled;
    }
    
    /**
     * Add bundle extras.
     */
    public void addExtras(Bundle options) {
        // Merges into any extras already present, so it can be called after a constructor that
        // took a Bundle.
        this.putExtras(options);
    }

    /**
     * Service callback.
     */
    public ServiceCallback getCallback() {
        return callback;
    }

    public void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    /**
     * Whether cached service operation is enabled.
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean isCacheEnabled) {
        this.cacheEnabled = isCacheEnabled;
    }

    /**
     * Whether encrypted service operation is enabled.
     */
    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public void setEncryptionEnabled(boolean isEncryptionEnabled) {
        this.encryptionEnabled = isEncryptionEnabled;
    }
    
    /**
     * Whether service operation retry is enabled.
     */
    public boolean isRetryEnabled() {
        return retryEnabled;
    }
    
    public void setRetryEnabled(boolean isRetryEnabled) {
        this.retryEnabled = isRetryEnabled;
    }

    /**
     * Service type.
     */
    public int getOperationType() {
        return type;
    }
    
    public void setOperationType(int type) {
        this.type = type;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
