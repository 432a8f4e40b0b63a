/*
 * A ListView that sorts each gesture into horizontal or vertical once the finger has moved past a
 * small threshold. Vertical gestures scroll the list as usual. Horizontal gestures are forwarded
 * to the row under the point where the touch started, and the list takes the rest of them from its
 * children. The state lives in the start, last and summed delta coordinates and in touchState,
 * which ACTION_DOWN resets and ACTION_UP returns to rest.
 */
package de.bralefen.svibe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class EnhancedTouchListView extends ListView {
    float x;
    private float startX, startY;
    private float lastX, lastY;
    private float deltaX, deltaY;
    private int touchState = TOUCH_STATE_REST;

	private static final int SCROLL_DECISION_WIDTH = 10;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_UNDEFINED = 1;
    private static final int TOUCH_STATE_SCROLLING_X = 2;
    private static final int TOUCH_STATE_SCROLLING_Y = 3;
    
    public EnhancedTouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean processed = true;
        boolean dispatchedTouch = false;

        // Once the gesture is horizontal, every event, including the final UP, reaches the row
        // here, and dispatchedTouch keeps the UP branch from sending it a second time.
        if(touchState == TOUCH_STATE_SCROLLING_X){
        	// Catch scroll position
			dispatchTouchToListItem(ev);
			dispatchedTouch = true;
        }
        
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            deltaX = 0;
            deltaY = 0;
            
            startX = ev.getX();
            startY = ev.getY();
            lastX = ev.getX();
            lastY = ev.getY();
            
            touchState = TOUCH_STATE_UNDEFINED;
            
			dispatchTouchToListItem(ev);
            processed = super.onTouchEvent(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Deltas add up as last minus current, so moving the finger left makes deltaX
            // positive; e.g. moves from x 100 to 96 to 90 give deltaX 10, which is not yet more
            // than the threshold of 10.
            deltaX += lastX - ev.getX();
            deltaY += lastY - ev.getY();
            
            lastX = ev.getX();
            lastY = ev.getY();

            if (touchState == TOUCH_STATE_UNDEFINED) {
                // We don't know yet which event we have.
                if (Math.abs(deltaX) > SCROLL_DECISION_WIDTH && (Math.abs(deltaX) > Math.abs(deltaY))) {
                    // X Scroll
                    touchState = TOUCH_STATE_SCROLLING_X;
                } else if (Math.abs(deltaY) > SCROLL_DECISION_WIDTH && (Math.abs(deltaX) < Math.abs(deltaY))) {
                    // Y Scroll
                	
                    touchState = TOUCH_STATE_SCROLLING_Y;
                }
            }
            
            if (touchState == TOUCH_STATE_SCROLLING_Y) {
                super.onTouchEvent(ev);
            } else if (touchState == TOUCH_STATE_SCROLLING_X) {
				// Catch scroll offset
				processed = false;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP
					|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
	        	// The row gets UP whenever it was not already forwarded above, but gets CANCEL
	        	// only after the direction was decided.
	        	if(!dispatchedTouch && (touchState != TOUCH_STATE_UNDEFINED || ev.getAction() == MotionEvent.ACTION_UP)) {
		        	dispatchTouchToListItem(ev);
	        	}
	        	processed = super.onTouchEvent(ev);
	        	if(ev.getAction() == MotionEvent.ACTION_UP) {
	        		// Only UP returns to rest; after CANCEL the previous state stays until the
	        		// next DOWN.
	        		touchState = TOUCH_STATE_REST;
	        	}
        } else {
        	processed = super.onTouchEvent(ev);
        }

        return processed;
    }

	private void dispatchTouchToListItem(MotionEvent e) {
		// Forwards the event to the list item under the point where the touch started
		View v = null;
		// pointToPosition returns -1 when no row lies under the start point, and the adapter
		// position must be turned into a child index because only visible rows exist as child
		// views.
		int pos = pointToPosition((int) startX, (int) startY);
		if (pos > -1) {
			int firstPosition = getFirstVisiblePosition();
			int targetVisiblePosition = pos - firstPosition; // Index of the child view
			if (targetVisiblePosition >= 0 && targetVisiblePosition < getChildCount()) {
				v = getChildAt(targetVisiblePosition);
			} else {
				return; // no view to receive / pass the touch events
			}
		}
		if (v != null) {
			v.onTouchEvent(e);
		}
	}

    // Intercept the touch events once the gesture is a horizontal scroll.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true while horizontal takes the remaining events from the children, so they
        // reach onTouchEvent and are forwarded to the row from there.
        return touchState == TOUCH_STATE_SCROLLING_X;
    }

	interface ScrollableListItem {
		public void setOffset(int offset);
	}

}
