/*
 * Shows the swipe tutorial as a pager with one TutorialInnerFragment per PAGES row. The adapter
 * builds each fragment when the pager asks for it and sets its image name and caption directly
 * through its fields.
 */
package de.bralefen.svibe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Explains the swipes, one TutorialInnerFragment a page
 */
public class TutorialActivity extends FragmentActivity {

    /**
     * Each row is {image name, caption}; getItem reads columns 0 and 1, so every row needs both.
     */
    private static final String[][] PAGES = {
            {"tutorial_1", "Wische einen Artikel nach links, um ihn zu lesen."},
            {"tutorial_2", "Wische einen Artikel nach rechts, um ihn zu archivieren."},
            {"tutorial_3", "Wische im Artikel nach links, um zum nächsten Artikel zu blättern."},
            {"tutorial_4", "Ziehe die Liste nach unten, um neue Artikel zu laden."}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only for a position it holds no fragment for
                // yet, so each page's fragment is built once and then reused.
                TutorialInnerFragment fragment = new TutorialInnerFragment();
                fragment.imageName = PAGES[position][0];
                fragment.text = PAGES[position][1];
                return fragment;
            }

            @Override
            public int getCount() {
                // The page count is the row count, so a row added to PAGES becomes a page with no
                // other change.
                return PAGES.length;
            }
        });
    }
}
