/*
 * Feeds a list of DocumentDetails issues into IssueView cards. The constructor derives the card,
 * screen and padding sizes once from the display metrics. getView either builds a new IssueView
 * and records its child views in a holder, or puts those children back into a recycled card. In
 * portrait the card is only sized; in landscape it is fully bound with the title, up to four
 * featured articles, a cover chosen by screen size, and both buttons. Three shared listeners send
 * taps to the application or to the LibraryActivity context.
 */
package com.lorsavia.android.EasyEats.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.activities.LibraryActivity;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.widgets.IssueView;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.common.data.ImageSize;
import com.lorsavia.webreader.view.data.DocumentDetails;

import java.util.ArrayList;
import java.util.List;

public class IssueAdapter extends BaseAdapter { 
  private static final String TAG = "IssueAdapter";

  List<DocumentDetails> documents;
  Context context;
  LorsaviaService service;

  /**
   * These listeners are shared by all cards and read the DocumentDetails from the tapped view's
   * tag, so the tags must be set again whenever a card is rebound.
   */
  private IssueTabClickListener tabClickListener = new IssueTabClickListener();
  private IssueOpenListener openListener = new IssueOpenListener();
  private IssueImageClickListener imageClickListener = new IssueImageClickListener();
  private int padding;
  private int leftMargin;
  /**
   * Portrait card size is sixty percent of the display width and height, cut to whole pixels: a
   * 1080 x 1920 display gives 648 x 1152.
   */
  private int cardWidth;
  private int cardHeight;
  /**
   * Landscape card size is the full display width and sixty-five percent of its height: a 1920 x
   * 1080 display gives 1920 x 702.
   */
  private int screenWidth;
  private int screenHeight;

  @Override
  public int getCount() {
    return (this.documents == null) ? 0 : this.documents.size();
  }

  @Override
  public Object getItem(final int position) {
    return ((this.documents == null) || (this.documents.size() <= position)) ? null : this.documents.get(position);
  }

  @Override
  public long getItemId(final int position) {
    // Uses the document's modified value as the id. Unlike getItem, this requires a non-null list
    // and a position in range.
    return documents.get(position).getModified();
  }

  public IssueAdapter(final List<DocumentDetails> documents, final Context context,
      final LorsaviaService service) {
    this.documents = documents;
    this.context = context;
    this.service = service;


    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    
    cardWidth = (int)(metrics.widthPixels * .6f);
    cardHeight = (int)(metrics.heightPixels * .6f);
    
    screenWidth = metrics.widthPixels;
    screenHeight = (int) (metrics.heightPixels * .65);
    
    // One density-independent pixel, at least one pixel.
    padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);  
    if (padding == 0) {
      padding = 1;
    }
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
   
    IssueView resultView;
    // getItem returns null for a null list or an out-of-range position, and then no view is made.
    DocumentDetails document = (DocumentDetails)getItem(position);

    IssueViewHolder holder = null; 
    
    if (document == null) {
      return null;
    }
    
    // The cast comes before the tag check, so any recycled view passed in must already be an
    // IssueView.
    resultView = (IssueView) convertView;
    
    boolean needToInit = convertView == null || !(convertView.getTag() instanceof IssueViewHolder);
    if (needToInit) {
      // No reusable view with a holder, so build a new one.
      IssueView issueView = new IssueView(context, document, service, true);

      holder = new IssueViewHolder();

      
      holder.titleView = issueView.getIssueText();
      holder.subtitleView = issueView.getFeaturedText();
      holder.featuredList = issueView.getFeaturedArticleList();
      holder.coverImage = issueView.getCoverImage();
      holder.firstButton = issueView.getPreviewButton();
      holder.secondButton = issueView.getSubscribeButton();
      // Tags and listeners are wired only when the card has a preview button. In that case the
      // subscribe button and cover image are used as present too.
      if (holder.firstButton != null) {
        holder.firstButton.setTag(document);
        holder.firstButton.setFocusable(true);
        holder.firstButton.setClickable(true);
        holder.firstButton.setOnClickListener(this.tabClickListener);
        holder.secondButton.setTag(document);
        holder.secondButton.setFocusable(true);
        holder.secondButton.setClickable(true);
        holder.secondButton.setOnClickListener(this.openListener);
        holder.coverImage.setTag(document);
        holder.coverImage.setFocusable(true);
        holder.coverImage.setClickable(true);
        holder.coverImage.setOnClickListener(this.imageClickListener);

      }
      resultView = issueView;
    }
  
    else {
      holder = (IssueViewHolder) convertView.getTag();
     
      // A recycled card gets back the child views its holder recorded, so its accessors point at
      // them again.
      resultView.setIssueText(holder.titleView);
      resultView.setFeaturedText(holder.subtitleView);
      resultView.setFeaturedArticleList(holder.featuredList);
      resultView.setCoverImage(holder.coverImage);
      resultView.setPreviewButton(holder.firstButton);
      resultView.setSubscribeButton(holder.secondButton);

    }

    // In portrait only the Gallery layout size is set. All content binding below runs in landscape
    // only.
    if (parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      Gallery.LayoutParams params = new Gallery.LayoutParams(cardWidth, cardHeight);
      resultView.setLayoutParams(params);
    } 
    else {
  
      resultView.setDetails(document);
      if (needToInit) {
        // Titles are allowed up to three lines, but this is set only once, on a newly built card.
        holder.titleView.setSingleLine(false);
        holder.titleView.setMaxLines(3);
      }
      
      AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenWidth, screenHeight);
      resultView.setLayoutParams(params);
      resultView.setPadding(0, padding, 0, padding);
      holder.titleView.setText(document.getShortTitle());
      List<ArticleData> articles = document.getFeaturedArticles();
      if (articles != null) {
        // At most four featured articles are shown, so six become the first four. A null list
        // becomes an empty one, so the adapter always receives a list.
        if (articles.size()>4) {
          articles = articles.subList(0, 4);
        }
        
      }
      else {
        articles = new ArrayList<ArticleData>();
      }
        
        FeaturedArticleAdapter adapter = new FeaturedArticleAdapter(context,
            R.layout.featured_article_item, articles);
        holder.featuredList.setDividerHeight(0);
        holder.featuredList.setAdapter(adapter);

        holder.featuredList.setEnabled(false);

        holder.coverImage.setTargetHeight(screenHeight);
        holder.coverImage.setTargetWidth(screenWidth);  
        holder.coverImage.setService(service);
        
        // Clearing the inner bitmap first stops a recycled card from showing the previous issue's
        // cover while the new one loads.
        ImageView cover = holder.coverImage.getImageView();
        if (cover !=null) {
          cover.setImageBitmap(null);
        }
        ImageSize coverSize = document.getCoverSize();
        String coverUrl;
        
        // Trace: a screen 1920 wide with a cover max size of 1024 takes the large image, while an
        // 800 x 780 screen with the same max size takes the normal one.
        if (screenWidth > coverSize.getMaxSize() || screenHeight > coverSize.getMaxSize()) {
          //The screen is bigger than the size of the normal cover, so load the largest image.
          coverUrl = document.getLgImage();
        }
        else {
          coverUrl = document.getImage();
        } 
       
        holder.coverImage.setImageUrl(coverUrl);

        holder.coverImage.reset();
        holder.coverImage.loadUrl(coverUrl);
        ((RelativeLayout.LayoutParams)resultView.getPreviewButton().getLayoutParams()).leftMargin = leftMargin;
        
        // LibraryActivity configures both buttons for this document. The tags are then set again
        // because the listeners read the document from them, and a recycled card would still carry
        // its old one.
        LibraryActivity.setupFirstButton(context,
            resultView.getPreviewButton(), document);
        LibraryActivity.setupSecondButton(context,
            resultView.getSubscribeButton(), document);

        holder.firstButton.setTag(document);
        holder.secondButton.setTag(document);
        holder.coverImage.setTag(document);
        
        resultView.invalidate();
    

    } 
       
    return resultView;
  }

  public List<DocumentDetails> getDocuments() {
    return this.documents;
  }

  public void setDocuments(final List<DocumentDetails> value) {
    this.documents = value;
  }

  public Context getContext() {
    return this.context;
  }

  public void setContext(final Context value) {
    this.context = value;
  }

  public LorsaviaService getService() {
    return this.service;
  }

  public void setService(final LorsaviaService value) {
    this.service = value;
  }

  /**
   * Holds one IssueView's child views so a recycled card can be rebound without looking them up
   * again.
   */
  class IssueViewHolder {
    private TextView titleView;
    private TextView subtitleView;
    private ListView featuredList;
    @SuppressWarnings("unused")
    private ImageButton actionButton;
    private WSImageView coverImage = null;
    
    private Button firstButton;
    private Button secondButton;
    

  }

  class IssueOpenListener implements View.OnClickListener {

    /**
     * The adapter's context must be a LibraryActivity. It opens the issue stored in the subscribe
     * button's tag.
     */
    public void onClick(final View view) {
      ((LibraryActivity) IssueAdapter.this.getContext()).openIssue((DocumentDetails) view.getTag());
    }
  }

  class IssueTabClickListener implements View.OnClickListener {

    /**
     * Makes the tapped issue the application's current document, then switches the main activity's
     * tab host to its first tab.
     */
    public void onClick(final View view) {
      LorsaviaApplication app =
          (LorsaviaApplication) IssueAdapter.this.getContext().getApplicationContext();
      app.setCurrentDocument((DocumentDetails) view.getTag());
      app.getMainActivity().getTabHost().setCurrentTab(0);
    }
  }
  
  class IssueImageClickListener implements View.OnClickListener {

    /**
     * The adapter's context must be a LibraryActivity. The tapped cover's tag supplies the issue
     * for both the log line and showIssueDetails.
     */
    public void onClick(final View view) {
      Log.d(TAG, "on click imageView " + ((DocumentDetails) view.getTag()).getTitle());
      LibraryActivity activity = (LibraryActivity) IssueAdapter.this.getContext();
      // Clears the issue list selection before showing details for the tapped cover.
      activity.getIssueList().setSelectedPosition(ListView.INVALID_POSITION);
      activity.showIssueDetails((DocumentDetails) view.getTag());
    }
  }
}
