/*
 * Hosts a three-page ViewPager with a depth page transformer: the article list at position 0 and
 * ArticleFragment pages at positions 1 and 2. While the list is dragged toward page 1, that page
 * is given the list's candidateArticle. The list reports swiped articles through
 * onArticleSelected. The first one is recorded, and the adapter is notified; because
 * getItemPosition returns POSITION_NONE, the pager re-adds its pages.
 */
package de.bralefen.svibe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.bralefen.svibe.model.Article;

public class ArticleViewPager extends Fragment implements ArticleListFragment.ArticleListFragmentListener{

    ViewPager pager;
    ArticlePageAdapter adapter = null;

    ArticleListFragment listFragment;
    ArticleFragment firstPage;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
        pager = (ViewPager)rootView.findViewById(R.id.pager);

        adapter = new ArticlePageAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        pager.setPageTransformer(true, new DepthPageTransformer());

        // This instance is replaced as soon as the adapter's getItem builds the fragment for page
        // 0, which also sets its listener.
        listFragment = new ArticleListFragment();
        listFragment.listener = this;
        pager.requestDisallowInterceptTouchEvent(true);







        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // At position 0, an offset above 20 px means the list is being dragged toward page
                // 1.
                if(position == 0 && positionOffsetPixels > 20) {
                    if(firstPage == null) {
                        // Fetches the fragment for page 1 through the adapter once and caches it
                        // in firstPage.
                        firstPage = (ArticleFragment)adapter.instantiateItem(pager, 1);

                    }
                    // Reference comparison: the page is updated only when a different article
                    // object is the candidate.
                    if(listFragment.candidateArticle != null && firstPage.getArticle() != listFragment.candidateArticle) {
                        Log.d("s", "Scrolling motion detected");
                        firstPage.setArticle(listFragment.candidateArticle);

                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if(position == 0) {
                    pager.requestDisallowInterceptTouchEvent(true);
                }else {
                    pager.requestDisallowInterceptTouchEvent(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;
    }

    private Article currentArticle;


    public Article getArticle() {
        return this.currentArticle;
    }

    public void setArticle(Article article) {
        this.currentArticle = article;
    }

    @Override
    public void onArticleSelected(Article a) {
        if(currentArticle == null) {
            currentArticle = a;
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Position 0 builds a new ArticleListFragment, links it back to this pager and stores it in
     * listFragment. Positions 1 and 2 get new, empty ArticleFragment instances.
     */
    class ArticlePageAdapter extends FragmentPagerAdapter {
        public ArticlePageAdapter(FragmentManager fm) { super(fm); }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            if(position == 0) {
                ArticleListFragment list = new ArticleListFragment();
                fragment = list;
                list.listener = ArticleViewPager.this;
                listFragment = list;
            }else {
                fragment = new ArticleFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

}
