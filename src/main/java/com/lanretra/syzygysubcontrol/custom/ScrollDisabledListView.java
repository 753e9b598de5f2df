/*
 * Keeps a ListView from scrolling vertically unless scrolling has been switched on. It does this
 * by changing touch events before they reach the list, not by blocking the list itself.
 */
package com.lanretra.syzygysubcontrol.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Single column ListView which can have vertical scrolling disabled.
 */
public class ScrollDisabledListView extends ListView {
    private float touchDownY;
    /**
     * Starts false, so a new list does not scroll until setScrollable(true) is called.
     */
    private boolean scrollable = false;

    public ScrollDisabledListView(Context context) {
        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int action = ev.getActionMasked() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Remembers where the gesture started, so later moves can be pinned to this
                // height.
                touchDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if(!scrollable) {
                    // Keeps the finger's X but resets Y to where the touch began, so the list sees
                    // no vertical travel to scroll by.
                    ev.setLocation(ev.getX(), touchDownY);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // While scrolling is off, extra fingers are reported as handled and never passed
                // on, so a second pointer cannot start a scroll.
                if(!scrollable) {
                    return true;
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }
}
