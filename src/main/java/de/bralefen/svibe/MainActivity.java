/*
 * Hosts a ForwardSwipePager whose main page is an ArticleListFragment; later pages are built on
 * demand by getNextItemAfterItem. Choosing an article stores it and moves the pager to page 1.
 * Each following page is either an ArticleFragment for the next article, found in the database by
 * descending score, or an AdFragment inserted between articles. onCreate sets up the global image
 * loader and starts an ad request whose listener updates adsAvailable. onResume shows the tutorial
 * once and otherwise attaches this activity as the pager adapter.
 */
package de.bralefen.svibe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.bralefen.svibe.model.Article;
import de.bralefen.svibe.model.DatabaseManager;
import de.bralefen.svibe.model.DownloadArticlesTask;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity that control paging with horizontal scroll and articles view
 *
 */
public class MainActivity extends FragmentActivity 
implements ArticleListFragment.ArticleListFragmentListener, ForwardSwipePager.ForwardPagerAdapter{

    /**
     * Created lazily by getMainFragment. findNextArticle reads its showsAllArticles flag, so it
     * must exist before any page after an article is built.
     */
    ArticleListFragment listFragment;
    /**
     * Set by onArticleSelected. It is the article of the first page built after the list.
     */
    Article selectedArticle;
    ForwardSwipePager pager;
    DownloadArticlesTask downloadTask;
    LinearLayout adContainer;
    /**
     * Incremented once per call for an article page, so calls 0, 5, 10 and so on may insert an ad.
     */
    int adcount=0;
     /**
      * Cleared only on a no-fill failure and set again whenever an ad loads. Other error codes
      * leave it unchanged.
      */
     boolean adsAvailable = true;

    /**
     * Stops a repeated onResume in the same instance from reopening the tutorial before the stored
     * preference is read back.
     */
    private boolean tutorialShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (ForwardSwipePager) findViewById(R.id.pager);
        adContainer = (LinearLayout) findViewById(R.id.ad);

        File cacheDir = StorageUtils.getCacheDirectory(this);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder)
                .resetViewBeforeLoading(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .cacheOnDisk(true)
                .build();
        // The second defaultDisplayImageOptions call replaces the createSimple one, so images get
        // the placeholder and fade-in options built above.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheSize(50 * 1024 * 1024) // 50 MB
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .defaultDisplayImageOptions(options)
                .build();
        // ImageLoader.getInstance() is a process-wide singleton. It must be initialised here
        // before any fragment displays images through it.
        ImageLoader.getInstance().init(config);


        getActionBar().setHomeButtonEnabled(true);

        determineAdAvailability();

    }

    private void determineAdAvailability() {

        final AdView adView = new AdView(this);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adContainer.addView(adView);
        AdRequest r = new AdRequest.Builder().build();
        adView.loadAd(r);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only ERROR_CODE_NO_FILL marks ads as unavailable; for example, a network error
                // keeps the previous value.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL)
                    adsAvailable = false;
            }


            @Override
            public void onAdLoaded() {

                adsAvailable = true;

            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void showArticle(Article a) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        checkForCrashes();
        checkForUpdates();

        // When the tutorial starts, both flags are set and the adapter is not attached on this
        // pass. The adapter is attached on a later onResume, such as after returning from the
        // tutorial.
        if (!getPreferences(MODE_PRIVATE).getBoolean("tutorial_shown", false) && !tutorialShown) {

            Intent i = new Intent(this, TutorialActivity.class);
            startActivity(i);
            tutorialShown = true;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            prefs.edit().putBoolean("tutorial_shown", true).apply();
        } else {

            // The adapter is attached only once, so later resumes keep the pages already built.
            if (pager.getAdapter() == null) {

                pager.setAdapter(this);
            }
        }
    }

    private void checkForCrashes() {
    }

    private void checkForUpdates() {
    }

    public void onBackPressed() {

        // From any article or ad page, back jumps straight to the list at page 0, not one page
        // back.
        if (pager.getPage() > 0) {
            pager.setPage(0);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_imprint) {
            Intent imprint = new Intent(this, ImprintActivity.class);
            startActivity(imprint);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Home behaves like back only off the list page. It still returns false below.
            if (pager.getPage() > 0) {
                onBackPressed();
            }
        } else if (item.getItemId() == R.id.action_tutorial) {
            Intent i = new Intent(this, TutorialActivity.class);
            startActivity(i);
        }

        return false;

    }

    @Override
    public void onArticleSelected(Article a) {
        selectedArticle = a;
        pager.setPage(1);

    }

    @Override
    public Fragment getNextItemAfterItem(Fragment f) {
        Fragment next = null;

        // A null fragment means the page after the list. It stays null when no article has been
        // selected yet.
        if (f == null && selectedArticle != null) {

            ArticleFragment fa = new ArticleFragment();
            fa.setArticle(selectedArticle);
            next = fa;
        } else if (f instanceof ArticleFragment) {

            ArticleFragment fa = (ArticleFragment) f;
            // The increment happens before the check on every article-page call. For example, the
            // first call (count 0) gives an ad if a next article exists, and the next four calls
            // give articles. The ad keeps the current article so the page after it continues from
            // there.
            if (adcount++ % 5 == 0 && findNextArticle(fa.getArticle()) != null) {
                AdFragment fad = new AdFragment();
                fad.article = fa.getArticle();
                next = fad;
            } else {

                Article a = findNextArticle(fa.getArticle());
                if (a != null) {
                    ArticleFragment fa2 = new ArticleFragment();
                    next = fa2;
                    fa2.setArticle(a);
                }
            }
        } else if (f instanceof AdFragment) {
            AdFragment fad = (AdFragment) f;
            // After an ad, the sequence resumes with the article following the one the ad was
            // attached to.
            Article a = findNextArticle(fad.article);
            if (a != null) {
                ArticleFragment fa2 = new ArticleFragment();
                next = fa2;
                fa2.setArticle(a);

            }
        }

        return next;
    }

    @Override
    public Fragment getMainFragment() {
        if (listFragment == null) {
            listFragment = new ArticleListFragment();
            listFragment.listener = this;
        }

        return listFragment;
    }

    @Override
    public FragmentManager getFragmentManagerForPager() {
        return getSupportFragmentManager();
    }

    /**
     * Returns the article after refArticle in descending score order, or null. A new
     * DatabaseManager is created on each call.
     */
    private Article findNextArticle(Article refArticle) {
        DatabaseManager db = new DatabaseManager(this);
        boolean all = listFragment.showsAllArticles;
        List<Article> allArticles = new ArrayList<Article>();
        try {
            QueryBuilder<Article, Integer> query = db.getDao().queryBuilder();
            query.where().isNotNull("_id");

            allArticles = query.orderBy("score", false).query();
            if (all) {

                allArticles = query.orderBy("score", false).query();
            } else {

                // When deleted articles are hidden, refArticle is still included even if deleted,
                // so indexOf can locate it.
                allArticles = query.orderBy("score", false).where().eq("deleted", false).or().eq("_id", refArticle.getId()).query();
            }
        } catch (SQLException e) {
            // After an error, the list keeps its last value, which is empty if no query finished,
            // and the method returns null.
            e.printStackTrace();
        }
        // indexOf matches through Article.equals. An article that is not found gives -1, and the
        // method returns null.
        int currentIndex = allArticles.indexOf(refArticle);
        if (currentIndex > -1 && currentIndex + 1 < allArticles.size()) {
            for (int i = currentIndex + 1; i < allArticles.size(); i++) {
                Article a = allArticles.get(i);
                // A deleted article is skipped only in filtered mode and only while at least two
                // entries follow it. For example, with 5 entries, index 3 has 3 + 2 < 5 false, so
                // it is returned even if deleted.
                if (a.isDeleted() && !all && i + 2 < allArticles.size()) continue;
                return a;
            }


        }
        return null;
    }

}
