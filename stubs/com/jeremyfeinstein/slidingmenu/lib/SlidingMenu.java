// Stand-in for the SlidingMenu library's view: a FrameLayout holding the content and, over its
// left part, the menu ("behind") view, which showMenu and showContent show or hide at once.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mContent;
    private final FrameLayout mBehind;
    private OnOpenListener mOpenListener;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;
    private OnClosedListener mClosedListener;
    private Drawable mShadow;
    private int mShadowWidth;
    // Touch sliding is not rebuilt; the flag is only kept.
    private boolean mSlidingEnabled = true;

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(GONE);
        // Touches on the menu stay in the menu.
        mBehind.setClickable(true);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mBehind.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        if (isMenuShowing()) {
            return;
        }
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
        mBehind.setVisibility(VISIBLE);
        invalidate();
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    public void showContent() {
        showContent(true);
    }

    /** Nothing is animated, so {@code animate} changes nothing. */
    public void showContent(boolean animate) {
        if (!isMenuShowing()) {
            return;
        }
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }
        mBehind.setVisibility(GONE);
        invalidate();
        if (mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    /** The menu is this wide. */
    public void setBehindWidthRes(int resId) {
        mBehind.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(resId),
                LayoutParams.MATCH_PARENT));
    }

    /** This much of the content stays visible beside the menu. */
    public void setBehindOffsetRes(int resId) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.rightMargin = getResources().getDimensionPixelSize(resId);
        mBehind.setLayoutParams(lp);
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return mSlidingEnabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    /** A touch on the content left visible beside the open menu closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isMenuShowing() && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() >= mBehind.getRight()) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The shadow falls on the content at the menu's right edge.
        if (isMenuShowing() && mShadow != null && mShadowWidth > 0) {
            int right = mBehind.getRight();
            mShadow.setBounds(right, 0, right + mShadowWidth, getHeight());
            mShadow.draw(canvas);
        }
    }
}
