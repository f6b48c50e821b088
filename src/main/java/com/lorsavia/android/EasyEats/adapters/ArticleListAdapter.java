/*
 * Binds a list of ArticleData to rows built from a layout the caller passes in. An article with an
 * empty id becomes a title-only row, and any other becomes an image row with a teaser and click
 * handling. getView picks or builds the row, cleans HTML out of the teaser, loads the scaled image
 * through the service, then colours the text from the activity's visited database. Tapping an
 * article row asks the hosting LorsaviaActivity to open it with the adapter's current filters.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.activities.LorsaviaActivity;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.util.UrlRewriter;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<ArticleData> {
  private static final String TAG = "ArticlesAdapter";

  /**
   * One listener instance serves every article row and finds the tapped article through the row's
   * holder tag.
   */
  View.OnClickListener clickListener = new ArticleItemClickListener();
  Context context;
  int layoutResId;
  LorsaviaService service;
  int imageWidth;
  int imageHeight;
  float scale;
  /**
   * Read when a row is clicked, so setFilters also changes what rows already on screen pass to
   * openArticle.
   */
  String[] filters;

  public ArticleListAdapter(final Context context, final int resource, final List<ArticleData> objects,
      LorsaviaService service, int imageWidth, int imageHeight, float scale, String[] filters) {
    super(context, resource, objects);
    this.layoutResId = resource;
    this.service = service;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.scale = scale;
    this.filters = filters;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    ArticleData articleData = this.getItem(position);
    RelativeLayout listItem;
    ArticleViewHolder holder;

    // A row of the other kind (title-only or article) is not reused but built anew.
    if (convertView == null || (((ArticleViewHolder) convertView.getTag()).imageView == null)
        != articleData.getArticleId().equals("")) {
      // The test above compares "holder has no image view" with "id is empty". For example, a
      // reused title-only row (true) offered to an article (false) differs, so a fresh article row
      // is built below.
      if (articleData.getArticleId().equals("")) {
        listItem = new RelativeLayout(this.getContext());
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, listItem, true);
        holder = new ArticleViewHolder();

        holder.titleView = (TextView) listItem.findViewById(R.id.article_item_view);
        holder.teaserView = (TextView) listItem.findViewById(R.id.article_item_view2);

        listItem.setTag(holder);

      }
      else {
        // Both kinds inflate into a new RelativeLayout wrapper that carries the tag, which is why
        // recycled rows are cast to RelativeLayout. Only article rows get the click listener.
        listItem = new RelativeLayout(this.getContext());

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, listItem, true);
        holder = new ArticleViewHolder();

        holder.imageView = (WSImageView) listItem.findViewById(R.id.article_item_view3);
        holder.titleView = (TextView) listItem.findViewById(R.id.article_item_view);
        holder.teaserView = (TextView) listItem.findViewById(R.id.article_item_view2);
        listItem.setTag(holder);
        listItem.setOnClickListener(this.clickListener);

      }
    }
    else {
      listItem = (RelativeLayout) convertView;
      holder = (ArticleViewHolder) listItem.getTag();
    }

    String teaser = articleData.getTeaser();
    // Only teasers containing '<' or '&' are cleaned, and the result is stored back into the
    // ArticleData, so a later bind of the same item finds nothing to clean.
    if ((teaser != null) && ((teaser.indexOf('<') >= 0) || (teaser.indexOf('&') >= 0))) {
      teaser = UrlRewriter.cleanHtml(teaser);
      articleData.setTeaser(teaser);
    }

    if (!articleData.getArticleId().equals("")) {
      holder.articleId = articleData.getArticleId();
      holder.imageView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
      holder.imageView.setService(this.service);
      holder.imageView.setScalingEnabled(true);
      // The target size is the base size times scale, rounded: an imageHeight of 80 with a scale
      // of 1.5 gives 120 pixels.
      holder.imageView.setTargetHeight(Math.round(imageHeight * scale));
      holder.imageView.setTargetWidth(Math.round(imageWidth * scale));
      holder.imageView.loadImage(this.getContext(), articleData.getImageUrl()); 
      holder.teaserView.setText(teaser);
    }
    holder.titleView.setText(articleData.getTitle());
    // This runs on every bind, so a reused row never keeps the colours of the article it showed
    // before.
    holder.updateVisitedState(articleData);

    return listItem;
  }

  class ArticleViewHolder {
    String articleId;
    WSImageView imageView;
    TextView titleView;
    TextView teaserView;

    /**
     * Visited colours are chosen only when the cursor has rows and its first column equals the
     * article's CMS id. A null or empty cursor, or a different id, gives unvisited colours. The
     * cursor and then the database are closed in finally, and an SQLException is only logged.
     */
    public void updateVisitedState(final ArticleData articleData) {
      Resources r = getContext().getResources();
      VisitedDatabase db = null;
      Cursor c = null;
      try {
        // The context must be a LorsaviaActivity.
        db = ((LorsaviaActivity)getContext()).getVisitedDatabase();
        db.open();
        c = db.getVisited(articleData.getCmsId());
        if ((c == null) || (c.getCount() <= 0) || !c.getString(0).equals(articleData.getCmsId())) {
          titleView.setTextColor(r.getColor(R.color.unvisitedTitle));
          teaserView.setTextColor(r.getColor(R.color.unvisitedTeaser));
        }
        else {
          titleView.setTextColor(r.getColor(R.color.visitedTitle));
          teaserView.setTextColor(r.getColor(R.color.visitedTeaser));
        }
      } 
      catch (SQLException e) {
        Log.e(TAG, "Failed in opening visited.db");
      }
      finally {
        if (c != null) {
          c.close();
        }
        if (db != null) {
          db.close();
        }
      }


    }
  }

  class ArticleItemClickListener implements View.OnClickListener {

    public void onClick(View view) {
      // articleId comes from this row's latest bind, so a reused row opens the article it shows
      // now.
      final ArticleViewHolder holder = (ArticleViewHolder) view.getTag();

      ((LorsaviaActivity) view.getContext()).openArticle(holder.articleId, false, filters, null);
    }

  }

  public String[] getFilters() {
    return filters;
  }

  public void setFilters(String[] filters) {
    this.filters = filters;
  }

}
