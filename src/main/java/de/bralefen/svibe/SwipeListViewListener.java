/*
 * Callback contract for a swipeable list: front and back view clicks, swipe open, close and move
 * progress, dismissals, choice mode changes, reaching either end of the list, and a per-position
 * query for the swipe mode.
 */
package de.bralefen.svibe;

public interface SwipeListViewListener {
	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceStarted();

	void onChoiceEnded();

	void onFirstListItem();

	void onLastListItem();

	int onChangeSwipeMode(int position);
}
