/*
 * A JSON-bound feed; Jackson fills its title and articles, and skips fields it does not know.
 */
package com.lorsavia.cms.data;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A news feed and its articles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedData {
    private String title;
    /**
     * Null when the JSON has no `articles` field.
     */
    private List<ArticleData> articles;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(List<ArticleData> articles) {
        this.articles = articles;
    }
}
