// Stand-in for the page-curl library's view, without the curl: a plain View that draws the current
// page's bitmaps from the PageProvider and turns to the next or previous page on a horizontal fling
// or setCurrentIndex, calling the listeners. In two-page mode the left half shows the back of the
// previous page (of the zero page before page 0) and the right half the front of the current page.
package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class CurlView extends View {
    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index);

        void updateZeroPage(CurlPage page, int width, int height);
    }

    public interface OnIndexChangeListener {
        void onIndexChange(int index);

        /** A forward turn was asked for past the last page allowed. */
        void onLastPageReached(int index);
    }

    public interface OnStartChangingPageListener {
        /** Returns true to keep the current page. */
        boolean onStartChangeingPage(int fromIndex, int toIndex);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GestureDetector mGestures;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRect = new Rect();
    private PageProvider mProvider;
    private OnIndexChangeListener mIndexListener;
    private OnStartChangingPageListener mStartListener;
    private int mViewMode = SHOW_ONE_PAGE;
    private boolean mAllowLastPageCurl = true;
    private boolean mRenderLeftPage = true;
    private volatile int mIndex;
    private volatile boolean mTurnPending;
    // The pages drawn; loaded again from the provider in onDraw once marked invalid.
    private volatile boolean mPagesValid;
    private CurlPage mLeft;
    private CurlPage mRight;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                setCurrentIndex(mIndex + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setPageProvider(PageProvider provider) {
        mProvider = provider;
        invalidatePages();
    }

    public void setOnIndexChangeListener(OnIndexChangeListener listener) {
        mIndexListener = listener;
    }

    public void setOnStartChangingPageListener(OnStartChangingPageListener listener) {
        mStartListener = listener;
    }

    public int getViewMode() {
        return mViewMode;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        invalidatePages();
    }

    /** Whether the last page may be turned, leaving an empty right page. */
    public void setAllowLastPageCurl(boolean allow) {
        mAllowLastPageCurl = allow;
    }

    public void setRenderLeftPage(boolean render) {
        mRenderLeftPage = render;
        invalidatePages();
    }

    public int getCurrentIndex() {
        return mIndex;
    }

    public boolean isLastPage() {
        return mIndex >= getPageCount() - 1;
    }

    /** True from a setCurrentIndex until its page is shown on the UI thread. */
    public boolean isAutoTurnActive() {
        return mTurnPending;
    }

    /**
     * Turns to {@code index}; callable from any thread. The start listener is asked on the calling
     * thread and may keep the page; the page is then shown and the index listener told on the UI
     * thread, or past the last page allowed, told that the last page was reached.
     */
    public void setCurrentIndex(final int index) {
        final int from = mIndex;
        final int count = getPageCount();
        if (index < 0 || index == from || count == 0) {
            return;
        }
        // asked first, so that a turn away from the last page may be kept there too
        if (mStartListener != null && mStartListener.onStartChangeingPage(from, index)) {
            return;
        }
        if (index > (mAllowLastPageCurl ? count : count - 1)) {
            if (index > from && mIndexListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIndexListener.onLastPageReached(count - 1);
                    }
                });
            }
            return;
        }
        mIndex = index;
        mTurnPending = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTurnPending = false;
                invalidatePages();
                if (mIndexListener != null) {
                    mIndexListener.onIndexChange(index);
                }
            }
        });
    }

    /** Shows {@code index} at once, without calling any listener. */
    public void setCurrentIndexWithoutCurl(int index) {
        mIndex = index;
        invalidatePages();
    }

    /** Drops the page bitmaps; onResume loads them again. */
    public void onPause() {
        mPagesValid = false;
        mLeft = null;
        mRight = null;
    }

    public void onResume() {
        invalidatePages();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPagesValid = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mPagesValid) {
            loadPages();
        }
        final int w = getWidth();
        if (mViewMode == SHOW_TWO_PAGES) {
            drawSide(canvas, mLeft, CurlPage.SIDE_BACK, 0, w / 2);
            drawSide(canvas, mRight, CurlPage.SIDE_FRONT, w / 2, w);
        } else {
            drawSide(canvas, mRight, CurlPage.SIDE_FRONT, 0, w);
        }
    }

    private void invalidatePages() {
        mPagesValid = false;
        postInvalidate();
    }

    private int getPageCount() {
        return mProvider == null ? 0 : mProvider.getPageCount();
    }

    private void loadPages() {
        mPagesValid = true;
        mLeft = null;
        mRight = null;
        final int index = mIndex;
        final int count = getPageCount();
        final boolean two = mViewMode == SHOW_TWO_PAGES;
        final int w = two ? getWidth() / 2 : getWidth();
        final int h = getHeight();
        if (count == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (index < count) {
            mRight = new CurlPage();
            mProvider.updatePage(mRight, w, h, index);
        }
        if (two && mRenderLeftPage && index <= count) {
            mLeft = new CurlPage();
            if (index == 0) {
                mProvider.updateZeroPage(mLeft, w, h);
            } else {
                mProvider.updatePage(mLeft, w, h, index - 1);
            }
        }
    }

    private void drawSide(Canvas canvas, CurlPage page, int side, int left, int right) {
        final Bitmap bitmap = page == null ? null : page.getTexture(side);
        if (bitmap != null && !bitmap.isRecycled()) {
            mRect.set(left, 0, right, getHeight());
            canvas.drawBitmap(bitmap, null, mRect, mPaint);
        }
    }
}
