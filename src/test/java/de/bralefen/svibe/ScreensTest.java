/*
 * Covers the screens around the list: the imprint web page with its opt-out link, outside links
 * and Up navigation; each tutorial page; the screen views sent from the list and article pages;
 * and ArticleViewPager hosted alone. Screen views are read back from log entries tagged
 * "Analytics".
 */
package de.bralefen.svibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.bralefen.svibe.model.ArticleMarkupBuilder;

/** Imprint, tutorial, screen tracking and ArticleViewPager. */
public class ScreensTest extends ListShown {

    /**
     * Chooses the item on MainActivity's options menu and returns the intent it started, which the
     * test then builds the target activity from.
     */
    private Intent started(int menuItem) {
        choose(menu(), menuItem);
        return shadowOf(main).getNextStartedActivity();
    }

    private List<String> screenViews() {
        List<String> views = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // The screen name is the text after the last space. A message with no space is taken
            // whole, since lastIndexOf gives -1 and the substring starts at 0.
            views.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        return views;
    }

    @Test
    public void imprintShowsItsPageOptsOutOpensLinksAndGoesHome() {
        ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class, started(R.id.action_imprint)).setup().get();
        WebView web = (WebView) imprint.findViewById(R.id.web_view);
        assertEquals(ArticleMarkupBuilder.imprintMarkup(imprint), shadowOf(web).getLastLoadDataWithBaseURL().data);

        // The opt-out link is handled in the app (true) and shows a dialog. After that, making the
        // list primary again must log no further screen view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "svibe://optout"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        int sent = screenViews().size();
        main.listFragment.setIsPrimaryFragment(true);
        assertEquals(sent, screenViews().size());

        // An outside link goes to the browser with its host rewritten, as article links do.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.daily-news.example/");
        Intent browser = shadowOf(imprint).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.daily-news.example/", browser.getDataString());

        // Up starts MainActivity with CLEAR_TOP, so the existing instance is brought back rather
        // than a new one stacked on top.
        imprint.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent home = shadowOf(imprint).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void tutorialShowsEachPagesImageAndText() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, started(R.id.action_tutorial)).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        Set<String> texts = new HashSet<String>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Jumping to each page without animation and idling makes the pager create that page's
            // fragment. Neighbouring pages are created too, so the set drops repeats; four
            // distinct captions mean every PAGES row was shown.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment f : tutorial.getSupportFragmentManager().getFragments()) {
                TutorialInnerFragment inner = (TutorialInnerFragment) f;
                // The manager's fragment list can hold null entries or fragments whose view is not
                // created yet; both are skipped.
                if (inner == null || inner.getView() == null) {
                    continue;
                }
                assertEquals(inner.text, ((TextView) inner.getView().findViewById(R.id.textView)).getText().toString());
                assertNotNull(((ImageView) inner.getView().findViewById(R.id.imageView)).getDrawable());
                texts.add(inner.text);
            }
        }
        assertEquals(4, texts.size());
    }

    @Test
    public void listAndArticlePagesSendScreenViews() throws Exception {
        // Opening an article, swiping on to the next one and going back logs two ARTICLE views,
        // then OVERVIEW.
        Start.swipe(row(0), -150);
        Start.swipe(main.pager, -250);
        main.onBackPressed();
        assertEquals(Arrays.asList("ARTICLE", "ARTICLE", "OVERVIEW"), screenViews());
    }

    @Test
    public void articleViewPagerShowsTheListFirstAndPagesInDepth() throws Exception {
        // ArticleViewPager hosted in a bare FragmentActivity must start on the list page and load
        // the five articles itself.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ArticleViewPager viewPager = new ArticleViewPager();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewPager).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, viewPager.pager.getCurrentItem());
        Start.waitForList(viewPager.listFragment);
        assertEquals(5, viewPager.listFragment.adapter.getCount());

        // A fake drag of 100 pixels to the left brings in the next page. It is drawn scaled below
        // 1, so a depth-style page transformer is in effect.
        viewPager.pager.beginFakeDrag();
        viewPager.pager.fakeDragBy(-100);
        assertTrue(viewPager.firstPage.isAdded());
        View next = viewPager.pager.getChildAt(1);
        assertTrue(next.getScaleX() < 1f);
    }
}
