/*
 * Jackson fills articles from the search answer, ignoring unknown fields; because the field is
 * typed LinkedList the binder builds that concrete list, and it stays null when the answer has no
 * articles key.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The articles that match a search query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchMetadata extends WSBase {
    private LinkedList<ArticleData> articles;

    public LinkedList<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles) {
        this.articles = articles;
    }
}
