package com.renrilin.advantage.launcher.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The launcher drawer's pager: swiping can be switched off, and it remembers the page shown
 * before the current one so that a page opened from another can fall back to it.
 */
class LockableViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var swipeable = true
    var previousItem = 0
        private set

    fun setSwipeable(swipeable: Boolean) {
        this.swipeable = swipeable
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        if (item != currentItem) previousItem = currentItem
        super.setCurrentItem(item, smoothScroll)
    }

    override fun setCurrentItem(item: Int) {
        setCurrentItem(item, true)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = swipeable && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = swipeable && super.onTouchEvent(ev)
}
