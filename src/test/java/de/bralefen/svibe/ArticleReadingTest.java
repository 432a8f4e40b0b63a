/*
 * Covers an article opened out of the list: its content is downloaded once, stored and rendered;
 * there is an error page with a working retry; the pager moves on to the next unread article past
 * the ad; votes depend on reading time; and sharing. Each test starts from ListShown's list of
 * five articles.
 */
package de.bralefen.svibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.concurrent.Callable;

import de.bralefen.svibe.model.Article;
import de.bralefen.svibe.model.ArticleMarkupBuilder;

/** An article opened out of the list, on the backend stand-in. */
public class ArticleReadingTest extends ListShown {

    /** The article page on the screen, once its content is shown. */
    private ArticleFragment page() throws Exception {
        // A one-element array lets the anonymous Callable hand back the fragment it finds.
        final ArticleFragment[] page = new ArticleFragment[1];
        // Polls until an added ArticleFragment is primary and its web view has been given markup.
        // If several match, the last one in the manager's list wins.
        Start.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (f instanceof ArticleFragment && f.isAdded() && ((ArticleFragment) f).isPrimary) {
                        page[0] = (ArticleFragment) f;
                    }
                }
                return page[0] != null && shadowOf(webView(page[0])).getLastLoadDataWithBaseURL() != null;
            }
        });
        return page[0];
    }

    private static WebView webView(ArticleFragment page) {
        return (WebView) page.getView().findViewById(R.id.webView);
    }

    private static ShadowWebView.LoadDataWithBaseURL shown(ArticleFragment page) {
        return shadowOf(webView(page)).getLastLoadDataWithBaseURL();
    }

    /**
     * A left swipe of 150 pixels on a row opens that article, as ListGesturesTest also checks.
     */
    private ArticleFragment open(int row) throws Exception {
        Start.swipe(row(row), -150);
        return page();
    }

    @Test
    public void articleContentIsDownloadedOnceStoredAndShown() throws Exception {
        ArticleFragment page = open(0);
        // The stored row must carry the downloaded content, not only the list fields.
        Article article = stored("1001");
        assertTrue(article.getContent().contains("neue Anleger im Hafen"));
        assertEquals(ArticleMarkupBuilder.markupForArticle(article, main), shown(page).data);

        // Reopening the same article must use the stored content: the request log shows its
        // content path fetched exactly once.
        main.onBackPressed();
        main.onArticleSelected(stored("1001"));
        page = page();
        assertEquals(ArticleMarkupBuilder.markupForArticle(article, main), shown(page).data);
        assertEquals(1, Collections.frequency(backend.requests, "/articles/1001.json"));

        // A link inside the article is not followed in the web view. It is handed to an outside
        // browser with its host rewritten.
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "http://m.newspaper.example/hafen");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.newspaper.example/hafen", browser.getDataString());
    }

    @Test
    public void failedDownloadShowsTheErrorPageAndTryAgainLoadsTheArticle() throws Exception {
        // With the server down the page shows the error markup. The tryAgain link reloads the
        // article once a server is back, and starts no browser.
        backend.stop();
        ArticleFragment page = open(0);
        assertEquals(ArticleMarkupBuilder.errorMarkup(main), shown(page).data);

        backend = Start.startBackend();
        shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "http://m.newspaper.example/tryAgain");
        Start.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shown(page).data.contains("neue Anleger im Hafen");
            }
        });
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void swipeLeftInAnArticleGoesPastTheAdToTheNextUnreadArticle() throws Exception {
        open(0);
        // The repeated 1005 checks that a swipe past the last article stays on it. After each
        // swipe, no AdFragment may be left added.
        for (String next : new String[] {"1002", "1003", "1004", "1005", "1005"}) {
            Start.swipe(main.pager, -250);
            assertEquals(next, page().getArticle().getSourceId());
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                assertFalse(f instanceof AdFragment && f.isAdded());
            }
        }
        main.onBackPressed();
        assertEquals(0, main.pager.getPage());
    }

    /**
     * onPageFinished starts the reading timer. After three seconds the server score of 1001 must
     * reach 43.
     */
    @Test
    public void threeSecondsOnALoadedArticleVoteUpAndLeavingEarlierVotesDown() throws Exception {
        ArticleFragment page = open(0);
        shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), "http://m.newspaper.example/");
        Thread.sleep(3000);
        Start.runUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return backend.getScore("1001") == 43;
            }
        });
        main.onBackPressed();
        // Reopening an article that has already voted must not vote again; the final check expects
        // 1001 still at 43.
        main.onArticleSelected(stored("1001"));
        page();
        main.onBackPressed();

        // Row 0 is now 1002, because opening 1001 archived it and took it off the list. Leaving
        // 1002 at once must vote it down to 34 and archive it.
        open(0);
        main.onBackPressed();
        Start.runUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return backend.getScore("1002") == 34;
            }
        });
        assertTrue(stored("1002").isDeleted());
        assertEquals(43, backend.getScore("1001"));
    }

    @Test
    public void shareSendsTheArticlesWebAddress() throws Exception {
        open(0);
        // Sharing opens a chooser titled in German that wraps a SEND intent whose text is the
        // article's web address.
        choose(menu(), R.id.action_action);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Artikel teilen", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.newspaper.example/inhalt..a5c1e0d2-1001.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
