/*
 * Turns off horizontal paging while the application reports a zoom, so pinch and pan gestures
 * reach the zoomed image instead of turning the page.
 */
package com.seldelia.batex.helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.seldelia.batex.BatexApplication;

/**
 * ViewPager that does not page while an instruction image is zoomed
 * (BatexApplication.getZoomSts()).
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isZoomed() {
        // Read on every touch event rather than cached, so a change in the zoom flag applies from
        // the next event without telling the pager.
        return ((BatexApplication) getContext().getApplicationContext()).getZoomSts();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While zoomed, the parent is never asked, so child views keep the whole gesture.
        return !isZoomed() && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !isZoomed() && super.onTouchEvent(event);
    }
}
