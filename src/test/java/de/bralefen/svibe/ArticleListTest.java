/*
 * Checks MainActivity's start and its list against a local test backend: the tutorial on the first
 * start only, the list ordered by score with refreshes following the server, and the error line
 * when loading fails. Each test starts its own backend into the backend field, and the After
 * method stops it, so every test must assign that field.
 */
package de.bralefen.svibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Arrays;

import backend.Backend;
import de.bralefen.svibe.model.NetworkAdapter;

/** The start, and the article list on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {

    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void firstStartShowsTheTutorialOnceThenTheList() throws Exception {
        backend = Start.startBackend();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first start launches TutorialActivity and leaves the pager without an adapter.
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(main.get().pager.getAdapter());

        // After a pause and resume, as when the tutorial closes, the list loads and the pager is
        // on its first page.
        main.pause().resume();
        Start.waitForList(main.get().listFragment);
        assertEquals(0, main.get().pager.getPage());
        // The list view's adapter counts one row more than the five articles, and ListShown.row
        // also skips child 0, so one is subtracted here.
        assertEquals(5, main.get().listFragment.listView.getAdapter().getCount() - 1);

        ArticleListFragment closed = main.get().listFragment;
        main.pause().stop().destroy();
        // A broadcast that arrives after the activity is destroyed must not add anything to the
        // old fragment's accessory view.
        LocalBroadcastManager.getInstance(main.get()).sendBroadcastSync(new Intent("articles-loaded"));
        assertEquals(0, closed.accessoryViewHolder.getChildCount());
        // A second start no longer asks for the tutorial.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void listShowsTheArticlesByScoreAndRefreshFollowsTheBackend() throws Exception {
        backend = Start.startBackend();
        MainActivity main = Start.startMain(false).get();
        // The five sample articles, highest score first, shown as "title – subtitle".
        assertEquals(Arrays.asList(
                "Neuer Anleger im Hafen eröffnet – Stadt",
                "Gemeinderat beschließt Haushalt – Politik",
                "Wochenmarkt zieht auf den Domplatz – Leben",
                "Bahnstrecke am Wochenende gesperrt – Verkehr",
                "Sturmböen zum Wochenbeginn erwartet – Wetter"), Start.screen(main));

        // Forty up votes lift article 1005 to the top. Removing 1002 on the server must remove it
        // from the list after the refresh.
        for (int i = 0; i < 40; i++) {
            new URL(backend.getUrl() + "articles/1005/up").openStream().close();
        }
        backend.remove("1002");
        main.listFragment.onRefresh();
        Start.waitForList(main.listFragment);
        assertEquals(Arrays.asList(
                "Sturmböen zum Wochenbeginn erwartet – Wetter",
                "Neuer Anleger im Hafen eröffnet – Stadt",
                "Wochenmarkt zieht auf den Domplatz – Leben",
                "Bahnstrecke am Wochenende gesperrt – Verkehr"), Start.screen(main));
    }

    @Test
    public void failedDownloadShowsTheErrorUntilARefreshSucceeds() throws Exception {
        // A stopped server refuses the connection, so the first load shows only the error line.
        Backend down = Start.startBackend();
        down.stop();
        MainActivity main = Start.startMain(false).get();
        assertEquals(Arrays.asList(main.getString(R.string.error_loading)), Start.screen(main));

        backend = Start.startBackend();
        // A refresh that succeeds clears the error and shows the five rows.
        main.listFragment.onRefresh();
        Start.waitForList(main.listFragment);
        assertEquals(5, Start.screen(main).size());
        assertEquals("Neuer Anleger im Hafen eröffnet – Stadt", Start.screen(main).get(0));

        // The list address now points at one article's content, which is a JSON object and not an
        // array, so Article.fromJSON returns null. The five old rows stay and the error line goes
        // above them, making six.
        NetworkAdapter.URL = backend.getUrl() + "articles/1001.json";
        main.listFragment.onRefresh();
        Start.waitForList(main.listFragment);
        assertEquals(6, Start.screen(main).size());
        assertEquals(main.getString(R.string.error_loading), Start.screen(main).get(0));
    }
}
