package de.bralefen.svibe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import de.bralefen.svibe.model.NetworkAdapter;

/**
 * The start: runs svibe in its host, Robolectric, on the backend stand-in and prints what the
 * screen shows. Run by the README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Backend startBackend() throws Exception {
        // The path is relative to the working directory; the images folder must sit beside the
        // data file.
        Backend backend = new Backend(new File("stubs/articles.json"));
        pointAt(backend.getUrl());
        return backend;
    }

    /** The setting that points the app at its backend. */
    static void pointAt(String baseUrl) {
        // Static fields: every later request goes to this backend, and the next start undoes a URL
        // a test changed.
        NetworkAdapter.BASE_URL = baseUrl;
        NetworkAdapter.URL = baseUrl + "articles.json";
    }

    /** Runs the main looper, as the host does, until the condition holds. */
    static void runUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Waits 10 ms between checks and runs the main looper in between, so background
            // results posted to it get handled.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity; the tutorial it asks for on the first start is opened, printed and left. */
    static ActivityController<MainActivity> startMain(boolean print) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent tutorial = shadowOf(main.get()).getNextStartedActivity();
        // Only the first start asks for the tutorial. Pausing and resuming around it stands in for
        // leaving and coming back, which also starts the list loading.
        if (tutorial != null) {
            main.pause();
            ActivityController<TutorialActivity> shown = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup();
            shadowOf(Looper.getMainLooper()).idle();
            if (print) {
                System.out.println(((TextView) shown.get().findViewById(R.id.textView)).getText());
            }
            shown.pause().stop().destroy();
            main.resume();
        }
        waitForList(main.get().listFragment);
        return main;
    }

    static void waitForList(final ArticleListFragment list) throws Exception {
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // listView is null until the fragment's view is created.
                return list.listView != null && !list.isLoading;
            }
        });
    }

    /** What the list shows: the error message, if any, then each row's title and subtitle. */
    static List<String> screen(MainActivity main) {
        ArticleListFragment list = main.listFragment;
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.accessoryViewHolder.getChildCount(); i++) {
            lines.add(((TextView) list.accessoryViewHolder.getChildAt(i)).getText().toString());
        }
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // A null convertView builds a fresh row for every article, including rows scrolled out
            // of sight.
            View row = list.adapter.getView(i, null, list.listView);
            lines.add(((TextView) row.findViewById(R.id.title_text_field)).getText() + " – "
                    + ((TextView) row.findViewById(R.id.subtitle_text_field)).getText());
        }
        return lines;
    }

    /** A finger put on the middle of the view, moved by dx in ten steps and lifted. */
    static void swipe(View view, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle of the view in window coordinates, because the events go to the root view.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves 10 ms apart; dx = -150 gives steps of -15 px, and the finger lifts at 120 ms.
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Lets a second of looper time pass, so animations and delayed posts after the lift
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Only for the README's start command; it prints the tutorial text, then the list.
     */
    @Test
    public void start() throws Exception {
        startBackend();
        for (String line : screen(startMain(true).get())) {
            System.out.println(line);
        }
    }
}
