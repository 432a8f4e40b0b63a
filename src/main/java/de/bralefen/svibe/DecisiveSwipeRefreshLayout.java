package de.bralefen.svibe;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Splits each gesture into a horizontal or vertical scroll. Vertical moves reach the refresh
 * handling; horizontal moves go straight to the first child.
 */
public class DecisiveSwipeRefreshLayout extends SwipeRefreshLayout {
    float x;
    private float startX, startY;
    private float lastX, lastY;
    private float deltaX, deltaY;
    private int touchState = TOUCH_STATE_REST;

	private static final int SCROLL_DECISION_WIDTH = 5;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_UNDEFINED = 1;
    private static final int TOUCH_STATE_SCROLLING_X = 2;
    private static final int TOUCH_STATE_SCROLLING_Y = 3;
    
    // Decides per gesture whether the touch is a horizontal or a vertical scroll.
    // Vertical scrolls are handled by the SwipeRefreshLayout, horizontal scrolls
    // are passed on to the first child.

    public DecisiveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean processed = true;
        
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            deltaX = 0;
            deltaY = 0;
            
            startX = ev.getX();
            startY = ev.getY();
            lastX = ev.getX();
            lastY = ev.getY();
            
            touchState = TOUCH_STATE_UNDEFINED;
            
            processed = super.onTouchEvent(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Deltas are last minus current and add up from ACTION_DOWN, so a finger moving left
            // gives a positive deltaX.
            deltaX += lastX - ev.getX();
            deltaY += lastY - ev.getY();
            
            lastX = ev.getX();
            lastY = ev.getY();

            if (touchState == TOUCH_STATE_UNDEFINED) {
                // We don't know yet which event we have.
                Log.e("Touch", "Touch State Undefined");
                // An axis wins only when it passes 5 px and is strictly larger. For example,
                // deltaX 6 and deltaY 4 gives X, but equal values stay undecided.
                if (Math.abs(deltaX) > SCROLL_DECISION_WIDTH && (Math.abs(deltaX) > Math.abs(deltaY))) {
                    // X Scroll
                	Log.e("Touch", "Captured X Scroll (Swipe)");
                    touchState = TOUCH_STATE_SCROLLING_X;
                } else if (Math.abs(deltaY) > SCROLL_DECISION_WIDTH && (Math.abs(deltaX) < Math.abs(deltaY))) {
                    // Y Scroll
                	Log.e("Touch", "Captured Y Scroll (Regular ListView)");
                    touchState = TOUCH_STATE_SCROLLING_Y;
                } else {
                    // Not decided yet
                    return super.onTouchEvent(ev);
                }
            }

            if (touchState == TOUCH_STATE_SCROLLING_Y) {
            	Log.e("SWP", "Handle Y Scroll event");
                processed = super.onTouchEvent(ev);
            } else if (touchState == TOUCH_STATE_SCROLLING_X) {
            	Log.e("SWP", "Handle X Scroll event");
            	// In the X state the refresh layout gets no MOVE events, and processed stays true.
            	if(getChildCount() > 0){
					View child = getChildAt(0);
					child.onTouchEvent(ev); // We already know we are horizontal scrolling, so pass this
											// directly to the child.
            	}
            }
        } else {
        	Log.e("SWP", "Dispatching other touch.");
			// UP, CANCEL and other actions reach the child only after a direction was chosen, but
			// super always gets them. touchState is reset only by the next ACTION_DOWN.
			if(touchState != TOUCH_STATE_UNDEFINED) {
				if(getChildCount() > 0){
					View child = getChildAt(0);
	                child.onTouchEvent(ev); // The scroll direction was decided, so pass this
											// to the child as well.
				}
			}
        	super.onTouchEvent(ev);
        }
        
        return processed;
    }

    // Only intercept when the SwipeRefreshLayout wants to and the gesture is a horizontal scroll.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event) && touchState == TOUCH_STATE_SCROLLING_X;
    }

}
