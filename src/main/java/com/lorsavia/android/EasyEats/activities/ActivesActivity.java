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
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_screen);
        list = (ListView) findViewById(R.id.screen_list);
    }

    @Override
    public void onConnected() {
        if (adapter == null) {
            service.execute(ArticleOperation.create(this, service, this,
                ((LorsaviaApplication) getApplication()).getDocument()), this);
        } else {
            // Back from an article: the rows are bound again, so visited ones change colour.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the document's articles that the spread's pages list, in the pages' order.
     */
    public void onSuccess(WSBase result, int operationId) {
        if (!(result instanceof ArticlesMetadata) || ((ArticlesMetadata) result).getArticles() == null) {
            return;
        }
        Map<String, ArticleData> byId = new HashMap<String, ArticleData>();
        for (ArticleData article : ((ArticlesMetadata) result).getArticles()) {
            byId.put(article.getArticleId(), article);
        }
        List<PageMetadata> spread = ((LorsaviaApplication) getApplication()).getPageMetadata();
        List<ArticleData> articles = new ArrayList<ArticleData>();
        List<String> ids = new ArrayList<String>();
        if (spread != null) {
            for (PageMetadata page : spread) {
                if (page.getArticleIds() == null) {
                    continue;
                }
                for (String id : page.getArticleIds()) {
                    if (byId.containsKey(id) && !ids.contains(id)) {
                        ids.add(id);
                        articles.add(byId.get(id));
                    }
                }
            }
        }

        adapter = new ActiveSectionAdapter(this);
        adapter.addSection(getString(R.string.section_articles), new ArticleListAdapter(this,
            R.layout.article_item, articles, service, THUMB_SIZE, THUMB_SIZE,
            getResources().getDisplayMetrics().density, ids.toArray(new String[ids.size()])));
        if (spread != null) {
            adapter.addSection(getString(R.string.section_links), new LinksAdapter(this));
        }
        list.setAdapter(adapter);
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "articles not loaded");
    }
}
