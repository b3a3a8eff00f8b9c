/*
 * Both of ViewPager's touch entry points are gated by one flag that setSwipeLocked sets. The flag
 * is read on every event, so a lock or unlock applies from the next touch.
 */
package com.elsazo.safewatch_kiddo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off. Pages can still be changed in code.
 */
public class LockableViewPager extends ViewPager {

    private boolean swipeLocked = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeLocked && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false while locked means the pager never takes a gesture from its children, so
        // taps inside a page still reach that page's views.
        return !swipeLocked && super.onInterceptTouchEvent(ev);
    }
}
