/*
 * Shows a document's pages in a swipeable gallery and overlays tappable link areas and popup icons
 * on the spread on screen, while a background download chain runs. onResume or onConnected calls
 * loadDocument, which requests the page list and the article list through the service. onSuccess
 * routes each result by operation id to setupGallery, handlePagesResult or the article handling. A
 * gallery selection runs showPage, which rebuilds the overlays for the spread and requests each
 * page's links. Downloads run as thumbnails, then articles, then links through three DownloadQueue
 * fields that onItemDone and onQueueEmpty advance, and currentPosition, pendingPages, articleIds
 * and suppressSelection are shared across these paths.
 */
package com.lorsavia.android.EasyEats.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.adapters.MobilePageAdapter;
import com.lorsavia.android.EasyEats.adapters.PageAdapter;
import com.lorsavia.android.EasyEats.auth.AuthHelper;
import com.lorsavia.android.EasyEats.service.ImageListener;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;
import com.lorsavia.android.EasyEats.service.operations.ArticleOperation;
import com.lorsavia.android.EasyEats.service.operations.PageLinksOperation;
import com.lorsavia.android.EasyEats.service.operations.PagesOperation;
import com.lorsavia.android.EasyEats.touch.ZoomTouchListener;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.android.EasyEats.util.DownloadQueue;
import com.lorsavia.android.EasyEats.util.PopupHelper;
import com.lorsavia.android.EasyEats.util.UrlRewriter;
import com.lorsavia.android.EasyEats.widgets.ImageGallery;
import com.lorsavia.android.EasyEats.widgets.LinkView;
import com.lorsavia.android.EasyEats.widgets.ReplicaMenuView;
import com.lorsavia.android.EasyEats.widgets.TextActivesButton;
import com.lorsavia.android.EasyEats.widgets.TopMenuView;
import com.lorsavia.android.EasyEats.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the callback for download queues, service operations, image loading, the gallery, the
 * replica menu and the text-actives button, so results and events from each of them come back to
 * this activity.
 */
public class ReplicaActivity extends SecureActivity implements DownloadQueue.QueueCallback,
    ServiceCallback, ImageListener, ImageGallery.GalleryListener,
    ReplicaMenuView.ReplicaMenuListener, TextActivesButton.TextActivesListener
{
  private static final String  LOG_TAG     = "ReplicaActivity";
  public static final String   MOBILE_PATH = "/mobile/";
  public static final String   MOBILE2_PATH = "/mobile2/";
  /**
   * updatePreview swaps this segment for MOBILE_TN_PATH in a thumbnail path when useSmallThumbs is
   * set.
   */
  public static final String   MOBILE_TN2_PATH = "/mobile_tn2/";
  public static final String   MOBILE_TN_PATH = "/mobile_tn/";

  /**
   * 1-based number of the first page in the spread last shown, set in showPage and at the end of a
   * link jump. flashLinks only runs when it matches the page the adapter gives for
   * currentPosition, so a late link result cannot flash links for another spread.
   */
  private int currentPage = 0;

  DocumentDetails document;
  PagesMetadata pagesMetadata;
  MobilePageAdapter pageAdapter;
  ImageGallery pageGallery;

  ProgressBar progressBar;
  private TopMenuView topMenu;
  private ReplicaMenuView replicaMenu;
  private SeekBar seekBar;
  private TextActivesButton textActivesButton;

  /**
   * Passed to the replica download queue, and checked in updatePreview to choose which thumbnail
   * path to load.
   */
  private boolean useSmallThumbs = false;

  //popups and links
  private FrameLayout mediaLayout;
  private FrameLayout linksLayout;
  /**
   * Screen size in pixels, filled from the screen rect in setupGallery only while still 0. It
   * sizes the page adapter and bounds the popup icons in addPopupIcons.
   */
  private int viewWidth;
  private int viewHeight;

  /**
   * Each loader is non-null only while its stage of the download chain runs. onItemDone and
   * onQueueEmpty act on the first non-null one, in the order mediaLoader, articleLoader,
   * linkLoader.
   */
  private DownloadQueue  linkLoader;
  DownloadQueue  mediaLoader;
  DownloadQueue  articleLoader;
  /**
   * Reset to false in loadDocument and set true after each article list. The first list after
   * loadDocument therefore goes to downloadLinks even when it has ids; only a later list with ids
   * starts downloadArticles.
   */
  boolean articlesLoaded;
  /**
   * Page numbers of the current spread whose link results have not come back yet; showPage
   * replaces the list and handlePagesResult drains it.
   */
  private List<Integer> pendingPages;
  /**
   * Ids of all articles in the last article list, in list order. Null until a list arrives, which
   * onQueueEmpty uses to choose between requesting the list and downloading the articles.
   */
  private List<String> articleIds;

  /**
   * True while a link jump animates the seek bar. It stops the gallery listener calling showPage
   * and stops flashLinks, and is cleared when the jump finishes or in onResume.
   */
  private boolean suppressSelection = false;

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initViews();
    initState();
    
  }

  /**
   * Inflates the layout, binds the text-actives button and both overlay layouts, and takes the
   * document from the application. It runs again from the ready callback in loadDocument, which
   * re-inflates the layout and replaces these references.
   */
  public void initViews() {
    setContentView(R.layout.replica);
    textActivesButton = (TextActivesButton) findViewById(R.id.replica_text_actives);
    textActivesButton.setListener(this);

    mediaLayout = (FrameLayout) findViewById(R.id.media_layout);
    linksLayout = (FrameLayout) findViewById(R.id.links_layout);

    document = ((LorsaviaApplication) getApplication()).getDocument();
  }

  /**
   * Loads from scratch when the application now holds a different document object or no page list
   * is held yet; otherwise, online, it rebuilds the gallery from the list already held. The
   * document check compares references, so a new but equal document object still reloads.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Clears a flag left set by an unfinished link jump, so gallery selection drives showPage
    // again.
    suppressSelection = false;

    if (((LorsaviaApplication) getApplication()).getDocument() != document
        || pagesMetadata == null) {
      if (isOnline()) {
        loadDocument();
      }
    } else if (isOnline() && pagesMetadata != null) {
      showProgress(true);
      setupGallery();
    }
    // Offline no download runs, so the progress bar and its label are hidden.
    if (isOffline()) {
      setProgressVisibility(View.GONE);
    }
  }
  
  /**
   * Fetches the document once connected, unless a page list is already held.
   */
  @Override
  public void onConnected() {
    if (pagesMetadata == null) {
      loadDocument();
    }
  }
  
  /**
   * Synchronized on the activity, as are setupGallery and startDocumentTask, so these do not
   * interleave with each other.
   */
  synchronized private void loadDocument() {
    showProgress(true);
    
    // Offline with no pages request recorded, this registers a ready callback that re-inflates the
    // views, loads again and refreshes the navigator's replica view. The code below still runs on
    // this call.
    if (isOffline() && pagesRequest==null) {      
      Log.d(LOG_TAG, "getDocumentPages");
      runWhenReady(new ReadyCallback() {        
        @Override
        public void onConnected() {
          initViews();
          loadDocument();
          getNavigator().getReplicaView().refresh();          
        }
      });
    }
    
    // Without a service nothing is requested; an unauthorized document gets a login prompt instead
    // of a pages request.
    if (service != null) {
      document = ((LorsaviaApplication) getApplication()).getDocument();
      if (!AuthHelper.isAuthorized(document)) {
        promptLogin(document);
      } else {
        if (document != null) {
          // Sends the page list request and then the article list request. articlesLoaded is
          // cleared first, so the article result that follows starts the links stage rather than
          // the articles stage.
          PagesOperation pages = PagesOperation.create(getBaseContext(), service, this, document, this);
          service.execute(pages, this);
          articlesLoaded = false;
          startDocumentTask();
        }
      }
    }
  }
  

  /**
   * Only a failed operation with id 4 changes the screen, and every failure hides the progress
   * indicator.
   */
  @Override
  public void onFailure(WSBase data, int operationId) {
    switch (operationId) {
      // A failed pages operation (4) replaces everything in replica_layout with the unavailable
      // message.
      case 4:
        showUnavailableMessage();
        break;
    }
    showProgress(false);
  }

  /**
   * Removes every child of replica_layout, including the menus ensureMenus added there, and shows
   * a centered text in their place.
   */
  public void showUnavailableMessage() {
    TextView t = new TextView(this);
    t.setText(getString(R.string.image_unavailable_long));
    t.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    t.setLayoutParams(lp);
    FrameLayout container = (FrameLayout) findViewById(R.id.replica_layout);
    container.removeAllViews();
    container.addView(t);
  }

  /**
   * Routes by operation id: 4 stores the page list and builds the gallery, 7 carries one page's
   * links, and 5 carries the article list. A null result is ignored.
   */
  @Override
  public void onSuccess(WSBase result, int operationId) {
    if (result != null) {
      switch (operationId) {
        case 4:
        // A result with id 4 that is not PagesMetadata keeps the list already held, and
        // setupGallery only runs when some list is held.
        if (result instanceof PagesMetadata) {
          pagesMetadata = (PagesMetadata) result;
        }
        if (pagesMetadata != null) setupGallery();
        showProgress(false);
        break;
        case 7:
        handlePagesResult(result);
        break;

        case 5:
        if (result instanceof ArticlesMetadata) {
          ArticlesMetadata data = (ArticlesMetadata) result;
          storeArticleIds(data.getArticles());
          // Offline the ids are still stored, but no download starts.
          if (!isOffline()) {
            // Example: right after loadDocument articlesLoaded is false, so the first list goes to
            // downloadLinks even with, say, 12 ids. A later list with ids starts downloadArticles.
            if (articleIds.size() > 0 && articlesLoaded) {
              downloadArticles();
            } else {
              downloadLinks();
            }
          }
          articlesLoaded = true;
          // Refreshes the text button for the spread on screen now that article ids may be stored.
          if (pageAdapter != null) {
            updateTextActives(pageAdapter.pagesAt(currentPosition));
          }
        }
        break;
      }
    }

  }

  /**
   * Handles one page's link result. The first page in the result names the page; its links are
   * added only if that page is still pending for the current spread, so a result that arrives
   * after a page change adds nothing. Once nothing is pending, the links flash if the current page
   * image has loaded. Any exception is printed and dropped.
   */
  private void handlePagesResult(WSBase result) {
    try {
      if (linksLayout != null && result instanceof PagesMetadata) {
        PagesMetadata metadataList = (PagesMetadata) result;
        PageMetadata metadata = metadataList.getPages().get(0);
        int pageNumber = metadata.getPageNumber();

        if (pendingPages.contains(pageNumber)) {
          // Boxing the number calls remove(Object); remove(int) would treat the page number as an
          // index into the list.
          pendingPages.remove(new Integer(pageNumber));

          addLinkViews(metadata);
        }

        // The links flash here only if the current page image is already loaded; onImageFailed
        // also flashes them when the current page's image fails.
        if (pendingPages.size() == 0) {
          WSImageView child = getCurrentPageView();
          if (child != null && child.isLoaded()) {
            flashLinks();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds one tappable LinkView per link from the orientation's list, placed at the link's raw
   * coordinates. Example: x=100, y=40, x2=300, y2=90 gives margins 100 and 40 with size 200 by 50.
   * positionLinks later rescales these. Links are walked from last to first, and a URL starting
   * with "javascript" gets no view.
   */
  private void addLinkViews(PageMetadata pageData) {
    List<LinkData> links = null;
    if (isPortrait()) {
      links = pageData.getLinks();
    } else {
      links = pageData.getLandscapeLinks();
    }

    for (int i = links.size() - 1; i >= 0; i--) {
      final LinkData linkData = links.get(i);
      final String url = linkData.getLink();

      if (url != null && url.startsWith("javascript")) {
        // skip javascript links
        continue;
      }

      LinkView v = new LinkView(this);
      v.setLink(linkData);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);

      lp.gravity = Gravity.TOP | Gravity.LEFT;
      lp.leftMargin = linkData.getX();
      lp.topMargin = linkData.getY();
      lp.width = linkData.getX2() - linkData.getX();
      lp.height = linkData.getY2() - linkData.getY();
      v.setLayoutParams(lp);

      // Alpha 0 keeps the yellow invisible until flashLinks shows it.
      v.setBackgroundColor(Color.argb(0, 255, 255, 0));
      // Touches go through the shared gesture detector so a fling over a link still moves the
      // gallery. Returning true for a handled fling consumes the touch, so the click listener is
      // not reached for it.
      v.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return gestureDetector.onTouchEvent(event);
        }
      });
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.d(LOG_TAG, "NOT FLING CLICK");

          try {
            // A link with a URL opens it online or shows an offline message; one without a URL is
            // a jump to its destination page, and a negative page number does nothing.
            if (url != null) {
              if (!isOffline()) {
                openLink(url);
              } else {
                showLinkOfflineMessage();
              }
            } else {
              final int pageNumber = linkData.getDestPageNumber();
              if (pageNumber >= 0) {
                // Opens the options menu so the seek bar is visible while it moves. The gallery is
                // hidden and selection suppressed so the in-between seek positions do not trigger
                // showPage.
                openOptionsMenu();
                final int finalPosition = pageAdapter.positionForPage(pageNumber);
                
                // Direction of the seek-bar animation: +1 when the target position is above the
                // current progress, otherwise -1.
                int increment = (finalPosition > seekBar.getProgress()) ? 1 : -1;
                suppressSelection = true;
                pageGallery.setVisibility(View.INVISIBLE);

                ((LorsaviaApplication) getApplication()).setCurrentPage(pageAdapter
                    .pageForPosition(finalPosition));
                pageGallery.setSelection(finalPosition);

                final int stepSize = increment;
                // steps the seek bar towards the target position, then shows the page
                new Handler() {
                  @Override
                  public void handleMessage(Message msg) {
                    // Each message moves the bar one step and posts the next after 1 ms. Example:
                    // from progress 3 to target 9 it steps 4, 5, 6, 7, 8, 9, then closes the
                    // menus, shows the gallery and calls showPage directly, because the listener
                    // was suppressed.
                    if (seekBar.getProgress() != finalPosition) {
                      int progress = seekBar.getProgress() + stepSize;
                      seekBar.setProgress(progress);
                      sendEmptyMessageDelayed(1, 1);
                    } else {
                      closeOptionsMenu();
                      hideMenus();
                      currentPage = pageNumber;
                      suppressSelection = false;
                      pageGallery.setVisibility(View.VISIBLE);
                      // The selection-changed flag makes showPage record the new page in the
                      // application.
                      pageGallery.setSelectionChanged(true);
                      pageGallery.setSelection(finalPosition);
                      showPage(finalPosition);
                    }
                  }
                }.sendEmptyMessage(1);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });

      linksLayout.addView(v);
    }
  }

  /**
   * Replaces articleIds with the ids in list order; a null list leaves the earlier value, which
   * may be null.
   */
  private void storeArticleIds(LinkedList<ArticleData> articles) {
    if (articles != null) {
      List<String> list = new ArrayList<String>();
      for (ArticleData article : articles) {
        list.add(article.getArticleId());
      }
      articleIds = list;
    }
  }

  /**
   * Builds a page adapter for the current orientation, selects the restored page or the document's
   * initial page, wires gallery selection to showPage and starts thumbnail downloads when online.
   * It needs pagesMetadata and a document.
   */
  synchronized private void setupGallery() {
    Rect r = LorsaviaApplication.getScreenRect(this);
    // The screen size is read only while the fields are 0; later calls keep the first values.
    if (viewHeight == 0) {
      viewHeight = r.bottom - r.top;
    }
    if (viewWidth == 0) {
      viewWidth = r.right - r.left;
    }
    Log.d(LOG_TAG, "viewWidth " + viewWidth + " viewHeight " + viewHeight);

    pageGallery = (ImageGallery) findViewById(R.id.pages_gallery);
    // Portrait uses MobilePageAdapter and landscape PageAdapter. Both are held in the
    // MobilePageAdapter field, which the assignment shows PageAdapter extends.
    if (isPortrait()) {
      pageAdapter = new MobilePageAdapter(pagesMetadata, this, service, LorsaviaApplication.getImageCache(this), pageGallery, viewWidth, viewHeight);
    } else {
      pageAdapter = new PageAdapter(pagesMetadata, this, service, LorsaviaApplication.getImageCache(this), pageGallery, viewWidth, viewHeight);      
    }
    pageGallery.setAdapter(pageAdapter);
    
    int initialPage = ((LorsaviaApplication) getApplication()).getRestoredPage();
    // A restored page below 1 means none was restored, so the document's initial page is used.
    if (initialPage < 1) {
      // initialPage is 1-based
      if (document == null) {
        document = ((LorsaviaApplication) getApplication()).getDocument();
      }
      initialPage = document.getInitialPage();
    }

    if (seekBar != null) {
      // The seek bar runs from 0 to numPages-1, one step per page: page 1 is progress 0, and page
      // 24 of 24 is progress 23.
      seekBar.setMax(document.getNumPages() - 1);
      seekBar.setProgress(initialPage - 1);
    }
    AnalyticsTracker.trackIssueReplicaView(document.getShortTitle());

    // Gallery positions are not page numbers; the adapter maps between the two.
    currentPosition = pageAdapter.positionForPage(initialPage);
    pageGallery.setSelection(currentPosition);
    pageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!suppressSelection) {
          showPage(position);
        }
      }
      
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    if (!isOffline()) {
      startPageDownload();
    }
    showProgress(false);
  }

  /**
   * Gallery position of the spread on screen. The handlers below read the spread from the adapter
   * at this position.
   */
  int currentPosition;

  /**
   * The first and the last positions are never shown. Selecting them moves the gallery to 1 or
   * count-2, which selects again and re-enters here. Example: with count 12, position 11 is sent
   * to 10. Any exception is printed and dropped.
   */
  private void showPage(int selectedPosition) {
    try {
      if (selectedPosition == 0) {
        pageGallery.setSelection(1, true);
      } else {
        int count = pageGallery.getCount();
        if (selectedPosition > (count - 2)) {
          pageGallery.setSelection(count - 2, true);
        } else {
          // The page is recorded in the application only while the gallery's selection-changed
          // flag is set.
          if (pageGallery.isSelectionChanged()) {
            ((LorsaviaApplication) getApplication()).setCurrentPage(pageAdapter
                .pageForPosition(selectedPosition));
          }

          currentPosition = selectedPosition;
          List<PageMetadata> spread = pageAdapter.pagesAt(currentPosition);
          updateTextActives(spread);

          addPopupIcons(spread);

          hideMenus();
          notifyPageChanged(selectedPosition);

          AnalyticsTracker.trackIssuePageView();

          // first get links for this page in to the view
          PageMetadata page = spread.get(0);
          int pageNumber = page.getPageNumber();

          // Animations are cleared before the old link views are removed, so a flash still running
          // cannot touch views that are gone. One PageLinksOperation runs per page of the spread.
          // Each result comes back through onSuccess with id 7, and pendingPages tracks the
          // pages that have not answered yet.
          if (linksLayout != null) {
            linksLayout.clearAnimation();
            for (int i = 0, l = linksLayout.getChildCount(); i < l; i++) {
              View v = linksLayout.getChildAt(i);
              if (v instanceof LinkView) {
                v.clearAnimation();
              }
            }
            linksLayout.removeAllViews();
            // currentPage is set before the link requests go out, so flashLinks can later check
            // that their results still belong to this spread.
            currentPage = pageNumber;
            pendingPages = new LinkedList<Integer>();
            for (PageMetadata pageData : spread) {
              int pageNum = pageData.getPageNumber();
              pendingPages.add(pageNum);
              PageLinksOperation links = PageLinksOperation.createFromAdapter(
                  getBaseContext(), service, this, document, pageNum, pageAdapter);
              service.execute(links, this);
            }
          }
          // The seek bar shows the first page of the spread as page-1.
          if (seekBar != null && spread != null && spread.size() > 0) {
            seekBar.setProgress(pageNumber - 1);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates the thumbnail queue over all pages and starts its first item. The bar shows only when
   * that downloadNext returns false and fewer items than pages are done. Example: 30 pages with
   * progress 10 shows the bar at 10 of 30.
   */
  private void startPageDownload() {
    progressBar = (ProgressBar) findViewById(R.id.replica_progressbar);
    // Without a page list nothing is queued, and the later stages of the chain do not start from
    // here.
    if (pagesMetadata == null) {
      return;
    }
    List<PageMetadata> pages = pagesMetadata.getPages();
    int numPages = pages.size();
    mediaLoader = DownloadQueue.createForReplicas(service, this, pages, this, useSmallThumbs);
    if (!isOffline() && numPages > 0 && !mediaLoader.downloadNext(service)) {
      progressBar.setMax(numPages);
      if (mediaLoader.getProgress() < numPages) {
        setProgressVisibility(View.VISIBLE);
        progressBar.setProgress(mediaLoader.getProgress());
      }
    }
  }

  /**
   * Shows or hides both the bar and its label. Hiding also drops the cached bar, so onItemDone
   * stops updating it until a later show looks it up again.
   */
  private void setProgressVisibility(int visibility) {
    if (progressBar == null) {
      progressBar = (ProgressBar) findViewById(R.id.replica_progressbar);
    }
    if (progressBar != null) {
      progressBar.setVisibility(visibility);
    }
    if (visibility == View.GONE) {
      progressBar = null;
    }
    findViewById(R.id.replica_progressbar_text).setVisibility(visibility);
  }

  /**
   * Frees the gallery's drawing cache and clears the page list and document references before the
   * activity ends.
   */
  @Override
  protected void onDestroy() {
    ImageGallery gallery = (ImageGallery) findViewById(R.id.pages_gallery);
    if (gallery != null) {
      gallery.destroyDrawingCache();
    }
    pagesMetadata = null;
    document = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Cancels replica downloads and the service requests this activity made before it pauses. The
    // chain is only started again through setupGallery when onResume rebuilds the gallery.
    ReplicaDownloader.cancelAll();

    if (service != null) {
      service.cancelByRequester(this);
    }

    super.onPause();

    // replicaMenu is created together with topMenu in ensureMenus, so checking one covers both.
    // GONE here, while hideMenus uses INVISIBLE.
    if (topMenu != null) {
      topMenu.setVisibility(View.GONE);
      replicaMenu.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onSingleTap(MotionEvent me) {
    return false;
  }

  /**
   * Any loaded image, not only the current page's, hides the progress bar.
   */
  @Override
  public void onImageLoaded(String url, WSImageView view) {
    setProgressVisibility(View.GONE);
  }

  /**
   * Flashes the links only when the failed image is the view for the current selection. Any
   * exception is printed and dropped.
   */
  @Override
  public void onImageFailed(String url, WSImageView view) {
    try {
      WSImageView current = getCurrentPageView();
      if (current != null && current == view) {
        flashLinks();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /************************* MENU *****************************/

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Builds the overlay menus on first use and wires the seek bar. Dragging shows a thumbnail and
    // folio for the page under the thumb, and releasing selects that page's gallery position.
    ensureMenus();

    seekBar = (SeekBar) replicaMenu.findViewById(R.id.replica_seek_bar);
    if (seekBar != null) {
      if (document != null) {
        seekBar.setMax(document.getNumPages() - 1);
      }

      if (pageGallery != null) {
        int currentPosition = pageGallery.getSelectedItemPosition();
        // Position 0 is never a shown spread, so the bar is only synced for positions above it.
        if (currentPosition > 0) {
          seekBar.setProgress(pageAdapter.pageForPosition(currentPosition) - 1);
        }
      }
      final View previewView = replicaMenu.findViewById(R.id.replica_seek_preview);
      final WSImageView thumbView = (WSImageView) replicaMenu.findViewById(R.id.replica_seek_thumb);
      final TextView pageView = (TextView) replicaMenu.findViewById(R.id.replica_seek_page);

      thumbView.setMaxHeight(thumbView.getHeight());
      thumbView.setMaxWidth(thumbView.getWidth());
      thumbView.setScaleType(ScaleType.CENTER_INSIDE);
      thumbView.init(this, null);
      thumbView.setService(service);

      seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only moves made by the user update the preview; setProgress calls from code do not.
          if (fromUser) {
            updatePreview(previewView, thumbView, pageView, seekBar);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          if (pagesMetadata != null) {
            updatePreview(previewView, thumbView, pageView, seekBar);
          }
        }

        // Uses the progress as an index into the page list, so progress 0 is the first page. The
        // thumbnail and folio reload only when the path differs from the one shown, so dragging
        // within one page starts no new load. Any exception is printed and dropped.
        public void updatePreview(View previewView, WSImageView thumbView, TextView pageView,
            SeekBar seekBar) {
          if (pagesMetadata != null) {
            try {
              previewView.setVisibility(View.VISIBLE);
              int page = seekBar.getProgress();
              PageMetadata data = pagesMetadata.getPages().get(page);
              String path = data.getTnImage();
              if (useSmallThumbs) {
                path = UrlRewriter.replace(path, MOBILE_TN2_PATH, MOBILE_TN_PATH, 1);
              }

              String url = thumbView.getImageUrl();
              if (url == null || !url.equals(path)) {
                thumbView.reset();
                thumbView.setImageUrl(path);
                thumbView.loadImage(path);

                pageView.setText(data.getFolio());
                Log.d(LOG_TAG, "loading " + path);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // Example: releasing at progress 4 selects page 5's gallery position. The
          // selection-changed flag makes the showPage that follows record the page.
          if (pageGallery != null && pagesMetadata != null) {
            int progress = seekBar.getProgress();
            int pos = pageAdapter.positionForPage(progress + 1);

            pageGallery.setSelectionChanged(true);
            pageGallery.setSelection(pos, true);
          }
          previewView.setVisibility(View.INVISIBLE);
        }
      });

    }
    return true;
  }

  /**
   * Creates both overlay menus once, hidden, with the top menu across the top and the replica menu
   * pinned to the bottom, and adds them to replica_layout. Later calls do nothing.
   */
  private void ensureMenus() {
    if (topMenu == null) {
      topMenu = new TopMenuView(this);
      topMenu.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT));
      topMenu.setVisibility(View.GONE);
      replicaMenu = new ReplicaMenuView(this);
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT);
      lp.bottomMargin = 0;
      lp.gravity = Gravity.BOTTOM;
      replicaMenu.setLayoutParams(lp);
      replicaMenu.setVisibility(View.GONE);

      View bottomMenu = replicaMenu.findViewById(R.id.replica_bottom_menu);
      if (bottomMenu != null) {
        bottomMenu.setBackgroundColor(Color.BLACK);
      }
      FrameLayout container = (FrameLayout) findViewById(R.id.replica_layout);
      container.addView(topMenu);
      container.addView(replicaMenu);
    }
  }

  /**
   * One detector shared by every link view; it passes flings on to the gallery.
   */
  private GestureDetector gestureDetector = new GestureDetector(new GestureFlingListener());

  class GestureFlingListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      boolean handled = false;
      try {
        // ZoomTouchListener decides whether the fling counts. If it does, the gallery receives it
        // as if flung directly and the touch is reported handled; any exception reports it
        // unhandled.
        if (!ZoomTouchListener.shouldHandleFling(e1, e2, velocityX)) {
          return false;
        }
        pageGallery.onFling(e1, e2, velocityX, velocityY);
        handled = true;
      } catch (Exception e) {
        return false;
      }

      return handled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return super.onSingleTapUp(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      Log.d(LOG_TAG, "FLING scroll");
      return super.onScroll(e1, e2, distanceX, distanceY);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  

  /**
   * Invoked when the run time decides the options menu is closed.
   */
  @Override
  public void onOptionsMenuClosed(Menu menu) {
    Log.d(LOG_TAG, "onOptionsMenuClosed");
    hideMenus();
    super.onOptionsMenuClosed(menu);
  }

  /**
   * Uses INVISIBLE, which onPrepareOptionsMenu reads as hidden, so the next Menu press shows the
   * menus again.
   */
  public void hideMenus() {
    if (topMenu != null) {
      topMenu.setVisibility(View.INVISIBLE);
      replicaMenu.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    Log.d(LOG_TAG, "onPrepareOptionsMenu");

    // Returns false until ensureMenus has built the menus. After that, each call toggles both
    // overlays and still returns false: the options panel has no items to show, and a panel left
    // unprepared is prepared again, so each press of Menu toggles them.
    if (topMenu == null) {
      return false;
    }

    if (topMenu.getVisibility() == View.VISIBLE) {
      topMenu.setVisibility(View.INVISIBLE);
      replicaMenu.setVisibility(View.INVISIBLE);
    } else {
      topMenu.setVisibility(View.VISIBLE);
      replicaMenu.setVisibility(View.VISIBLE);
      // The menu buttons are set for the spread on screen each time the menus appear.
      if (pageAdapter != null) {
        updateMenuState(pageAdapter.pagesAt(currentPosition));
      }
    }
    super.onPrepareOptionsMenu(menu);
    return false;
  }

  /**
   * Online, clears the application's search flag and starts the normal search; offline, shows a
   * message and returns false.
   */
  @Override
  public boolean onSearchRequested() {
    Log.d(LOG_TAG, "onSearchRequested");

    if (!isOffline()) {
      LorsaviaApplication app = (LorsaviaApplication) getApplicationContext();
      if (app != null) {
        app.setSearchEnabled(false);
      }
      return super.onSearchRequested();
    } else {
      showSearchOfflineMessage();
    }
    return false;
  }

  /***************************** Text Actives *******************************/

  public void setTextActivesVisibility(int visibility) {
    // Visibility only changes while the button reports itself available.
    if (textActivesButton != null && textActivesButton.isAvailable()) {
      textActivesButton.setVisibility(visibility);
    }
  }

  /**
   * Active when some page in the spread has an article id array and the article id list is stored;
   * a null spread turns it off. Example: pages with no ids and with ids make it active once the
   * list is stored, and inactive before.
   */
  private void updateTextActives(List<PageMetadata> spread) {
    if (spread != null) {
      boolean hasArticleId = false;
      for (PageMetadata page : spread) {

        if (!hasArticleId && page.getArticleIds() != null) {
          hasArticleId = articleIds != null;
        }
        if (hasArticleId) {
          break;
        }
      }
      textActivesButton.setActive(hasArticleId, false);
    } else {
      textActivesButton.setActive(false, false);
    }
  }

  @Override
  public void onArticlesRequested() {
    showPages(pageAdapter.pagesAt(currentPosition));
  }

  @Override
  public void onArticleClicked() {

    String articleId = null;

    for (PageMetadata page : pageAdapter.pagesAt(currentPosition)) {
      String[] articleIds = page.getArticleIds();
      if (articleIds != null && articleIds.length > 0) {
        articleId = articleIds[0];
        break;
      }
    }

    if (articleId != null) {
      openArticle(articleId, false, articleIds.toArray(new String[articleIds.size()]), null);
    }
  }

  private void updateMenuState(List<PageMetadata> spread) {
    // Acts only while the replica menu is visible. Text is enabled when some page has an article
    // id array, whether or not the list is stored; links when some page reports links. Share is
    // always enabled, and the loop stops once both are found.
    if (replicaMenu != null && replicaMenu.getVisibility() == View.VISIBLE) {

      boolean hasArticleId = false;
      boolean hasLinkText = false;
      if (spread != null) {
        for (PageMetadata page : spread) {

          if (!hasArticleId && page.getArticleIds() != null) {
            hasArticleId = true;
          }

          if (!hasLinkText && page.getHasLinks()) {
            hasLinkText = true;
          }

          if (hasArticleId && hasLinkText) {
            break;
          }
        }
      }

      replicaMenu.setTextButtonEnabled(hasArticleId);
      replicaMenu.setLinksButtonEnabled(hasLinkText);
      replicaMenu.setShareButtonEnabled(true);
    }
  }

  /**
   * Replaces the popup icons with one per media or popup item on each page of the spread, using
   * the portrait or landscape lists. Offline, the layer is emptied and left empty. An item whose
   * helper gives no view is skipped.
   */
  private void addPopupIcons(List<PageMetadata> spread) {
    if (mediaLayout == null) {
      Log.d(LOG_TAG, "Layout is null");
      return;
    }

    mediaLayout.removeAllViews();

    if (isOffline()) {
      Log.d(LOG_TAG, "Media unavailable when offline.");
      return;
    }

    if (spread != null) {

      for (PageMetadata page : spread) {

        List<MediaData> popups = new ArrayList<MediaData>();
        List<MediaData> allMedia = null;
        List<MediaData> p = null;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
          allMedia = page.getMedia();
          p = page.getPopups();
        } else {
          allMedia = page.getLandscapeMedia();
          p = page.getLandscapePopups();
        }
        if (allMedia != null) {
          popups.addAll(allMedia);
        }
        if (p != null) {
          popups.addAll(p);
        }

        if (popups.size() > 0) {
          for (MediaData data : popups) {
            final PopupHelper popupHelper = new PopupHelper(this, data);

            View image = popupHelper.getView();
            if (image == null) {
              Log.i(LOG_TAG, "No icon for popup " + data.getPopupType());
              continue;
            }
            int width = popupHelper.getWidth();
            int height = popupHelper.getHeight();
            int maxRight = viewWidth - width;
            int maxBottom = viewHeight - height;

            // Centers the icon on the item's point: x=200 with width 40 gives 180.
            int offsetX = Math.round(data.getX() - width / 2);
            int offsetY = Math.round(data.getY() - height / 2);

            // Moves the icon to the named corner of the item's w by h box, matched without regard
            // to case; any other value keeps it centered. Example: bottomright with w=100 and h=60
            // moves 180,100 to 280,160.
            String closeButtonPosition = data.getCloseButtonPosition();
            if (closeButtonPosition != null) {
              if (closeButtonPosition.equalsIgnoreCase("topright")) {
                offsetX += data.getW();
              } else if (closeButtonPosition.equalsIgnoreCase("bottomright")) {
                offsetX += data.getW();
                offsetY += data.getH();
              } else if (closeButtonPosition.equalsIgnoreCase("bottomleft")) {
                offsetY += data.getH();
              }
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Keeps the icon on screen: with viewWidth 480 and width 40, a left offset of 470
            // becomes 440 and -5 becomes 0.
            lp.leftMargin = Math.max(0, Math.min(offsetX, maxRight));
            lp.topMargin = Math.max(0, Math.min(offsetY, maxBottom));
            image.setLayoutParams(lp);
            image.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                popupHelper.show();
              }
            });
            mediaLayout.addView(image);
          }
        }
      }
    }
  }

  @Override
  public void onTextClicked() {
    if (pageAdapter != null) {
      String articleId = null;

      for (PageMetadata page : pageAdapter.pagesAt(currentPosition)) {
        String[] articleIds = page.getArticleIds();
        if (articleIds != null && articleIds.length > 0) {
          articleId = articleIds[0];
          break;
        }
      }

      // Before the article id list is stored, the article opens with no filters to move through.
      if (articleId != null) {
        openArticle(articleId, false,
            articleIds != null ? articleIds.toArray(new String[articleIds.size()]) : null, null);
      }

    } else if (isOffline()) {
      showOfflineMessage();
    }
  }

  @Override
  public void onLinksClicked() {
    // Without an adapter, only the offline message can show.
    if (pageAdapter != null) {
      showPages(pageAdapter.pagesAt(currentPosition));
    } else if (isOffline()) {
      showOfflineMessage();
    }
  }

  @Override
  public void onShareClicked() {
    // Shares the share URL of the first page in the spread.
    if (pageAdapter != null) {
      shareDocument(pageAdapter.pagesAt(currentPosition).get(0).getShareUrl(), document,
          "replica");
    }
  }

  /**
   * Panning off the page hides the popup icons and the text button and fits the links to the
   * zoomed image.
   */
  @Override
  public void onPanLeftEnd() {
    mediaLayout.removeAllViews();
    setTextActivesVisibility(View.INVISIBLE);
    positionLinks(true);
  }

  /**
   * Panning back restores the icons and the text button and puts the links back at unscaled page
   * coordinates.
   */
  @Override
  public void onPanRightEnd() {
    addPopupIcons(pageAdapter.pagesAt(currentPosition));
    setTextActivesVisibility(View.VISIBLE);
    positionLinks(false);
  }

  /**
   * After a zoom the links are fitted to the page image's current matrix.
   */
  @Override
  public void onZoomInEnd() {
    positionLinks(true);
  }

  @Override
  public void onZoomOutEnd() {
    positionLinks(true);
  }

  /**
   * Requests the article list for the document when a service exists and the device is online; the
   * result reaches onSuccess.
   */
  synchronized private void startDocumentTask() {
    if (service != null && isOnline() && document != null) {
      ArticleOperation downloadAction = ArticleOperation.create(this, service, this, document);
      service.execute(downloadAction, this);
    }
  }

  /**
   * Starts the article stage: relabels the progress text, builds a queue over all stored ids and
   * requests its first item. The bar shows only when that downloadNext returns false and fewer
   * items than ids are done.
   */
  private void downloadArticles() {
    boolean downloading = false;
    ProgressBar bar = (ProgressBar) findViewById(R.id.replica_progressbar);
    TextView t = (TextView) findViewById(R.id.replica_progressbar_text);
    t.setText(R.string.downloading_articles);

    articleLoader = DownloadQueue.createForArticles(getBaseContext(), articleIds, document, this);
    int size = articleIds.size();
    if (!isOffline() && size > 0 && !articleLoader.downloadNext(service)) {
      bar.setMax(size);
      // Example: 20 ids with 5 pending and progress 3 sets 18, which the next step overwrites with
      // 3 when the stage is still running.
      bar
          .setProgress(size - articleLoader.getPendingCount() + articleLoader.getProgress());
      if (articleLoader.getProgress() < size) {
        downloading = true;
        setProgressVisibility(View.VISIBLE);
        bar.setProgress(articleLoader.getProgress());
      }
    }
    // When no article download starts, the chain continues straight to links, unless the queue,
    // found already stored, has continued it.
    if (!downloading && articleLoader != null) {
      articleLoader = null;
      downloadLinks();
    }
  }

  /**
   * Last stage: queues link downloads over all pages, with the bar sized by the document's page
   * count. When none starts, the loader is cleared and progress hidden, which ends the chain.
   */
  private void downloadLinks() {
    if (pagesMetadata == null) {
      return;
    }

    boolean downloading = false;
    ProgressBar bar = (ProgressBar) findViewById(R.id.replica_progressbar);
    TextView t = (TextView) findViewById(R.id.replica_progressbar_text);
    t.setText(R.string.downloading_links);

    List<PageMetadata> pages = pagesMetadata.getPages();
    linkLoader = DownloadQueue.createForLinks(service, getBaseContext(), pages, this, pageAdapter, document);
    int numPages = document.getNumPages();
    if (!isOffline() && numPages > 0 && !linkLoader.downloadNext(service)) {
      bar.setMax(numPages);
      // Example: 40 pages with 10 pending and progress 2 sets 32, which is then overwritten with 2
      // while downloading.
      bar.setProgress(numPages - linkLoader.getPendingCount() + linkLoader.getProgress());
      if (linkLoader.getProgress() < numPages) {
        downloading = true;
        setProgressVisibility(View.VISIBLE);
        bar.setProgress(linkLoader.getProgress());
      }
    }
    if (!downloading) {
      linkLoader = null;
      setProgressVisibility(View.GONE);
    }
  }

  private void notifyPageChanged(int page) {
    if (pageAdapter != null) {
      pageAdapter.onPageChanged(page);
    }
  }

  public void closeActivity() {
    finish();
  }

  @Override
  protected void onBack() {
    // stub implementation
  }

  /**
   * After each finished item, updates the bar from the active loader and asks that same loader for
   * its next item. With no loader left, progress is hidden.
   */
  @Override
  public void onItemDone() {
    if (progressBar != null) {
      if (mediaLoader != null) {
        progressBar.setProgress(mediaLoader.getProgress());
      } else if (articleLoader != null) {
        progressBar.setProgress(articleLoader.getProgress());
      } else if (linkLoader != null) {
        progressBar.setProgress(linkLoader.getProgress());
      }
    }
    if (mediaLoader != null) {
      mediaLoader.downloadNext(service);
    } else if (articleLoader != null) {
      articleLoader.downloadNext(service);
    } else if (linkLoader != null) {
      linkLoader.downloadNext(service);
    } else
      setProgressVisibility(View.GONE);
  }

  /**
   * Loading priority: 1. thumbnails 2. articles 3. links
   */
  @Override
  public void onQueueEmpty() {
    // Loading runs as a chain: thumbnails first, then articles, then links. Each loader is nulled
    // before the next one starts, so onItemDone and onQueueEmpty always act on the first loader
    // that is still non-null.
    if (mediaLoader != null) {
      // With no article list yet, it is requested and its arrival in onSuccess starts the next
      // stage; otherwise the stored articles start downloading.
      mediaLoader = null;
      if (articleIds == null)
        startDocumentTask();
      else
        downloadArticles();
    } else if (articleLoader != null) {
      articleLoader = null;
      downloadLinks();
    } else if (linkLoader != null) {
      linkLoader = null;
      setProgressVisibility(View.GONE);
    }
  }

  @Override
  public void onItemFailed() {
    // A failed item only hides progress; nothing is advanced from here.
    setProgressVisibility(View.GONE);
  }

  /**
   * Fades each link view from half to no opacity over 1.5 seconds on a yellow background that
   * turns transparent at the end. It runs only when no link jump is running and currentPage
   * matches the page the adapter gives for currentPosition.
   */
  public void flashLinks() {
    if (linksLayout != null && !suppressSelection && //
        currentPage == pageAdapter.pageForPosition(currentPosition)) {
      for (int i = 0, l = linksLayout.getChildCount(); i < l; i++) {
        final View v = linksLayout.getChildAt(i);
        if (v instanceof LinkView) {
          AlphaAnimation a = new AlphaAnimation(0.5f, 0);
          a.setDuration(1500);
          a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
              v.setBackgroundColor(Color.argb(128, 255, 255, 0));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              v.setBackgroundColor(Color.TRANSPARENT);
            }
          });
          v.startAnimation(a);
        }
      }
    }
  }

  /**
   * With includeCurrent false, links return to raw page coordinates at scale 1 with no offset.
   * With it true, each link goes through the page image's matrix: its scale divided by the view's
   * base scale, times view size over image size, plus its translation.
   */
  private void positionLinks(boolean includeCurrent) {
    if (linksLayout != null) {
      int offsetX = 0;
      int offsetY = 0;
      float scaleX = 1;
      float scaleY = 1;
      float adjW = 0;
      float adjH = 0;

      WSImageView pageView = getCurrentPageView();

      if (includeCurrent) {
        // Without a page view or matrix the links keep their earlier placement.
        if (pageView == null)
          return;
        Matrix currentMatrix = pageView.getImageMatrix();

        if (currentMatrix == null)
          return;

        int imageWidth = pageView.imageWidth;
        int imageHeight = pageView.imageHeight;
        int viewWidth = pageView.viewWidth;
        int viewHeight = pageView.viewHeight;

        float[] matrixValues = new float[9];
        currentMatrix.getValues(matrixValues);
        float baseScaleX = pageView.baseScaleX;
        float baseScaleY = pageView.baseScaleY;
        float scale2SvgX = matrixValues[Matrix.MSCALE_X] / baseScaleX;
        float scale2SvgY = matrixValues[Matrix.MSCALE_Y] / baseScaleY;
        float transX2Svg = matrixValues[Matrix.MTRANS_X];
        float transY2Svg = matrixValues[Matrix.MTRANS_Y];

        offsetX = (int) transX2Svg;
        offsetY = (int) transY2Svg;
        // Example: matrix scale 2.0, base scale 1.0, view width 480 and image width 960 give
        // scaleX 1.0, so a link at x=100 with translation -50 lands at 50.
        scaleX = scale2SvgX * viewWidth / imageWidth;
        scaleY = scale2SvgY * viewHeight / imageHeight;
      }

      boolean doublePage = pageAdapter.pagesAt(currentPosition).size() > 1;

      for (int i = 0, l = linksLayout.getChildCount(); i < l; i++) {
        View child = linksLayout.getChildAt(i);
        if (child instanceof LinkView) {
          LinkView v = (LinkView) child;
          LinkData data = v.getLink();

          // The adjW/adjH offsets apply only to single pages under the image matrix. A double-page
          // spread, or the unzoomed page, keeps them at 0.
          if (!doublePage && includeCurrent) {
            adjW = data.getAdjW();
            adjH = data.getAdjH();
          }

          FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
              LayoutParams.WRAP_CONTENT);

          lp.gravity = Gravity.TOP | Gravity.LEFT;
          lp.leftMargin = (int) ((data.getX() - adjW) * scaleX + offsetX);
          lp.topMargin = (int) ((data.getY() - adjH) * scaleY + offsetY);
          lp.width = (int) ((data.getX2() - data.getX()) * scaleX);
          lp.height = (int) ((data.getY2() - data.getY()) * scaleY);
          v.setLayoutParams(lp);

        }
      }
    }
  }

  /**
   * The selected gallery item is either the page image itself or a group whose first child is it.
   * Anything else, or an exception such as a failed cast, gives null.
   */
  private WSImageView getCurrentPageView() {
    WSImageView current = null;
    try {
      View view = pageGallery.getSelectedView();
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) pageGallery.getSelectedView();
        if (group.getChildCount() > 0) {
          current = (WSImageView) group.getChildAt(0);
        }
      }
      if (view instanceof WSImageView) {
        current = (WSImageView) view;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return current;
  }

}
