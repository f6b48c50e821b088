/*
 * A layout for one issue: the issue_view layout is inflated into it and its cover image is loaded
 * through a service, with the text, list and button views exposed through accessors for outside
 * code to fill. Only the constructor taking details and setDetails build the contents through
 * populateViews; the other constructors leave the view empty. The cover image fetch picks the
 * large image in portrait and, in landscape, sizes the image area from the screen and picks the
 * large image only for a wide area.
 */
package com.lorsavia.android.EasyEats.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.service.ImageListener;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.webreader.view.data.DocumentDetails;

public class IssueView extends LinearLayout implements ImageListener {
    
    private static final String TAG = "IssueView";
    
    private WSImageView coverImage = null;
    
    private TextView issueText;
    
    private TextView featuredText;
    
    private Button previewButton;

    private Button subscribeButton;

    private ListView featuredArticleList;
    
    private ImageButton arrowButton;
    
    /**
     * Passed to the cover image as its scale-to-fit setting on each populateViews.
     */
    private boolean scaleToFit = true;
    
    private DocumentDetails details;
    
    private LorsaviaService service;
    
    /**
     * Holds the value given to setOrientation and returned by getOrientation.
     */
    private int orientation;

    public IssueView(Context context) {
        super(context);
    }
    
    public IssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public IssueView(Context context, DocumentDetails details, LorsaviaService service,
            boolean scale) {
        super(context);
        
        // Fields are set before populateViews, which reads all three.
        this.details = details;
        this.service = service;
        this.scaleToFit = scale;
        populateViews();
    }
    
    @Override
    public int getOrientation() {
        Log.d(TAG, "getOrientation: " + orientation);
        return orientation;
    }
    
    @Override
    public void setOrientation(int orient) {
        // Only the local field is changed; LinearLayout's own setOrientation is not called, so the
        // direction in which the superclass lays out children is not changed here.
        Log.d(TAG, "setOrientation: " + orient);
        this.orientation = orient;
    }
    
    private void populateViews() {
        // Null details leave the view untouched, including any views already found.
        if (details != null) {
            Context context = getContext();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // issue_view is inflated into this layout once; a view already populated is updated.
            View ll = getChildCount() == 0 ? inflater.inflate(R.layout.issue_view, this) : this;
            coverImage = (WSImageView) ll.findViewById(R.id.issue_view_image);
            // findViewById returns null for an id the layout lacks; of these, only arrowButton is
            // checked before use below.
            issueText = (TextView) findViewById(R.id.issue_view_text);
            featuredText = (TextView) findViewById(R.id.featured_in_issue);
            featuredArticleList = (ListView) findViewById(R.id.featured_article_list);
            previewButton = (Button) findViewById(R.id.preview_button);
            subscribeButton = (Button) findViewById(R.id.subscribe_button);
            arrowButton = (ImageButton) findViewById(R.id.arrow_button);
            
            coverImage.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            // The service must be set before populateViews runs, since it is attached to the cover
            // image here; setService alone does not reach the cover image until the next
            // setDetails.
            coverImage.attachService(service);
            coverImage.setImageListener(this);
            coverImage.setScaleToFit(scaleToFit);
            
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                coverImage.fetchImage(context, details.getLgImage());
            } else {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The image area is 30% of the screen width by half its height: a 1920 by 1080
                // screen gives 576 by 540, at most 640 wide, so the smaller image is fetched; a
                // 2560-pixel-wide screen gives 768 and the large image.
                int width = (int) (dm.widthPixels * 0.3);
                int height = (int) (dm.heightPixels * 0.5);
                
                coverImage.setImageLayoutParams(new FrameLayout.LayoutParams(width, height));
                
                String imgUrl = width > 640 ? details.getLgImage()
                        : details.getImage();
                coverImage.fetchImage(context, imgUrl);
            }
            
            if (arrowButton != null) {
                arrowButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow));
            }
        }
    }
    
    public void reset() {
    }
    
    /**
     * @return Returns the coverImage.
     */
    public WSImageView getCoverImage() {
        return coverImage;
    }
    
    /**
     * @param details The Issue details to set.
     */
    public void setDetails(DocumentDetails details) {
        // Re-runs populateViews, which reuses the already inflated layout and fetches the cover
        // image for the new details.
        this.details = details;
        populateViews();
    }
    
    /**
     * @return Returns the issue details.
     */
    public DocumentDetails getDetails() {
        return details;
    }
    
    /**
     * @param s The service to set.
     */
    public void setService(LorsaviaService s) {
        this.service = s;
    }
    
    /**
     * @return Returns the service.
     */
    public LorsaviaService getService() {
        return service;
    }
    
    @Override
    public void onImageFailed(String url, WSImageView view) {
        Log.e(TAG, "failed to load image: " + url);
    }
    
    @Override
    public void onImageLoaded(String url, WSImageView view) {
    }
    
    public TextView getIssueText() {
        return issueText;
    }
    
    public TextView getFeaturedText() {
        return featuredText;
    }
    
    public ListView getFeaturedArticleList() {
        return featuredArticleList;
    }
    
    public ImageButton getArrowButton() {
        return arrowButton;
    }
    
    public Button getPreviewButton() {
        return previewButton;
    }

    public Button getSubscribeButton() {
        return subscribeButton;
    }

    /**
     * These setters only replace the stored references; the next populateViews looks the views up
     * again and overwrites them.
     */
    public void setIssueText(TextView issueText) {
        this.issueText = issueText;
    }
    
    public void setFeaturedText(TextView featuredText) {
        this.featuredText = featuredText;
    }
    
    public void setPreviewButton(Button previewButton) {
        this.previewButton = previewButton;
    }

    public void setSubscribeButton(Button subscribeButton) {
        this.subscribeButton = subscribeButton;
    }
    
    public void setCoverImage(WSImageView coverImage) {
        this.coverImage = coverImage;
    }
    
    public void setFeaturedArticleList(ListView featuredArticleList) {
        this.featuredArticleList = featuredArticleList;
    }
}
