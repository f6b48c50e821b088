/*
 * A JSON-bound article. Jackson fills it through the setters, and fields that are not listed are
 * skipped because of `ignoreUnknown`. Any field missing from the JSON stays null.
 */
package com.lorsavia.cms.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An article of an issue or a feed. articleBody is HTML and is left out of list answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArticleData {
    /**
     * Distinct from `cmsId`; the two ids are kept side by side.
     */
    private String articleId;
    private String cmsId;
    private String title;
    private String teaser;
    /**
     * URL of the article's image.
     */
    private String imageUrl;
    /**
     * HTML of the article; null in list answers, filled only when a single article is fetched.
     */
    private String articleBody;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    /** Id in the content system; the key of the visited-articles database. */
    public String getCmsId() {
        return cmsId;
    }

    public void setCmsId(String cmsId) {
        this.cmsId = cmsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getArticleBody() {
        return articleBody;
    }

    public void setArticleBody(String articleBody) {
        this.articleBody = articleBody;
    }
}
