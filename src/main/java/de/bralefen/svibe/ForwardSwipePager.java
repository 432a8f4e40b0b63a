/*
 * A three-slot horizontal pager that hosts fragments from a ForwardPagerAdapter in stacked
 * containers: the main page at index 0, a second page at index 1, and an upcoming page that is
 * loaded while the user drags forward from index 1. Touch events are sorted into horizontal or
 * vertical, and horizontal drags set currentScrollDelta, from which arrangeFragments derives the
 * scale, alpha and translation of each container. On release finalizeScroll snaps to the nearest
 * page and animates there. When moving past the second page, it rotates the upcoming fragment into
 * the second slot so the pager can keep advancing.
 */
package de.bralefen.svibe;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ForwardSwipePager extends RelativeLayout {

	private LinearLayout upcomingFragmentContainer;
	private LinearLayout secondFragmentContainer;
	private LinearLayout mainFragmentContainer;
	/**
	 * Horizontal drag distance in pixels relative to the current page; positive means the finger
	 * moved left, toward the upcoming page.
	 */
	private int currentScrollDelta = 0;
	private ForwardPagerAdapter adapter;
	private Fragment mainFragment;
	private Fragment secondFragment;
	private Fragment upcomingFragment;
	float x;
	private float deltaX, deltaY;
	private float lastX, lastY;
	private int touchState = TOUCH_STATE_REST;
	private int currentDisplayIndex = 0;
	/**
	 * Fixed view ids let fragment transactions find the containers; finalizeScroll reassigns the
	 * second and upcoming ids when it swaps those two containers.
	 */
	private static int main_container_id = 1;
	private static int upcoming_container_id = 2;
	private static int second_container_id = 3;

	private static final int SCROLL_DECISION_WIDTH = 40;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_UNDEFINED = 1;
	private static final int TOUCH_STATE_SCROLLING_X = 2;
	private static final int TOUCH_STATE_SCROLLING_Y = 3;

	public ForwardSwipePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(LAYER_TYPE_HARDWARE, null);
	}

	private boolean shouldHandleTouches() {
		// On the main page, horizontal drags leave currentScrollDelta and the layout untouched.
		return currentDisplayIndex > 0;
	}

	private void finalizeScroll() {
		finalizeScroll(false);
	}

	private void finalizeScroll(boolean noRecalc) {
		int targetIndex = currentDisplayIndex;
		float currentAbsoluteScrollState = 0;

		// Absolute position in pixels along the three pages; e.g. with width 1000, index 1 and
		// delta -600 it is 400, which snaps to 0; delta 300 gives 1300 and stays at 1; delta 600
		// gives 1600 and moves to 2.
		currentAbsoluteScrollState = currentDisplayIndex * getWidth() + currentScrollDelta;

		// With noRecalc the current index is used as the target unchanged, which is what setPage
		// relies on.
		if(!noRecalc) {
			if (currentAbsoluteScrollState <= (getWidth() / 2.0f)) {
				targetIndex = 0;
			} else if (currentAbsoluteScrollState <= (getWidth() * 1.5f)) {
				targetIndex = 1;
			} else {
				targetIndex = 2;
			}
		}

		if (targetIndex == 0) {
            // Back on the main page, the upcoming container is hidden at once while the second one
            // fades and slides off to the right.
            upcomingFragmentContainer.setAlpha(0);

			AnimationBuilder.beginGrouping();
			AnimationBuilder.animate(mainFragmentContainer, "scaleX", 1f);
			AnimationBuilder.animate(mainFragmentContainer, "scaleY", 1f);
			AnimationBuilder.animate(mainFragmentContainer, "alpha", 1f);

			AnimationBuilder.animate(secondFragmentContainer, "alpha", 0f);
			AnimationBuilder.animate(secondFragmentContainer, "translationX", getWidth());

			AnimationBuilder.animate(upcomingFragmentContainer, "translationX", getWidth() * 2);
			AnimationBuilder.commit();

			currentScrollDelta = 0;
			currentDisplayIndex = 0;

			// Each fragment that implements the optional interfaces is told whether it is now in
			// front and is given a reference to this pager.
			if(mainFragment instanceof SwipeStates){
				((SwipeStates)mainFragment).setIsPrimaryFragment(true);
			}
			if(secondFragment instanceof SwipeStates){
				((SwipeStates)secondFragment).setIsPrimaryFragment(false);
			}
			if(secondFragment instanceof ReferenceToPager){
				((ReferenceToPager)secondFragment).setPager(this);
			}
			if(upcomingFragment instanceof SwipeStates){
				((SwipeStates)upcomingFragment).setIsPrimaryFragment(false);
			}
			if(upcomingFragment instanceof ReferenceToPager){
				((ReferenceToPager)upcomingFragment).setPager(this);
			}

		} else if (targetIndex == 1) {
			AnimationBuilder.beginGrouping();
			AnimationBuilder.animate(mainFragmentContainer, "scaleX", 0.7f);
			AnimationBuilder.animate(mainFragmentContainer, "scaleY", 0.6f);
			AnimationBuilder.animate(mainFragmentContainer, "alpha", 0f);

			AnimationBuilder.animate(secondFragmentContainer, "alpha", 1f);
			AnimationBuilder.animate(secondFragmentContainer, "translationX", 0f);

			AnimationBuilder.animate(upcomingFragmentContainer, "translationX", getWidth());
			AnimationBuilder.commit();

			currentScrollDelta = 0;
			currentDisplayIndex = 1;
			if(mainFragment instanceof SwipeStates){
				((SwipeStates)mainFragment).setIsPrimaryFragment(false);
			}
			if(mainFragment instanceof ReferenceToPager){
				((ReferenceToPager)mainFragment).setPager(this);
			}

			if(secondFragment instanceof SwipeStates){
				((SwipeStates)secondFragment).setIsPrimaryFragment(true);
			}
			if(secondFragment instanceof ReferenceToPager){
				((ReferenceToPager)secondFragment).setPager(this);
			}

			if(upcomingFragment instanceof SwipeStates){
				((SwipeStates)upcomingFragment).setIsPrimaryFragment(false);
			}
			if(upcomingFragment instanceof ReferenceToPager){
				((ReferenceToPager)upcomingFragment).setPager(this);
			}

		} else if (targetIndex == 2) {
			AnimationBuilder.beginGrouping();
			AnimationBuilder.animate(mainFragmentContainer, "scaleX", 0.7f);
			AnimationBuilder.animate(mainFragmentContainer, "scaleY", 0.6f);
			AnimationBuilder.animate(mainFragmentContainer, "alpha", 0f);

			AnimationBuilder.animate(secondFragmentContainer, "alpha", 0f);
			AnimationBuilder.animate(secondFragmentContainer, "translationX", getWidth() * -1);

			AnimationBuilder.animate(upcomingFragmentContainer, "translationX", 0f);
			AnimationBuilder.animate(upcomingFragmentContainer, "alpha", 1f);
			// After the slide finishes, the upcoming container and fragment become the second ones
			// and the old second fragment is removed, leaving the upcoming slot empty for the next
			// forward drag.
			AnimationBuilder.setCompletionHandler(new AnimationBuilder.CompletionHandler() {
				@Override
				public void onCompletion() {
					if(upcomingFragment != null) {
						// Cycle through the fragments
						upcomingFragment.setHasOptionsMenu(true);
						Fragment tmp = secondFragment;
						LinearLayout tmpLayout = secondFragmentContainer;

						secondFragment = upcomingFragment;
						secondFragmentContainer = upcomingFragmentContainer;

						upcomingFragment = tmp;
						upcomingFragmentContainer = tmpLayout;

						upcomingFragmentContainer.removeAllViews();
						adapter.getFragmentManagerForPager().beginTransaction()
								.remove(upcomingFragment).commitAllowingStateLoss();

						if(upcomingFragment instanceof SwipeStates){
							((SwipeStates)upcomingFragment).setIsPrimaryFragment(false);
						}
						upcomingFragment = null;


						// Ids follow the role, not the view, so later adds to second_container_id
						// or upcoming_container_id land in the right container.
						secondFragmentContainer.setId(second_container_id);
						upcomingFragmentContainer.setId(upcoming_container_id);

						if(secondFragment instanceof SwipeStates){
							((SwipeStates)secondFragment).setIsPrimaryFragment(true);
						}
					}
				}
			});
			AnimationBuilder.commit();

			currentScrollDelta = 0;
			// The index stays 1 because after the swap the page shown is again the one in the
			// second slot.
			currentDisplayIndex = 1;
		}

		// Decides which fragment contributes to the options menu; for target 2 this runs before
		// the completion handler swaps the fragments.
		if (targetIndex == 0) {
			mainFragment.setHasOptionsMenu(true);
			if(upcomingFragment != null) upcomingFragment.setHasOptionsMenu(false);
			if(secondFragment != null) secondFragment.setHasOptionsMenu(false);

			// Leaving for the main page drops both later pages, so the next visit to index 1 asks
			// the adapter again with a null predecessor.
			if(secondFragment != null) {
				adapter.getFragmentManagerForPager().beginTransaction().remove(secondFragment)
						.commitAllowingStateLoss();
			}
			if(upcomingFragment != null) {
				adapter.getFragmentManagerForPager().beginTransaction().remove(upcomingFragment)
						.commitAllowingStateLoss();
			}
			secondFragment = null;
			upcomingFragment = null;
		} else if (targetIndex == 1) {
			mainFragment.setHasOptionsMenu(false);
			if(upcomingFragment != null) upcomingFragment.setHasOptionsMenu(false);
			if(secondFragment != null) secondFragment.setHasOptionsMenu(true);
		} else if (targetIndex == 2) {
			mainFragment.setHasOptionsMenu(false);
			if(upcomingFragment != null) upcomingFragment.setHasOptionsMenu(true);
			if(secondFragment != null) secondFragment.setHasOptionsMenu(false);
		}
	}

	private void initializeContainers() {
		// Child order sets drawing order, so the second container is drawn above the upcoming one,
		// which is drawn above the main one.
		removeAllViews();
		List<LinearLayout> views = new ArrayList<>();

		mainFragmentContainer = new LinearLayout(this.getContext());
		mainFragmentContainer.setId(main_container_id);
		upcomingFragmentContainer = new LinearLayout(this.getContext());
		upcomingFragmentContainer.setId(upcoming_container_id);
		secondFragmentContainer = new LinearLayout(this.getContext());
		secondFragmentContainer.setId(second_container_id);

		views.add(mainFragmentContainer);
		views.add(upcomingFragmentContainer);
		views.add(secondFragmentContainer);

		mainFragmentContainer.setDrawingCacheEnabled(true);
		upcomingFragmentContainer.setDrawingCacheEnabled(true);
		secondFragmentContainer.setDrawingCacheEnabled(true);

		for (LinearLayout l : views) {
			addView(l);
		}
	}

	public ForwardPagerAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ForwardPagerAdapter adapter) {
		this.adapter = adapter;
		reload();

		// The containers must exist before arrangeFragments adds the main fragment to
		// main_container_id.
		initializeContainers();

		currentDisplayIndex = 0;
		arrangeFragments();
	}

	public void reload() {
	}

	private void arrangeFragments() {
		final int mainContainerOffset = 0;
		// Any non-zero delta counts as a drag in progress, and that is what triggers loading the
		// upcoming fragment.
		boolean isMoving =  currentScrollDelta != 0;

		if (adapter != null) {
			FragmentManager fm = adapter.getFragmentManagerForPager();
			FragmentTransaction ft = fm.beginTransaction();
			if (currentDisplayIndex == 0) {
				if (mainFragment == null) {
					mainFragment = adapter.getMainFragment();
					ft.add(main_container_id, mainFragment);
				}
			}

			if (currentDisplayIndex == 1) {
				if (secondFragment == null) {
					// The second page is requested with a null predecessor.
					secondFragment = adapter.getNextItemAfterItem(null);
					ft.add(second_container_id, secondFragment);
					if(secondFragment instanceof ReferenceToPager){
						((ReferenceToPager)secondFragment).setPager(this);
					}
				}
			}

			if (currentDisplayIndex == 1 && isMoving) {
				if (upcomingFragment == null) {
					upcomingFragment = adapter.getNextItemAfterItem(secondFragment);
					// When the adapter has nothing after the second page, a forward drag is
					// cancelled by zeroing the delta, while a backward drag still goes ahead.
					if (upcomingFragment == null) {
						if(currentScrollDelta > 0){
							currentScrollDelta = 0;
							isMoving = false;
						}
					} else {
						ft.add(upcoming_container_id, upcomingFragment);
						if (upcomingFragment instanceof ReferenceToPager) {
							((ReferenceToPager) upcomingFragment).setPager(this);
						}
					}
				}
			}
			ft.commitAllowingStateLoss();

			if(upcomingFragment != null) upcomingFragment.setHasOptionsMenu(false);

			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(CENTER_IN_PARENT);

			if (currentDisplayIndex > 0) {
				// Dragging back from index 1 gives a negative delta that grows the main page from
				// 0.7 toward full size; e.g. delta -500 at width 1000 gives scale 0.85 and alpha
				// 0.5.
				float scale = 0.7f + (0.3f * ((currentScrollDelta * -1) / (float) getMeasuredWidth()));
				mainFragmentContainer.setScaleX(scale);
				mainFragmentContainer.setScaleY(scale);
				float alpha = ((currentScrollDelta * -1) / (float) getMeasuredWidth());
				mainFragmentContainer.setAlpha(alpha);
			} else if(currentDisplayIndex != 0 || currentScrollDelta == 0){
				mainFragmentContainer.setScaleX(1f);
				mainFragmentContainer.setScaleY(1f);
			}

			mainFragmentContainer.setTranslationX(mainContainerOffset);
			mainFragmentContainer.setLayoutParams(params);

			if (getMeasuredWidth() > 0) {
				mainFragmentContainer.setAlpha(1 - (float) mainContainerOffset / (float) getMeasuredWidth());
			}

			boolean hasStartedScrolling = (currentScrollDelta > 0);
			if (currentDisplayIndex == 1) {
				LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				params2.addRule(CENTER_IN_PARENT);

				secondFragmentContainer.setLayoutParams(params2);
				secondFragmentContainer.setAlpha(1);

				// Forward drags move the second page left and fade it; e.g. delta 250 at width
				// 1000 gives translation -250 and alpha 0.75. Backward drags move it right by the
				// drag distance.
				if(isMoving){
					float delta = Math.abs(currentScrollDelta) * 1.0f;
					float alpha = delta / getMeasuredWidth();
					if (hasStartedScrolling) {
						secondFragmentContainer.setPivotX(0);
						mainFragmentContainer.setAlpha(0f);
						secondFragmentContainer.setTranslationX(-1.0f * alpha * getMeasuredWidth());
						secondFragmentContainer.setAlpha(1 - alpha);

					} else {
						secondFragmentContainer.setPivotX(secondFragmentContainer.getWidth());
						secondFragmentContainer.setTranslationX(alpha * getMeasuredWidth());
					}
				} else {
					secondFragmentContainer.setRotationY(0);
				}
			} else {
				secondFragmentContainer.setAlpha(0);
			}

			if(currentDisplayIndex == 1 && hasStartedScrolling) {
				LayoutParams params2 = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				params2.addRule(CENTER_IN_PARENT);

				upcomingFragmentContainer.setLayoutParams(params2);
				upcomingFragmentContainer.setAlpha(1);

				float delta = Math.abs(currentScrollDelta) * 1.0f;
				float alpha = delta / getMeasuredWidth();

				upcomingFragmentContainer.setAlpha(0.7f + (alpha * 0.3f));
				// The upcoming page slides in from the right edge by the drag distance, e.g. 1000
				// - 250 = 750.
				upcomingFragmentContainer.setTranslationX(getMeasuredWidth() - (getMeasuredWidth() * alpha));
			} else {
				upcomingFragmentContainer.setAlpha(0);
			}

			upcomingFragmentContainer.setAlpha(1f);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The layout values depend on the measured width, so they are computed again after a size
		// change.
		arrangeFragments();
	}

	public void setPage(int index) {
		currentDisplayIndex = index;
		arrangeFragments();
		// Pending transactions run first so the fragments are attached before finalizeScroll
		// notifies them.
		adapter.getFragmentManagerForPager().executePendingTransactions();
		finalizeScroll(true);
		currentScrollDelta = 0;
	}

	public int getPage() {
		return currentDisplayIndex;
	}

	private void handleHorizontalScroll() {
		// The whole drag summed since DOWN becomes the page offset.
		currentScrollDelta = (int)deltaX;
		arrangeFragments();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			deltaX = 0;
			deltaY = 0;

			lastX = ev.getX();
			lastY = ev.getY();

			touchState = TOUCH_STATE_UNDEFINED;

		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			deltaX += lastX - ev.getX();
			deltaY += lastY - ev.getY();

			lastX = ev.getX();
			lastY = ev.getY();

			if (touchState == TOUCH_STATE_UNDEFINED) {
				if (Math.abs(deltaX) > SCROLL_DECISION_WIDTH
						&& (Math.abs(deltaX) > Math.abs(deltaY))) {
					touchState = TOUCH_STATE_SCROLLING_X;
				} else if (Math.abs(deltaY) > SCROLL_DECISION_WIDTH
						&& (Math.abs(deltaX) < Math.abs(deltaY))) {

					touchState = TOUCH_STATE_SCROLLING_Y;
				}
			}

			if (touchState == TOUCH_STATE_SCROLLING_Y) {
				super.onTouchEvent(ev);
			} else if (touchState == TOUCH_STATE_SCROLLING_X) {
				// Handle Horizontal touch
				if(shouldHandleTouches()) {
					handleHorizontalScroll();
				}
			}
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// A release without any horizontal offset keeps the current page and starts no
			// animation.
			if(Math.abs(currentScrollDelta) > 0) {
				finalizeScroll();
			}
			currentScrollDelta = 0;
		}

		// Always consuming lets this view keep receiving the gesture after DOWN.
		return true;
	}

	public void instantlyReplaceFragment(Fragment f) {
		// A full-width forward offset makes finalizeScroll go past the current page; at index 1,
		// arrangeFragments loads the upcoming fragment, and the snap to target 2 then cycles it
		// into the second slot.
		currentScrollDelta = getWidth();
		arrangeFragments();

		finalizeScroll(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every event goes through the tracking logic first, including events headed for children,
		// so the direction is known when deciding whether to intercept.
		onTouchEvent(event);
		return touchState == TOUCH_STATE_SCROLLING_X && shouldHandleTouches();
	}

	interface SwipeStates {
		public void setIsPrimaryFragment(boolean b);
	}

	interface ReferenceToPager {
		public void setPager(ForwardSwipePager pager);
	}

	/**
	 * Supplies the main fragment, the fragment after a given one, and the FragmentManager used for
	 * every transaction; a null next item ends forward dragging.
	 */
	interface ForwardPagerAdapter {
		public Fragment getMainFragment();
		public Fragment getNextItemAfterItem(Fragment f);
		public FragmentManager getFragmentManagerForPager();
	}
}
