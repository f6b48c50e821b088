/*
 * A JSON-bound answer that holds the list of feeds, each one a `FeedData` with its own articles.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.FeedData;

import java.util.LinkedList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The feeds of WSFeed.json, each with its articles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedMetadata extends WSBase {
    /**
     * Declared as `LinkedList`, so Jackson builds that type.
     */
    private LinkedList<FeedData> feeds;

    public LinkedList<FeedData> getFeeds() {
        return feeds;
    }

    public void setFeeds(LinkedList<FeedData> feeds) {
        this.feeds = feeds;
    }
}
