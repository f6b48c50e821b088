/*
 * A JSON-bound link area on a page. The corner coordinates come from the service with letterbox
 * offsets already added, and `adjW` and `adjH` record those offsets. A link either opens a URL or,
 * when it has none, points at a page in the same document.
 */
package com.lorsavia.webreader.view.data.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A link area on a page, from (x, y) to (x2, y2). A link with no URL leads to destPageNumber
 * in the same document (-1: nowhere). adjW/adjH are the letterbox offsets already included in
 * the coordinates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkData {
    /**
     * Numeric id of the link.
     */
    private long linkId;
    private String link;
    /**
     * Alternative text for the link.
     */
    private String alt;
    /**
     * The default of -1 stays in place when the JSON leaves the page out.
     */
    private int destPageNumber = -1;
    /**
     * `x` and `y` are one corner, and `x2` and `y2` the opposite one.
     */
    private int x;
    private int y;
    private int x2;
    private int y2;
    /**
     * Already added into the coordinates.
     */
    private float adjW;
    private float adjH;

    public long getLinkId() {
        return linkId;
    }

    public void setLinkId(long linkId) {
        this.linkId = linkId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public int getDestPageNumber() {
        return destPageNumber;
    }

    public void setDestPageNumber(int destPageNumber) {
        this.destPageNumber = destPageNumber;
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

    public int getX2() {
        return x2;
    }

    public void setX2(int x2) {
        this.x2 = x2;
    }

    public int getY2() {
        return y2;
    }

    public void setY2(int y2) {
        this.y2 = y2;
    }

    public float getAdjW() {
        return adjW;
    }

    public void setAdjW(float adjW) {
        this.adjW = adjW;
    }

    public float getAdjH() {
        return adjH;
    }

    public void setAdjH(float adjH) {
        this.adjH = adjH;
    }
}
