/*
 * A JSON-bound image size, holding only the pixel length of the larger side.
 */
package com.lorsavia.webreader.common.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The size of an image; maxSize is its larger side in pixels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageSize {
    /**
     * Stays 0 when the JSON leaves it out.
     */
    private int maxSize;

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
