/*
 * A FrameLayout that steals every touch gesture from its children once SetSkipTouch(true) is
 * called. It still runs the default intercept logic first. With the flag false, which is the
 * default, it behaves like a plain FrameLayout.
 */
package jp.pelleria.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchSkippableFrameLayout extends FrameLayout
{
    public TouchSkippableFrameLayout(Context context) {
        super(context);
    }

    private boolean isSkipEnable = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        if(isSkipEnable) {
            // The base result is discarded. Returning true sends the rest of the gesture to this
            // layout's onTouchEvent and sends ACTION_CANCEL to the child that had it.
            super.onInterceptTouchEvent(ev);
            return true;
        }else{
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void SetSkipTouch(boolean enable){
        isSkipEnable = enable;
    }
}
