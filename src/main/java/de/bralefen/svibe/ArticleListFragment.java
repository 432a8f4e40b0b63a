/*
 * Shows the locally stored articles in a pull-to-refresh list, highest score first, and handles
 * the swipe gestures that each row reports. When the view is created it first fills the list from
 * the database and then starts a background download. The download signals that it has finished
 * with a local "articles-loaded" broadcast. On that broadcast the fragment either puts the error
 * view in the list header or reloads the rows. The fields downloadTask and isLoading keep a second
 * download from starting, and only the receiver clears them.
 */
package de.bralefen.svibe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.stmt.QueryBuilder;

import de.bralefen.svibe.model.Article;
import de.bralefen.svibe.model.DatabaseManager;
import de.bralefen.svibe.model.DownloadArticlesTask;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for every row the adapter builds and as the refresh listener for the swipe
 * container. It is also a SwipeStates page, whose setIsPrimaryFragment hook reloads the list and
 * reports a screen view.
 */
public class ArticleListFragment extends Fragment implements ArticleListItem.ArticleInteractionListener, SwipeRefreshLayout.OnRefreshListener, ForwardSwipePager.SwipeStates {

    /**
     * A new adapter is built on each successful reloadData, and animateRemoval removes rows from
     * whichever adapter is current at that moment.
     */
    ListCursorAdapter adapter;
    ListView listView;
    DatabaseManager manager;
    SwipeRefreshLayout refreshLayout;
    DownloadArticlesTask downloadTask;
    /**
     * Header container for the list. It is emptied before each download and on each completion
     * broadcast, and it holds the error view after a failed download.
     */
    ViewGroup accessoryViewHolder;

    View loadingView;
    View errorView;
    /**
     * True from the start of a download until the completion broadcast arrives. Together with
     * downloadTask, it stops onRefresh and startDownloadTask from launching a second download.
     */
    boolean isLoading;
    /**
     * Null until the first successful reloadData. Each reload replaces it with the new query
     * result.
     */
    List<Article> loadedArticles;

    /**
     * Set by onArticleMoved. The pager host reads it while the user pages away from the list, so
     * the next page can show this article.
     */
    public Article candidateArticle;

    public ArticleListFragmentListener listener;

    /**
     * Archive toggle. When true, the query also returns articles flagged deleted, and a right
     * swipe redraws the row in place instead of removing it.
     */
    boolean showsAllArticles = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        setHasOptionsMenu(true);
        // The header is added to the list before reloadData gives the list its adapter.
        accessoryViewHolder = (ViewGroup) inflater.inflate(R.layout.header_view_container, null);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.addHeaderView(accessoryViewHolder);


        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        loadingView = inflater.inflate(R.layout.loading_view, null);
        errorView = inflater.inflate(R.layout.error_view, null);
        // The receiver is registered before the download starts, so the completion broadcast
        // reaches it. onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("articles-loaded"));

        // Cached rows appear straight away. The download then replaces them only if it succeeds.
        reloadData();
        startDownloadTask();


        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        return rootView;
    }

    @Override
    public void onRefresh() {
        // A pull while a download is still pending is ignored, and the spinner keeps running until
        // the broadcast stops it.
        if(downloadTask == null) {
            startDownloadTask();
        }
    }

    public List<Article> getLoadedArticles() {
        return this.loadedArticles;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Does nothing while a download is pending. Otherwise it clears the header, which removes any
     * earlier error view. It then opens a DatabaseManager around getDao and closes it, starts
     * DownloadArticlesTask with the activity and turns the spinner on. Only the broadcast receiver
     * resets the flags, so refresh stays blocked until that broadcast arrives.
     */
    private void startDownloadTask() {
        if(downloadTask == null && !isLoading) {
            accessoryViewHolder.removeAllViews();

            DatabaseManager manager = new DatabaseManager(getActivity());

            try {
                manager.getDao();

            } catch (SQLException e) {
                // The SQLException is only printed, and the download still starts.
                e.printStackTrace();
            }
            manager.close();
            downloadTask = new DownloadArticlesTask();
            downloadTask.execute(getActivity());
            isLoading = true;
            refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Skipped while the fragment is detached, because both the DatabaseManager and the adapter
     * need the activity as context. On an SQLException the previous adapter and loadedArticles
     * stay in place. The manager is closed whether or not the query fails.
     */
    private void reloadData() {
        if(getActivity() != null) {
            DatabaseManager manager = new DatabaseManager(getActivity());
            try {
                QueryBuilder<Article, Integer> qb = manager.getDao().queryBuilder();
                if(showsAllArticles) {
                    // isNotNull("_id") matches every row that has an id, so archive mode lists
                    // every article, deleted ones included.
                    qb.where().isNotNull("_id");
                }else {
                    qb.where().isNotNull("_id").and().eq("deleted", false);
                }
                // Passing false to orderBy sorts descending, so the article with the highest score
                // comes first.
                List<Article> results = qb.orderBy("score", false).query();
                loadedArticles = results;
                // Each row is inflated from list_item and labelled through title_text_field.
                adapter = new ListCursorAdapter(getActivity(), R.layout.list_item, R.id.title_text_field, results);
                listView.setAdapter(adapter);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            manager.close();
        }
    }

    /**
     * Handles the completion of DownloadArticlesTask. A missing "success" extra counts as failure.
     * On failure the cached rows stay and the error view goes into the header. Either way the
     * loading state ends, so the next pull can start a new download.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            accessoryViewHolder.removeAllViews();
            boolean success = intent.getBooleanExtra("success", false);
            if(! success) {
                accessoryViewHolder.addView(errorView);
            }else {
                reloadData();
            }
            refreshLayout.setRefreshing(false);
            isLoading = false;
            downloadTask = null;
        }
    };
    @Override
    public void onArticleSelected(Article a, View v) {
        if(listener != null) {
            listener.onArticleSelected(a);
        }
        DatabaseManager manager = new DatabaseManager(getActivity());
        a.setDeleted(true);
        try {
            manager.getDao().update(a);
            // The removal sits inside the try, so it runs only if the database update succeeded.
            animateRemoval(listView, v, a);
            listView.postDelayed(new Runnable() {
                public void run() {
                }
            }, 500);


        } catch (SQLException e) {
            e.printStackTrace();
        }
        manager.close();
    }

    @Override
    public void onArticleMoved(Article a) {
        candidateArticle = a;
        listener.onArticleSelected(a);
    }

    @Override
    public void onArticleDeleted(Article a, View v) {
        DatabaseManager manager = new DatabaseManager(getActivity());
        try {
            a.setDeleted(true);
            manager.getDao().update(a);
            if(!showsAllArticles) {
                animateRemoval(listView, v, a);
            }else {
                ArticleListItem i = (ArticleListItem) v;
                i.setArticle(a);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        manager.close();
        // The log line runs even when the update failed.
        Log.d("a", "Delete article");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_archive) {
            // After the toggle, the title names the action the next tap will perform.
            showsAllArticles = !showsAllArticles;
            item.setTitle(showsAllArticles ? R.string.hide_archive : R.string.show_archive);
            reloadData();
        }
        return false;
    }

    /**
     * ArrayAdapter over the query results, whose rows are ArticleListItem views. Its stable ids
     * are the article ids, which animateRemoval uses to match rows before and after a removal.
     */
    class ListCursorAdapter extends ArrayAdapter<Article> {

        public ListCursorAdapter(Context context, int resource, int textViewResourceId, List<Article> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // super.getView inflates list_item or reuses convertView. The cast assumes the root of
            // list_item is an ArticleListItem. Calling setArticle on a reused row resets its swipe
            // offset and collapses its detail.
            final ArticleListItem listView = (ArticleListItem) super.getView(position, convertView, parent);
            listView.listener = ArticleListFragment.this;
            listView.setArticle(getItem(position));
            return listView;
        }
    }


    /**
     * Maps each item id to its row's top pixel just before a removal. It is filled by
     * animateRemoval and cleared at the end of the pre-draw pass.
     */
    HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
    /**
     * Records the top of every visible row except the one being removed, then removes the article
     * from the adapter. On API levels above JELLY_BEAN, the next pre-draw, which comes after the
     * new layout, shifts each moved row back to its old top and slides it to its new place over
     * 200 ms. Example: a row that was at 300 and is now at 150 gets translationY 150 and animates
     * to 0. On older levels the rows simply jump.
     */
    private void animateRemoval(final ListView listview, View viewToRemove, Object item) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                // firstVisiblePosition counts the header too, so position lines up with the child
                // index plus that offset.
                long itemId = listview.getItemIdAtPosition(position);
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }
        adapter.remove((Article)item);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Animate child views
            final ViewTreeObserver observer = listview.getViewTreeObserver();
            observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public boolean onPreDraw() {
                            // The listener removes itself first, so the animation setup runs for
                            // this one frame only.
                            observer.removeOnPreDrawListener(this);
                            boolean firstAnimation = true;
                            int firstVisiblePosition = listview.getFirstVisiblePosition();
                            for (int i = 0; i < listview.getChildCount(); ++i) {
                                final View child = listview.getChildAt(i);
                                int position = firstVisiblePosition + i;
                                long itemId = listview.getItemIdAtPosition(position);
                                Integer startTop = mItemIdTopMap.get(itemId);
                                int top = child.getTop();
                                if (startTop != null) {
                                    // startTop is unboxed here, so this compares values. Rows
                                    // whose top did not change are left alone.
                                    if (startTop != top) {
                                        int delta = startTop - top;
                                        child.setTranslationY(delta);

                                        child.animate().setDuration(200L).translationY(0);

                                        // Only the first animated child gets an end action, and
                                        // that action enables the fragment's listView field.
                                        if (firstAnimation) {
                                            child.animate().withEndAction(new Runnable() {
                                                public void run() {
                                                    listView.setEnabled(true);
                                                }
                                            });
                                            firstAnimation = false;
                                        }
                                    }
                                } else {
                                    // Animate new views along with the others. The catch is that they did not
                                    // exist in the start state, so we must calculate their starting position
                                    // based on neighboring views.
                                    int childHeight = child.getHeight() + listview.getDividerHeight();
                                    // The topmost child starts one row height plus divider above
                                    // its place; any other child starts that far below. Example: a
                                    // row 120 px tall with a 2 px divider that appears at the
                                    // bottom starts 122 px lower and slides up.
                                    if(i <= 0) {
                                        childHeight = -childHeight;
                                    }
                                    startTop = top + childHeight;
                                    int delta = startTop - top;
                                    child.setTranslationY(delta);

                                    child.animate().setDuration(200L).translationY(0);

                                    if (firstAnimation) {
                                        child.animate().withEndAction(new Runnable() {
                                            public void run() {
                                                listView.setEnabled(true);
                                            }
                                        });
                                        firstAnimation = false;
                                    }
                                }
                            }
                            // Cleared so old tops cannot affect the next removal.
                            mItemIdTopMap.clear();
                            // Returning true lets this frame draw with the new translations.
                            return true;
                        }
                    });
        }
    }

    @Override
    public void setIsPrimaryFragment(boolean isPrimaryFragment) {
        if(isPrimaryFragment) {
            reloadData();
            if(getActivity() != null ) {
                StzApplication app = (StzApplication)getActivity().getApplication();
                Tracker tracker = app.getTracker();
                tracker.setScreenName("OVERVIEW");
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
        }
    }

    /**
     * Implemented by the host. It receives articles swiped to the left, and articles passed on by
     * onArticleMoved.
     */
    public interface ArticleListFragmentListener {
        void onArticleSelected(Article a);
    }
}
