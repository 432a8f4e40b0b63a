/*
 * Shows one article in a WebView on a swipe pager page, fetching its content first when it is
 * missing. It also turns how long the reader stays on the page into an up or down vote. setArticle
 * and onResume either start FillArticleTask, which reports back through articleFilled, or render
 * the markup that ArticleMarkupBuilder builds. The pager's setIsPrimaryFragment calls drive the
 * vote: becoming primary starts a 3-second timer that sends an up vote if the page loaded without
 * error, and leaving before the vote is sent sends a down vote. Each vote is saved to the article
 * in the database, and becoming primary also marks the article deleted there.
 */
package de.bralefen.svibe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.bralefen.svibe.model.Article;
import de.bralefen.svibe.model.ArticleMarkupBuilder;
import de.bralefen.svibe.model.DatabaseManager;
import de.bralefen.svibe.model.FillArticleTask;
import de.bralefen.svibe.model.RateUpDownTask;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

public class ArticleFragment extends Fragment implements FillArticleTask.FillArticleTaskCompletion, GestureDetector.OnGestureListener, ForwardSwipePager.SwipeStates {
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View rootView = inflater.inflate(
                R.layout.fragment_article, container, false);
        // Without this, onCreateOptionsMenu is never called and the share item does not appear.
        setHasOptionsMenu(true);
        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView that the URL was handled here and must not be
                // loaded in place.
                boolean handled = true;


                if ((url != null && url.startsWith("http://") || url.startsWith("https://")) && !url.contains("tryAgain")) {
                    String urlString=url.replace("m.newspaper", "www.newspaper");
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
                }else if (url.contains("tryAgain") ) {
                        // Any URL containing "tryAgain" fetches the article again instead of
                        // navigating.
                        loadArticle();

                }else {
                    handled = false;
                }
                return handled;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The error page also fires onPageFinished, so the error flag keeps it from
                // counting as a loaded article, which the vote timer requires.
                if (!error) {
                    articleLoaded = true;

                }
            }
        });


        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(
            final Menu menu,
            final MenuInflater inflater
    ) {
        inflater.inflate(R.menu.article_menu, menu);
    }

    private ProgressBar mProgressBar;
    private WebView mWebView;
    private GestureDetector gestureDetector = new GestureDetector(this);
    /**
     * Applies to this fragment's current article and is reset by setArticle; article.hasVoted is
     * the copy saved with the article.
     */
    boolean hasVoted = false;

    /**
     * Resetting articleLoaded forces showArticle to render the new article. If the view does not
     * exist yet, nothing is loaded here and onResume does it later.
     */
    public void setArticle(Article article) {
        this.hasVoted = false;
        Log.e("S", "Article Set.");
        this.article = article;
        this.articleLoaded = false;
        if (mWebView != null) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            Log.e("a", "Loading article");
            if (this.article.getContent() == null) {
                loadArticle();
            }else {
                this.showArticle();
            }
        }
    }

    private void loadArticle() {
        // The WebView stays hidden behind the progress bar until articleFilled shows either the
        // article or the error page.
        mWebView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        FillArticleTask task = new FillArticleTask();
        task.context = getActivity();
        task.completion = this;
        task.execute(article);
    }

    public Article getArticle() {
        return article;
    }

    private Article article;

    @Override
    public void onResume() {
        Log.e("S", "Resume");
        super.onResume();
        // Content that is still null means the article has not been fetched yet, so it is fetched
        // before being shown.
        if (article != null) {
            if (article.getContent() == null) {
                loadArticle();
            } else {
                showArticle();
            }
        }
    }

    /**
     * A Timer runs its task on its own background thread, not on the UI thread.
     */
    private Timer voteTimer = null;

    private void showArticle() {
        if(getActivity() !=  null) {
            // Skipped once a page has finished loading, so resuming the fragment does not reload
            // an article that is already shown.
            if (!articleLoaded) {
                error = false;
                Log.e("S", "SHowing article");

                mWebView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                // The base URL lets relative links in the markup resolve against the mobile host,
                // and those links then pass through shouldOverrideUrlLoading.
                mWebView.loadDataWithBaseURL("http://m.newspaper.example/",

                        ArticleMarkupBuilder.markupForArticle(this.article, getActivity()), "text/html", "UTF-8", null);
            }

        }

    }

     /**
      * Set by showError and cleared when article markup is loaded. While it is set, articleLoaded
      * stays false and no up vote is sent.
      */
     boolean error = false;

    @Override
    public void articleFilled(boolean success) {
        Log.e("S", "Callback called.` article");
        if (success) {
            showArticle();
        } else {
            this.showError();
        }
    }

    private boolean articleLoaded = false;

    private void showError() {
        error = true;

        mWebView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mWebView.loadDataWithBaseURL("http://m.newspaper.example/",

                ArticleMarkupBuilder.errorMarkup(getActivity()), "text/html", "UTF-8", null);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        Log.i("d,","scroll");
           return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_action) {
            if(article != null && article.getUuid()!=null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("http://www.newspaper.example/inhalt..%s.html", this.article.getUuid()));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Artikel teilen"));
            }
        }

        // Returns true for every menu item, not only the share action.
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {

        if (velocityX > velocityY) {
            if (motionEvent.getX() > motionEvent2.getX()) {

            }
        }
        return false;
    }

    /**
     * Schedules a single run after 3000 ms. Articles already marked deleted get no timer, so a
     * page that was shown before is not up-voted again.
     */
    private void startVoteTimer() {

        int delay = 3000; // delay for 3 sec.

        if (!article.isDeleted()) {
            voteTimer = new Timer();
            voteTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The conditions are checked again when the timer fires, because the page may
                    // have lost focus, been detached, or failed to load in the meantime.
                    if (!hasVoted && getActivity() != null && articleLoaded && !error) {
                        RateUpDownTask task = new RateUpDownTask();
                        task.context = getActivity();
                        task.up = true;
                        // Both flags are set before the task runs, so the down-vote branch in
                        // setIsPrimaryFragment does not also fire for this article.
                        hasVoted = true;
                        article.hasVoted = true;
                        try {
                            new DatabaseManager(task.context).getDao().update(article);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        task.execute(article);

                    }

                }
            }, delay);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Handles the case where the page became primary before it was attached, when the marking
        // in setIsPrimaryFragment was skipped because there was no activity.
        if (isPrimary && article != null && !article.isDeleted()) {
            DatabaseManager manager = new DatabaseManager(getActivity());

            try {
                article.setDeleted(true);
                manager.getDao().update(article);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    boolean isPrimary;

    @Override
    public void setIsPrimaryFragment(boolean isPrimaryFragment) {
        // Acts only on a change of state, so repeated calls with the same value neither restart
        // the timer nor send a second down vote.
        if(this.isPrimary != isPrimaryFragment) {
            this.isPrimary = isPrimaryFragment;
            if(this.isPrimary ) {
                // Any running timer is cancelled first so that two up-vote timers never run at the
                // same time.
                if(voteTimer != null) {
                    voteTimer.cancel();
                    voteTimer = null;
                }
                this.startVoteTimer();
            }else {
                if(voteTimer != null) {
                    voteTimer.cancel();
                    voteTimer = null;
                }

                // leaving the article before the up vote was sent counts as a down vote
                if(!hasVoted && !article.hasVoted) {
                    RateUpDownTask task = new RateUpDownTask();
                    task.context = getActivity();
                    task.up = false;

                    DatabaseManager manager = new DatabaseManager(getActivity());

                    try {
                        article.setDeleted(true);
                        article.hasVoted=true;
                        manager.getDao().update(article);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    task.execute(article);
                }
            }

        }
        // This runs on every call while the page is primary and attached, not only when the state
        // changes, so the article is marked deleted as soon as it is seen.
        if(getActivity() !=  null && isPrimary && article != null && !article.isDeleted()) {
            DatabaseManager manager = new DatabaseManager(getActivity());

            try {
                article.setDeleted(true);
                manager.getDao().update(article);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }


        // An analytics screen hit is sent on every call with true, repeated calls included.
        if(isPrimaryFragment && getActivity() != null) {
            StzApplication app = (StzApplication) getActivity().getApplication();
            Tracker tracker = app.getTracker();
            tracker.setScreenName("ARTICLE");
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
}
