/*
 * A JSON-bound media popup placed on a page. It carries the popup's kind, its source URL, its
 * title, its box, and the image and corner for its close button. Jackson fills it through the
 * setters and skips unknown fields.
 */
package com.lorsavia.webreader.view.data.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A video or module popup placed on a page at (x, y), with a w x h box.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaData {
    private String popupType;
    /**
     * Kind of module; read alongside a popup type of `"module"`.
     */
    private String moduleType;
    /**
     * Where the video or module is loaded from.
     */
    private String url;
    private String title;
    /**
     * Held as a string, not a number.
     */
    private String folioPage;
    /**
     * URL of the image used for the popup's close button.
     */
    private String closeButtonImage;
    private String closeButtonPosition;
    /**
     * Top-left corner of the popup on the page.
     */
    private int x;
    private int y;
    /**
     * Width and height of the popup box; both stay 0 when the JSON leaves them out.
     */
    private int w;
    private int h;

    /** "video", "h264" or "module". */
    public String getPopupType() {
        return popupType;
    }

    public void setPopupType(String popupType) {
        this.popupType = popupType;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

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

    public String getFolioPage() {
        return folioPage;
    }

    public void setFolioPage(String folioPage) {
        this.folioPage = folioPage;
    }

    public String getCloseButtonImage() {
        return closeButtonImage;
    }

    public void setCloseButtonImage(String closeButtonImage) {
        this.closeButtonImage = closeButtonImage;
    }

    /** "topleft", "topright", "bottomright" or "bottomleft". */
    public String getCloseButtonPosition() {
        return closeButtonPosition;
    }

    public void setCloseButtonPosition(String closeButtonPosition) {
        this.closeButtonPosition = closeButtonPosition;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }
}
