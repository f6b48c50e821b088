/*
 * A JSON-bound advertisement that also serves as the list answer. The same class is used for the
 * outer object, which fills `advertisements`, and for each entry in that list. Unknown fields are
 * skipped.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One advertisement (url, imageLink, size). When the service answers a list, the ads are held in
 * advertisements and the other fields are empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvertisementMetadata extends WSBase {
    private String url;
    /**
     * An absolute URL, so it can be loaded without adding the service domain.
     */
    private String imageLink;
    private String size;
    /**
     * Entries are the same type; Jackson builds one `AdvertisementMetadata` per list element.
     */
    private List<AdvertisementMetadata> advertisements;

    /** Where a click on the ad leads. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Absolute URL of the ad image. */
    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /** Size name of the ad, e.g. "320x50" or "480x80-landscape". */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public List<AdvertisementMetadata> getAdvertisements() {
        return advertisements;
    }

    public void setAdvertisements(List<AdvertisementMetadata> advertisements) {
        this.advertisements = advertisements;
    }
}
