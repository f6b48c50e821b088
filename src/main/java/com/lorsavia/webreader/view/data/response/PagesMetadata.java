/*
 * Jackson binds the answer's pages array into this list, ignoring unknown fields; each element is
 * a PageMetadata, and the list stays null when the answer has no pages key.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The pages of a document (WSPages.json), or a batch of them with their links (WSPageLinks.json).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PagesMetadata extends WSBase {
    private List<PageMetadata> pages;

    public List<PageMetadata> getPages() {
        return pages;
    }

    public void setPages(List<PageMetadata> pages) {
        this.pages = pages;
    }
}
