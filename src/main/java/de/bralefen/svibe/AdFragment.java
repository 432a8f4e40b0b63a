/*
 * Shows a medium-rectangle ad as one page of a swipe pager and waits to request the ad until that
 * page becomes the primary one. onCreateView builds the AdView and places it in the layout's inner
 * container. The pager later calls setIsPrimaryFragment, which sends the request. If the request
 * fails, the fragment asks the pager, given through setPager, to replace it, so the pager
 * reference must be set before any load can fail.
 */
package de.bralefen.svibe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import de.bralefen.svibe.model.Article;

public class AdFragment extends Fragment implements ForwardSwipePager.SwipeStates, ForwardSwipePager.ReferenceToPager {
    private AdView adView;
    public Article article;
    private ViewGroup contentView;
    ForwardSwipePager pager;
    /**
     * Only set to true by a successful load, so each primary call made before then sends a fresh
     * request.
     */
    boolean adLoaded = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adView = new AdView(inflater.getContext());
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId("/0000/AD_UNIT_ID_PLACEHOLDER");
        contentView = (ViewGroup) inflater.inflate(R.layout.fragment_ad, container, false);
        ViewGroup innerLayout = (ViewGroup) contentView.findViewById(R.id.inner_container);
        innerLayout.addView(adView);

        return contentView;
    }

    @Override
    public void onResume() {

        super.onResume();



    }

    @Override
    public void setIsPrimaryFragment(boolean isPrimaryFragment) {
        // The adView null check ignores calls made before onCreateView has built the view.
        if (isPrimaryFragment && adView != null && !adLoaded) {
            AdRequest request = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // no ad available: swap this page out of the pager
                    pager.instantlyReplaceFragment(AdFragment.this);
                }

                @Override
                public void onAdLoaded() {
                    adLoaded = true;
                }
            });
            adView.loadAd(request);
        }
    }

    @Override
    public void setPager(ForwardSwipePager pager) {
        this.pager = pager;
    }

}
