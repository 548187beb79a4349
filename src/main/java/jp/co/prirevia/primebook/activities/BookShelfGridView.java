/*
 * GridView that gives every child a fixed row height and bottom padding, and paints a shelf image
 * behind each row. The shelf image is decoded once in the constructor, from the bookshelfImage
 * attribute or from book_shelf by default. Each size change rebuilds a row-sized copy, through a
 * NinePatchDrawable when the decoded image carries nine-patch data and by plain scaling otherwise.
 * dispatchDraw then tiles that copy downward one rowHeight at a time, aligned with the first
 * visible child, before the children are drawn over it.
 */
package jp.co.prirevia.primebook.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import jp.co.prirevia.primebook.R;

/**
 * Extended GridView for a book shelf.
 * Can draw background image repeated in vertical direction
 * and resize to surround items.
 */
public class BookShelfGridView extends GridView {

    /**
     * Pixel values, used directly by the one-argument constructor and as fallbacks when the
     * attributes are absent.
     */
    private final static int DEFAULT_PADDING_BOTTOM = 30;
    private final static int DEFAULT_ROW_HEIGHT = 300;
    private final static int DEFAULT_IMAGE = R.drawable.book_shelf;
    private final int rowHeight;
    private final int paddingBottom;
    /**
     * Source image, kept for the view's lifetime; every size change rescales from it.
     */
    private final Bitmap mOrigShelfBackground;
    /**
     * Row-sized copy built in onSizeChanged; it stays null until the first size change, so no
     * shelves are painted before then.
     */
    private Bitmap mShelfBackground;

    public BookShelfGridView(Context context) {
        super(context);
        rowHeight = DEFAULT_ROW_HEIGHT;
        mOrigShelfBackground = BitmapFactory.decodeResource(getResources(), DEFAULT_IMAGE);
        paddingBottom = DEFAULT_PADDING_BOTTOM;
    }

    public BookShelfGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.view_bookshelf_BookShelfGridView);
        // attribute indices: 0 = shelf image, 1 = row height, 2 = bottom padding
        int id = a.getResourceId(R.styleable.view_bookshelf_BookShelfGridView_bookshelfImage, DEFAULT_IMAGE);
        rowHeight = a.getDimensionPixelSize(R.styleable.view_bookshelf_BookShelfGridView_bookshelfRowHeight, DEFAULT_ROW_HEIGHT);
        mOrigShelfBackground = BitmapFactory.decodeResource(getResources(), id);
        paddingBottom = a.getDimensionPixelSize(R.styleable.view_bookshelf_BookShelfGridView_bookshelfRowPaddingBottom, DEFAULT_PADDING_BOTTOM);        
        a.recycle();
    }

    public BookShelfGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.view_bookshelf_BookShelfGridView);
        int id = a.getResourceId(R.styleable.view_bookshelf_BookShelfGridView_bookshelfImage, DEFAULT_IMAGE);
        rowHeight = a.getDimensionPixelSize(R.styleable.view_bookshelf_BookShelfGridView_bookshelfRowHeight, DEFAULT_ROW_HEIGHT);
        mOrigShelfBackground = BitmapFactory.decodeResource(getResources(), id);
        paddingBottom = a.getDimensionPixelSize(R.styleable.view_bookshelf_BookShelfGridView_bookshelfRowPaddingBottom, DEFAULT_PADDING_BOTTOM);     
        a.recycle();
    }

    /**
     * @return a nine-patched Bitmap scaled to {@code width} and {@code height}.
     * */
    private Bitmap getNinePatchBitmap(int width, int height, byte[] chunk) {
        if (chunk == null) {
            throw new NullPointerException("chunk was null.");
        }

        NinePatchDrawable npd = new NinePatchDrawable(getResources(),
                mOrigShelfBackground, chunk, new Rect(), null);
        npd.setBounds(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        npd.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * @return a normal (not nine-patched) Bitmap scaled to the view's width
     * and {@code height}.
     */
    private Bitmap getNormalBitmap(int width, int height) {
        final Matrix matrix = new Matrix();
        // Scales horizontally to the current view width and vertically to height. For example, a
        // 400×150 image in an 800-wide view with height 300 gets factors 2 and 2, giving 800×300.
        // When called from onSizeChanged, getWidth() already equals the new width.
        matrix.postScale((float) this.getWidth()
                / (float) mOrigShelfBackground.getWidth(), ((float) height)
                / (float) mOrigShelfBackground.getHeight());
        return Bitmap.createBitmap(mOrigShelfBackground, 0, 0,
                mOrigShelfBackground.getWidth(),
                mOrigShelfBackground.getHeight(),
                matrix, false);

    }   
    
    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        // Every child the grid adds gets rowHeight as its height and paddingBottom below,
        // overwriting whatever height and padding it arrived with, so its rows match the painted
        // shelf spacing.
        params.height = rowHeight;
        child.setPadding(0, 0, 0, paddingBottom);
        return super.addViewInLayout(child, index, params);
    }
    
    @Override
    protected boolean addViewInLayout(View child, int index,
            ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        params.height = rowHeight;
        child.setPadding(0, 0, 0, paddingBottom);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int y = 0;
        if (getChildCount() > 0) {
            // Starting from the first visible child's top keeps the shelves aligned while
            // scrolling; that top can be negative, which draws a partial shelf at the upper edge.
            y = getChildAt(0).getTop();
        }
        int height = getHeight();

        if (mShelfBackground != null) {
            // Example: top -120, height 1000 and rowHeight 300 draw at -120, 180, 480 and 780,
            // then stop at 1080.
            while (y < height) {
                canvas.drawBitmap(mShelfBackground, 0, y, null);
                y += rowHeight;
            }
        }

        // Children are drawn after the shelves, so the books appear on top of them.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The chunk is present only when the resource was compiled as a nine-patch (.9.png) image.
        final byte[] chunk = mOrigShelfBackground.getNinePatchChunk();
        if (chunk != null) {            
            mShelfBackground = getNinePatchBitmap(w, rowHeight, chunk);
        } else {
            mShelfBackground = getNormalBitmap(w, rowHeight);
        }
    }
}
