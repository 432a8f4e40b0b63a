package de.bralefen.svibe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import backend.Backend;
import de.bralefen.svibe.model.Article;
import de.bralefen.svibe.model.DatabaseManager;

/** The tests' common start: the backend stand-in on the sample data, and MainActivity showing its list. */
@RunWith(RobolectricTestRunner.class)
public abstract class ListShown {

    Backend backend;
    MainActivity main;

    @Before
    public void openList() throws Exception {
        backend = Start.startBackend();
        main = Start.startMain(false).get();
        // Screen views are only sent and logged when not opted out; ScreensTest counts those log
        // lines.
        GoogleAnalytics.getInstance(main).setAppOptOut(false);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The row of the list's n-th article, as it is on the screen. */
    ArticleListItem row(int n) {
        // Runs pending main-thread work first, so the rows match the latest adapter state.
        shadowOf(Looper.getMainLooper()).idle();
        // The list view's first child is not an article row, hence n + 1.
        return (ArticleListItem) main.listFragment.listView.getChildAt(n + 1);
    }

    Article stored(String sourceId) throws Exception {
        // A fresh DatabaseManager reads what the app stored, not the objects held by the list.
        // get(0) throws if no row has this sourceId.
        return new DatabaseManager(main).getDao().queryForEq("sourceId", sourceId).get(0);
    }

    /** The options menu, as the action bar gets it from MainActivity and its pages. */
    Menu menu() {
        Menu menu = new RoboMenu(main);
        // Built the way the action bar builds it, so items added by the pages are included.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    void choose(Menu menu, int item) {
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(item));
    }
}
