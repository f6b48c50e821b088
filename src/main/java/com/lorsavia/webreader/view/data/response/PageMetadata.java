/*
 * Holds one page of a document as Jackson binds it from the service's JSON, through plain getters
 * and setters with no logic of their own. Unknown JSON fields are skipped, and any list or array
 * the answer omits stays null, so readers of a page must allow for null rather than only for
 * empty. Links, media and popups each come in separate portrait and landscape lists, and nothing
 * here keeps the two in step.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One page of a document: its images (absolute URLs), the articles on it, and its links and
 * media in page-view coordinates (portrait, and landscape for the landscape page size).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PageMetadata {
    /**
     * Defaults to 0 when the JSON has no pageNumber, which lies outside the 1-based range.
     */
    private int pageNumber;
    private String folio;
    private String image;
    private String tnImage;
    private String shareUrl;
    /**
     * An array, unlike the other collections; the getter hands out the field itself, so a change
     * made through it shows in this page.
     */
    private String[] articleIds;
    /**
     * Kept apart from links: nothing here ties this flag to whether links is null or empty.
     */
    private boolean hasLinks;
    /**
     * Portrait coordinates only; code that switches orientation must pick landscapeLinks itself.
     */
    private List<LinkData> links;
    private List<LinkData> landscapeLinks;
    private List<MediaData> media;
    /**
     * Popups are kept apart from media, and each again has a landscape list of its own.
     */
    private List<MediaData> popups;
    private List<MediaData> landscapeMedia;
    private List<MediaData> landscapePopups;

    /** 1-based page number. */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /** Printed page label, e.g. "12" or "Cover". */
    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** Thumbnail image URL. */
    public String getTnImage() {
        return tnImage;
    }

    public void setTnImage(String tnImage) {
        this.tnImage = tnImage;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String[] getArticleIds() {
        return articleIds;
    }

    public void setArticleIds(String[] articleIds) {
        this.articleIds = articleIds;
    }

    /** JSON "hasLinks". */
    public boolean getHasLinks() {
        return hasLinks;
    }

    public void setHasLinks(boolean hasLinks) {
        this.hasLinks = hasLinks;
    }

    public List<LinkData> getLinks() {
        return links;
    }

    public void setLinks(List<LinkData> links) {
        this.links = links;
    }

    public List<LinkData> getLandscapeLinks() {
        return landscapeLinks;
    }

    public void setLandscapeLinks(List<LinkData> landscapeLinks) {
        this.landscapeLinks = landscapeLinks;
    }

    public List<MediaData> getMedia() {
        return media;
    }

    public void setMedia(List<MediaData> media) {
        this.media = media;
    }

    public List<MediaData> getPopups() {
        return popups;
    }

    public void setPopups(List<MediaData> popups) {
        this.popups = popups;
    }

    public List<MediaData> getLandscapeMedia() {
        return landscapeMedia;
    }

    public void setLandscapeMedia(List<MediaData> landscapeMedia) {
        this.landscapeMedia = landscapeMedia;
    }

    public List<MediaData> getLandscapePopups() {
        return landscapePopups;
    }

    public void setLandscapePopups(List<MediaData> landscapePopups) {
        this.landscapePopups = landscapePopups;
    }
}
