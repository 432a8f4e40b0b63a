/*
 * A list row that can be swiped sideways and tapped. A GestureDetector feeds onScroll, which moves
 * the content frame by mirrored margins clamped to the scroll_inset dimension and grows the image
 * holder as the offset grows. When the finger lifts or the gesture is cancelled, finalizeScroll
 * either springs the frame back or, if the offset reached the inset, reports the row to the
 * listener. A swipe to the left reports the row as selected, a swipe to the right as deleted. A
 * tap toggles a detail state that shows the summary and fades the background image. setArticle
 * must run before any touch, because it looks up the child views and sets article.
 */
package de.bralefen.svibe;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.bralefen.svibe.model.Article;

public class ArticleListItem extends FrameLayout implements GestureDetector.OnGestureListener {

    /**
     * Horizontal offset in pixels, positive to the right and clamped in onScroll. setArticle and
     * the spring-back reset it to 0.
     */
    private float currentScrollOffset = 0;
    private GestureDetector mGestureDetector;
    /**
     * The only constructor takes XML attributes, so this view comes from layout inflation. Child
     * views are looked up later, in setArticle, not here.
     */
    public ArticleListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("as", "loaded");



        mGestureDetector = new GestureDetector(context, this);
    }

    public Article article;

    TextView titleView;
    ImageView backgroundImageView;
    View imageHolder;
    TextView summaryView;
    TextView subtitleView;
    ImageView readIcon;


    /**
     * Set by the adapter each time it binds this row.
     */
    ArticleInteractionListener listener;
    ViewGroup contentLayout;

    /**
     * Binds an article and resets any state left on a reused row: the offset and margins go to 0
     * and an open detail is collapsed. The first call does one-time setup, detected by summaryView
     * being null. It loads two typefaces from assets, caches the child views and detaches
     * summaryView from its parent, so the summary appears only in detail mode.
     */
    public void setArticle(Article article) {
        currentScrollOffset = 0;
        if(summaryView == null) {
            Typeface titleTypeFace = Typeface.createFromAsset(getContext().getAssets(), "os_cb.ttf");
            Typeface summaryTypeface = Typeface.createFromAsset(getContext().getAssets(), "os_cl.ttf");
            titleView = (TextView) findViewById(R.id.title_text_field);
            titleView.setTypeface(titleTypeFace);
            summaryView = (TextView) findViewById(R.id.summary_text_field);
            summaryView.setTypeface(summaryTypeface);
            contentLayout = (ViewGroup) findViewById(R.id.content_frame);
            imageHolder = findViewById(R.id.imageHolder);
            ViewGroup layout = (ViewGroup) summaryView.getParent();
            layout.removeView(summaryView);
            summaryView.setVisibility(VISIBLE);

            subtitleView = (TextView) findViewById(R.id.subtitle_text_field);
            subtitleView.setTypeface(titleTypeFace);

            readIcon = (ImageView) findViewById(R.id.read_image);
            backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
        }

        if(detailVisible) {
            toggleDetail();
        }

        // The image is loaded asynchronously into the background view by the shared ImageLoader.
        ImageLoader.getInstance().displayImage(article.getImageURL(), backgroundImageView);

        titleView.setText(article.getTitle());
        summaryView.setText(article.getSummary());
        subtitleView.setText(article.getSubtitle());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        this.article = article;

        // A deleted article shows a background at 0.3 alpha and a visible read icon. onScroll also
        // blocks rightward swipes on such rows.
        if(this.article.isDeleted()) {
            backgroundImageView.setAlpha(0.3f);
            readIcon.setAlpha(1f);
        }else {
            backgroundImageView.setAlpha(1f);
            readIcon.setAlpha(0f);
        }
    }

    boolean detailVisible = false;


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.e("TAP", "TAP");
        toggleDetail();
        return false;
    }


    /**
     * Expanding adds summaryView to the title's parent and fades the background from opaque to
     * invisible. Collapsing removes the summary and fades the background from 0.3 to opaque.
     * setFillAfter keeps the final alpha after each animation. Expanding assumes summaryView is
     * not attached, which setArticle and the collapse branch make sure of.
     */
    private void toggleDetail() {

            ViewGroup layout = (ViewGroup) titleView.getParent();
            if (detailVisible) {
                detailVisible = false;
                AlphaAnimation animation1 = new AlphaAnimation(0.3f, 1.0f);
                animation1.setDuration(300);
                animation1.setFillAfter(true);
                backgroundImageView.startAnimation(animation1);
                layout.removeView(summaryView);
            } else {
                detailVisible = true;
                summaryView.setVisibility(VISIBLE);
                AlphaAnimation animation1 = new AlphaAnimation(1f, 0f);
                animation1.setDuration(300);
                animation1.setFillAfter(true);
                backgroundImageView.startAnimation(animation1);
                layout.addView(summaryView);
            }
            requestLayout();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("d", "Touch Received");

        // Lifting the finger or cancelling the gesture settles the swipe before the event goes to
        // the detector.
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
            finalizeScroll();
        }
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Example with an inset of 80: a margin of -30 springs back over 200 ms, with the left margin
     * scaled by (1 - t), the right margin mirrored and the image holder shrinking to 0. A margin
     * of exactly -80 calls onArticleSelected, and +80 calls onArticleDeleted. Because onScroll
     * clamps to the inset and these comparisons are strict, only a fully swiped row triggers an
     * action.
     */
    private void finalizeScroll() {
        Log.i("Wopw", "Finalizing");
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();

        int inset = (int)getContext().getResources().getDimension(R.dimen.scroll_inset);
        final int currentMargin = params.leftMargin;
        Log.d("i", inset + ",,"+ currentMargin);
        if(currentMargin < inset && currentMargin > inset * -1) {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();
                    params.leftMargin = (int)(currentMargin * (1f - interpolatedTime));
                    params.rightMargin = params.leftMargin * -1;
                    contentLayout.setLayoutParams(params);
                    imageHolder.setScaleX(1- interpolatedTime);
                    imageHolder.setScaleY(1- interpolatedTime);

                }
            };
            a.setDuration(200);
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end the margins are set to exactly 0, which removes any rounding left
                    // from the last animation frame.
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    contentLayout.setLayoutParams(params);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            contentLayout.startAnimation(a);

            currentScrollOffset = 0;
        }else {
            if(currentMargin < 0) {
                listener.onArticleSelected(article, this);
            }else {
                listener.onArticleDeleted(article, this);
            }
        }

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.e("TAP", "SCROLL" + currentScrollOffset);
        currentScrollOffset -= distanceX;
        // Copies the frame's current params. The margins on the copy are replaced below.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(contentLayout.getLayoutParams());
        float inset = getContext().getResources().getDimension(R.dimen.scroll_inset);
        float currentOffset = currentScrollOffset;
        if(article.isDeleted()) {
            currentOffset = Math.min(0, currentOffset);
        }else {
            currentOffset = Math.min(inset, currentOffset);
        }
        currentOffset = Math.max(currentOffset, -1f * inset);
        Log.e("TAP", "SCROLL" + (int) (-1f * currentOffset) + " Left: "+ p.leftMargin + ", Right:"+p.rightMargin);
        p.setMargins((int) currentOffset, 0, (int) (-1f * currentOffset), 0);
        float scaleFactor = Math.abs(currentOffset) /  inset;
        imageHolder.setScaleX(scaleFactor);
        imageHolder.setScaleY(scaleFactor);

        // Storing the clamped value means dragging back moves the frame at once, with no overshoot
        // to unwind first.
        currentScrollOffset = currentOffset;



        contentLayout.setLayoutParams(p);
        contentLayout.requestLayout();
        contentLayout.invalidate();


        return true;

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Implemented by ArticleListFragment, which handles the two actions that finalizeScroll
     * reports.
     */
    interface ArticleInteractionListener {
        void onArticleSelected(Article a, View v);
        void onArticleMoved(Article a);
        void onArticleDeleted(Article a, View v);
    }
}
