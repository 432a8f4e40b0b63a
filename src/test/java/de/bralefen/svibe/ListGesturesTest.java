/*
 * Drives the list rows with synthetic swipes from Start.swipe. A swipe of zero distance is a tap
 * that toggles the summary. A short right swipe springs back, a longer right swipe archives, and a
 * left swipe opens the article and archives it. The archive menu item switches archived rows in
 * and out of the list.
 */
package de.bralefen.svibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;

import de.bralefen.svibe.model.Article;

/** A finger on the list's rows, and the archive. */
public class ListGesturesTest extends ListShown {

    @Test
    public void tapShowsTheSummaryAndTapAgainHidesIt() {
        ArticleListItem row = row(0);
        assertNull(row.summaryView.getParent());
        // A dx of 0 sends down, moves and up on one spot, which the row takes as a tap; the
        // summary view is attached, then detached on the second tap.
        Start.swipe(row, 0);
        assertNotNull(row.summaryView.getParent());
        assertEquals(row.article.getSummary(), row.summaryView.getText().toString());
        Start.swipe(row, 0);
        assertNull(row.summaryView.getParent());
    }

    @Test
    public void swipeRightArchivesTheArticleAndAShortSwipeSpringsBack() throws Exception {
        Article first = row(0).article;
        // A 30-pixel swipe is too short to archive, so the article stays stored unarchived and all
        // five rows remain; 150 pixels archives it.
        Start.swipe(row(0), 30);
        assertFalse(stored(first.getSourceId()).isDeleted());
        assertEquals(5, main.listFragment.adapter.getCount());

        Start.swipe(row(0), 150);
        assertTrue(stored(first.getSourceId()).isDeleted());
        assertEquals(4, main.listFragment.adapter.getCount());
        // A position of -1 means the archived article is no longer in the adapter.
        assertEquals(-1, main.listFragment.adapter.getPosition(first));
    }

    @Test
    public void archiveMenuShowsTheArchivedArticlesAsReadAndHidesThemAgain() throws Exception {
        Article first = row(0).article;
        Start.swipe(row(0), 150);
        Menu menu = menu();
        MenuItem archive = menu.findItem(R.id.action_archive);

        // Showing the archive brings the archived article back as the first row. Its read icon is
        // fully visible and its background is dimmed to 0.3, while unarchived rows keep the read
        // icon hidden.
        choose(menu, R.id.action_archive);
        assertEquals(main.getString(R.string.hide_archive), archive.getTitle());
        assertEquals(5, main.listFragment.adapter.getCount());
        ArticleListItem archived = row(0);
        assertEquals(first, archived.article);
        assertEquals(1f, archived.readIcon.getAlpha(), 0f);
        assertEquals(0.3f, archived.backgroundImageView.getAlpha(), 0f);
        assertEquals(0f, row(1).readIcon.getAlpha(), 0f);

        // Choosing the item again hides the archive and restores its title, leaving four rows.
        choose(menu, R.id.action_archive);
        assertEquals(main.getString(R.string.show_archive), archive.getTitle());
        assertEquals(4, main.listFragment.adapter.getCount());
    }

    @Test
    public void swipeLeftOpensTheArticleAndArchivesIt() throws Exception {
        Article first = row(0).article;
        // Page 1 of the pager is the article view; opening also archives the article.
        Start.swipe(row(0), -150);
        assertEquals(1, main.pager.getPage());
        assertEquals(first, main.selectedArticle);
        assertTrue(stored(first.getSourceId()).isDeleted());
    }
}
