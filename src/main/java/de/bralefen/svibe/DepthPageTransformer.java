package de.bralefen.svibe;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving to the left slide away, the page coming from the right rises out of the depth
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    /**
     * A page whose scale falls to this is at the far right edge of its slide-in.
     */
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // position is the page's offset from the current page in page widths; pages a full width
        // or more away are hidden.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else if (position <= 0) {
            // Reset every property, because a page that last sat on the right keeps its shrunken
            // scale, alpha and offset.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // counter the default slide and let the page grow out of the background
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            // At position 0.5 the page is half transparent and its scale is 0.75 + 0.25 * 0.5 =
            // 0.875.
            page.setAlpha(1 - position);
            // Cancels the pager's own slide, so the incoming page stays centred while it grows.
            page.setTranslationX(page.getWidth() * -position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
