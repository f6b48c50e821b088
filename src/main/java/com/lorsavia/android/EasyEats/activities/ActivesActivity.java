/*
 * Lists the articles and links of the pages held in the application's page metadata. On the first
 * connection it sends one request for the document's articles and one links request per page, and
 * counts the outstanding answers in pending. Each success or failure counts one answer down, and
 * the last one builds the two list sections. Later connections only refresh the rows that already
 * exist.
 */
package com.lorsavia.android.EasyEats.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.adapters.ActiveSectionAdapter;
import com.lorsavia.android.EasyEats.adapters.ArticleListAdapter;
import com.lorsavia.android.EasyEats.adapters.LinksAdapter;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.operations.PageLinksOperation;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The actives of a spread (the application's page metadata): a section of its articles and a
 * section of its links. The rows open what they show when tapped.
 */
public class ActivesActivity extends LorsaviaActivity {

    private static final String TAG = "ActivesActivity";
    /** Side of a row's picture, in dp. */
    private static final int THUMB_SIZE = 64;

    private ListView list;
    private ActiveSectionAdapter adapter;
    private List<PageMetadata> spread;
    private List<ArticleData> documentArticles;
    /**
     * Collects the pages from every links answer, in whatever order the answers arrive.
     */
    private final List<PageMetadata> linkedPages = new ArrayList<PageMetadata>();
    /**
     * Number of answers still awaited; answered builds the list when it reaches 0.
     */
    private int pending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        list = (ListView) findViewById(R.id.screen_list);
    }

    @Override
    public void onConnected() {
        // adapter is set only in answered, so null here means the requests have not been sent yet.
        if (adapter == null) {
            // The reader's pages come without their links: ask for each page's links too.
            LorsaviaApplication app = (LorsaviaApplication) getApplication();
            DocumentDetails document = app.getDocument();
            spread = app.getPageMetadata();
            // One article request plus one per page. A spread of two pages, for example, waits for
            // 3 answers.
            pending = 1 + spread.size();
            service.execute(ArticleOperation.create(this, service, this, document), this);
            for (PageMetadata page : spread) {
                service.execute(PageLinksOperation.create(this, service, this, document, page.getPageNumber(),
                    document.getNumPages(), this), this);
            }
        } else {
            // Back from an article: the rows are bound again, so visited ones change colour.
            adapter.notifyDataSetChanged();
        }
    }

    public void onSuccess(WSBase result, int operationId) {
        // Answers are told apart by their result type, not by operationId.
        if (result instanceof ArticlesMetadata) {
            documentArticles = ((ArticlesMetadata) result).getArticles();
        } else if (result instanceof PagesMetadata) {
            linkedPages.addAll(((PagesMetadata) result).getPages());
        }
        answered();
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "operation " + operationId + " failed");
        answered();
    }

    /**
     * Once every answer is in: keeps the document's articles that the spread's pages list, in the
     * pages' order, and the spread's pages with their links for the links section.
     */
    private void answered() {
        // Failures count down too, so the list is still built when some requests fail.
        if (--pending > 0) {
            return;
        }
        Map<String, ArticleData> byId = new HashMap<String, ArticleData>();
        // If the article request failed, this stays null and the articles section comes out empty.
        if (documentArticles != null) {
            for (ArticleData article : documentArticles) {
                byId.put(article.getArticleId(), article);
            }
        }
        List<ArticleData> articles = new ArrayList<ArticleData>();
        List<String> ids = new ArrayList<String>();
        for (PageMetadata page : spread) {
            if (page.getArticleIds() == null) {
                continue;
            }
            for (String id : page.getArticleIds()) {
                // Each id is kept once, at its first appearance. For example, pages listing [a, b]
                // and [b, c] give a, b, c, with c only if the document has it.
                if (byId.containsKey(id) && !ids.contains(id)) {
                    ids.add(id);
                    articles.add(byId.get(id));
                }
            }
        }
        // The application's page metadata is replaced only when the links answers returned as many
        // pages as the spread has; otherwise the earlier list stays.
        if (linkedPages.size() == spread.size()) {
            ((LorsaviaApplication) getApplication()).setPageMetadata(linkedPages);
        }

        adapter = new ActiveSectionAdapter(this);
        adapter.addSection(getString(R.string.section_articles), new ArticleListAdapter(this,
            R.layout.article_item, articles, service, THUMB_SIZE, THUMB_SIZE,
            getResources().getDisplayMetrics().density, ids.toArray(new String[ids.size()])));
        adapter.addSection(getString(R.string.section_links), new LinksAdapter(this));
        list.setAdapter(adapter);
    }
}
