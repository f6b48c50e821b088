/*
 * Binds saved ArticleData items to rows from a layout the caller passes in, with title-only rows
 * for empty article ids and image rows for the rest. getView builds or reuses the row by kind,
 * cleans HTML from the teaser, loads the scaled image through the service, and colours the text
 * from the activity's visited database. Article rows open their article in the hosting
 * LorsaviaActivity with both the filter names and filterValues, and they register the adapter
 * itself as their context-menu listener.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import android.view.ContextMenu;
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

public class SavedArticlesAdapter extends ArrayAdapter<ArticleData> implements
    View.OnCreateContextMenuListener {
  private static final String TAG = "ArticlesAdapter";

  /**
   * One shared listener reads the tapped article's id from the row's holder tag.
   */
  View.OnClickListener clickListener = new SavedArticleClickListener();
  Context context;
  int layoutResId;
  LorsaviaService service;
  int imageWidth;
  int imageHeight;
  /**
   * Multiplies the base image size, rounded to whole pixels: a width of 120 with a scale of 0.75
   * gives 90.
   */
  float scale;
  String[] filters;
  /**
   * Sent along with filters on each article click. It has no setter, so it stays as the
   * constructor received it.
   */
  int[] filterValues;

  public SavedArticlesAdapter(final Context context, final int resource, final List<ArticleData> objects,
      LorsaviaService service, int imageWidth, int imageHeight, float scale, String[] filters,
      int[] filterValues) {
    super(context, resource, objects);
    this.layoutResId = resource;
    this.service = service;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.scale = scale;
    this.filters = filters;
    this.filterValues = filterValues;
  }

  @Override
  public View getView(final int position, final View convertView,
      final ViewGroup parent) {
    ArticleData articleData = this.getItem(position);
    RelativeLayout listItem;
    // A recycled row is reused only when its holder has an image view exactly when the item has an
    // id. For example, a reused article row offered to a title-only item fails the test and a new
    // row is built.
    SavedArticleViewHolder holder;

    // A row of the other kind (title-only or article) is not reused but built anew.
    if (convertView == null || (((SavedArticleViewHolder) convertView.getTag()).imageView == null)
        != articleData.getArticleId().equals("")) {
      // An empty article id marks a title-only row. Only the title and teaser views are looked up,
      // and no click or context-menu listener is attached.
      if (articleData.getArticleId().equals("")) {
        listItem = new RelativeLayout(this.getContext());
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, listItem, true);
        holder = new SavedArticleViewHolder();

        holder.titleView = (TextView) listItem.findViewById(R.id.article_item_view);
        holder.teaserView = (TextView) listItem.findViewById(R.id.article_item_view2);

        listItem.setTag(holder);

      }
      else {
        // Both kinds inflate into a new RelativeLayout wrapper, and recycled rows are later cast
        // to that type.
        listItem = new RelativeLayout(this.getContext());

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, listItem, true);
        holder = new SavedArticleViewHolder();

        holder.imageView = (WSImageView) listItem.findViewById(R.id.article_item_view3);
        holder.titleView = (TextView) listItem.findViewById(R.id.article_item_view);
        holder.teaserView = (TextView) listItem.findViewById(R.id.article_item_view2);
        listItem.setTag(holder);
        listItem.setOnClickListener(this.clickListener);
        // The adapter itself is the listener; its onCreateContextMenu below adds no items.
        listItem.setOnCreateContextMenuListener(this);

      }
    }
    else {
      listItem = (RelativeLayout) convertView;
      holder = (SavedArticleViewHolder) listItem.getTag();
    }

    String teaser = articleData.getTeaser();
    // Only teasers containing '<' or '&' are cleaned, and the result replaces the stored teaser,
    // so a repeat bind finds nothing to clean.
    if ((teaser != null) && ((teaser.indexOf('<') >= 0) || (teaser.indexOf('&') >= 0))) {
      teaser = UrlRewriter.cleanHtml(teaser);
      articleData.setTeaser(teaser);
    }

    // Id, image and teaser are bound only for rows with an article id. Title-only rows never set
    // the image view in their holder.
    if (!articleData.getArticleId().equals("")) {
      holder.articleId = articleData.getArticleId();

      holder.imageView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
      holder.imageView.setService(this.service);
      holder.imageView.setScalingEnabled(true);
      // For example, an imageHeight of 80 with a scale of 2.0 gives a target of 160 pixels.
      holder.imageView.setTargetHeight(Math.round(imageHeight * scale));
      holder.imageView.setTargetWidth(Math.round(imageWidth * scale));
      holder.imageView.loadImage(this.getContext(), articleData.getImageUrl());
      holder.teaserView.setText(teaser);
    }
    holder.titleView.setText(articleData.getTitle());
    // Colours are refreshed on every bind, because a reused row may have shown a different
    // article.
    holder.updateVisitedState(articleData);

    return listItem;
 }

  class SavedArticleViewHolder {
    String articleId;
    WSImageView imageView;
    TextView titleView;
    TextView teaserView;

    /**
     * Visited colours need the first cursor column to equal the article's CMS id. A null cursor, a
     * cursor with no rows, or a different id gives unvisited colours. The cursor and then the
     * database are closed in finally, and an SQLException is only logged.
     */
    public void updateVisitedState(final ArticleData articleData) {
      Resources r = getContext().getResources();
      VisitedDatabase db = null;
      Cursor c = null;
      try {
        // The adapter's context must be a LorsaviaActivity, or this cast throws
        // ClassCastException.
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

  class SavedArticleClickListener implements View.OnClickListener {

    public void onClick(View view) {
      // articleId comes from this row's latest bind, so a reused row opens the article it shows
      // now.
      final SavedArticleViewHolder holder = (SavedArticleViewHolder) view.getTag();
      LorsaviaActivity activity = (LorsaviaActivity)view.getContext();
      activity.openArticle(holder.articleId, false, filters,
          filterValues);
    }

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

  }

  public String[] getFilters() {
    return filters;
  }

  public void setFilters(String[] filters) {
    this.filters = filters;
  }

}
