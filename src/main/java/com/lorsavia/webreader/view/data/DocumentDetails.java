/*
 * A JSON-bound issue, filled by Jackson through its setters. It carries the issue's titles, cover
 * images, page count, the page to open first and its featured articles. The short title is what
 * the reader's top bar shows.
 */
package com.lorsavia.webreader.view.data;

import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.common.data.ImageSize;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One issue in the collection. url is the document path on the service, e.g. /issues/spring.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentDetails {
    private String url;
    private String title;
    /**
     * Shown by the reader's top bar each time the bar appears.
     */
    private String shortTitle;
    private String image;
    private String lgImage;
    /**
     * Null when the JSON has no cover size.
     */
    private ImageSize coverSize;
    /**
     * Stays 0 when the JSON leaves it out.
     */
    private long modified;
    /**
     * Stays 0 when the JSON leaves it out, which is not a valid 1-based page.
     */
    private int initialPage;
    /**
     * Number of pages in the issue.
     */
    private int numPages;
    /**
     * Null when the JSON has no featured articles.
     */
    private List<ArticleData> featuredArticles;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    /** Cover image URL. */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** Large cover image URL. */
    public String getLgImage() {
        return lgImage;
    }

    public void setLgImage(String lgImage) {
        this.lgImage = lgImage;
    }

    /** Size of the normal cover image. */
    public ImageSize getCoverSize() {
        return coverSize;
    }

    public void setCoverSize(ImageSize coverSize) {
        this.coverSize = coverSize;
    }

    /** Last change, in milliseconds since the epoch. */
    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    /** 1-based page to open first. */
    public int getInitialPage() {
        return initialPage;
    }

    public void setInitialPage(int initialPage) {
        this.initialPage = initialPage;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public List<ArticleData> getFeaturedArticles() {
        return featuredArticles;
    }

    public void setFeaturedArticles(List<ArticleData> featuredArticles) {
        this.featuredArticles = featuredArticles;
    }
}
