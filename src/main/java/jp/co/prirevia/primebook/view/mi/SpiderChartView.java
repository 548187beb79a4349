/*
 * Draws a radar chart with spokes from a centre point to each category's outer axis position, six
 * dashed rings at 0 to 100 percent of the radius, the categories' own drawing, and a label box
 * (text lines over an optional bitmap) just past each spoke end. onSizeChanged works out the chart
 * size and centre from the first category's label box, rebuilds both paths and hands the same
 * geometry to categories.initPaths, so it must run before onDraw. A touch release hit-tests the
 * same label boxes and reports the index to the listener. saveGraphToFile renders the view to a
 * JPEG.
 */
package jp.co.prirevia.primebook.view.mi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class SpiderChartView extends View {
    static final String TAG = SpiderChartView.class.getSimpleName();

    private Paint mAxisConnectionPaint;
    private Path mAxisConnectionPath;
    private Paint mCategoryAxisPaint;
    private Paint mCategoryAxisLabelPaint;
    private Path mCategoryAxisPath;

    /**
     * Read only by init when it builds the label paint, so a change takes effect through the
     * setters, which call init again.
     */
    private float labelSize = 20;
    private int labelStyle = Typeface.BOLD;
    private String labelFontname = "Helvetica";

    /**
     * Starts empty, so size() is 0 and the loops over categories draw nothing until setCategories
     * supplies a list.
     */
    private SpiderChartCategoryList categories = new SpiderChartCategoryList(new HashSet<SpiderChartCategory>());

    // Dimensions and position values
    private float size;
    /**
     * Horizontal centre is w / 2 with integer division, set in onSizeChanged.
     */
    private float middleX;
    /**
     * Vertical centre is the padding plus half the chart size, not h / 2, so the chart sits at the
     * top of a tall view.
     */
    private float middleY;

    // Listeners
    private OnCategoryClickListener onCategoryClickListener;

    /**
     * position is the category index as used by the categories accessors.
     */
    public interface OnCategoryClickListener {
        public void onCategoryClick(int position);
    }

    public SpiderChartView(Context c) {
        super(c);
        init();
    }

    public SpiderChartView(Context context, AttributeSet as) {
        super(context, as);
        init();
    }

    public SpiderChartView(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
        init();
    }

    /**
     * Adds one closed polygon through every axis end, scaled toward the centre by percentage.
     * Example: size 200, percentage 40, point.x 1 gives x = middleX + 100 * 0.4 * 1 = middleX +
     * 40.
     */
    private void addAxisConnectionToPath(Path path, int percentage) {
        float firstX = -1;
        float firstY = -1;
        float actualPercentage = ((float) percentage / 100.0f);
        for (int i = 0; i < categories.size(); i++) {
            PointF point = this.categories.getOuterUnscaledAxisPosition(i);
            float x = middleX + (size / 2) * actualPercentage * point.x;
            float y = middleY + (size / 2) * actualPercentage * point.y;

            if (i == 0) {
                path.moveTo(x, y);
                firstX = x;
                firstY = y;
            } else {
                path.lineTo(x, y);
            }
        }
        assert (firstX > 0 && firstY > 0);
        // Joins the last vertex back to the first to close the ring.
        path.lineTo(firstX, firstY);
    }

    private void drawLabels(Canvas canvas) {
        // Puts each label anchor 10 percent beyond the spoke end; getHorizontalPadding,
        // getVerticalPadding and onTouchEvent use the same 1.1.
        float scale = 1.1f;
        for (int i = 0; i < categories.size(); i++) {
            String name = categories.getCategoryName(i) + "\n" + categories.getDescription(i);
            name = name.replace("\r\n", "\n");
            String[] lines = name.split("\n");

            PointF point = this.categories.getOuterUnscaledAxisPosition(i);

            Bitmap labelImage = categories.getCategoryBitmap(i);

            int textBoxHeight = getAxisLabelHeight(lines);
            int textBoxWidth = getAxisLabelWidth(lines);

            int imageBoxHeight = (labelImage == null) ? 0 : labelImage.getHeight();
            int imageBoxWidth = (labelImage == null) ? 0 : labelImage.getWidth();

            // The box stacks the text above the image, so its width is the wider of the two and
            // its height is their sum.
            int boubleBoxWidth = Math.max(textBoxWidth, imageBoxWidth);
            int boubleBoxHeight = imageBoxHeight + textBoxHeight;

            float correctionX = 0;
            float correctionY = 0;

            // A spoke with near-zero x centres the box on it; a leftward spoke shifts the box its
            // full width left so it grows away from the chart. Example: width 80, point.x -0.5
            // gives correctionX -80. The halving is integer division, so 81 gives -40.
            if (Math.abs(point.x) < 0.00001f) {
                correctionX = -boubleBoxWidth / 2;
            } else if (point.x < 0) {
                correctionX = -boubleBoxWidth;
            }

            if (Math.abs(point.y) < 0.00001f) {
                correctionY = -boubleBoxHeight / 2;
            } else if (point.y < 0) {
                correctionY = -boubleBoxHeight;
            }

            // x and y are the top-left corner of the label box.
            float x = middleX + correctionX + (size / 2) * scale * point.x;
            float y = middleY + correctionY + (size / 2) * scale * point.y;

            // Starts at minus the ascent so the first pass brings height back to about 0. With
            // ascent -15 and descent 4, baselines fall at y, y + 19 and y + 38, and height ends
            // just under the last baseline.
            int height = -(int) Math.abs(mCategoryAxisLabelPaint.ascent());
            for (int j = 0; j < lines.length; j++) {
                height += Math.abs(mCategoryAxisLabelPaint.ascent());
                Rect bounds = new Rect();
                mCategoryAxisLabelPaint.getTextBounds(lines[j], 0, lines[j].length(), bounds);
                // Centres each line horizontally within the box width.
                canvas.drawText(lines[j], x + (boubleBoxWidth - bounds.width()) / 2, y + height, mCategoryAxisLabelPaint);
                height = (int) (height + Math.abs(mCategoryAxisLabelPaint.descent()));
            }

            if (labelImage != null) {
                // The image goes directly below the last text line, centred in the box.
                canvas.drawBitmap(labelImage, x + (boubleBoxWidth - labelImage.getWidth()) / 2, y + height, null);
            }
        }
    }

    /**
     * Each += casts back to int, so the sum is truncated per line. Example: ascent -15.5 and
     * descent 4.2 give 19, then 38, for two lines.
     */
    private int getAxisLabelHeight(String[] lines) {
        int textBoxHeight = 0;
        for (int j = 0; j < lines.length; j++) {
            // ascent() is negative, so each line adds minus the ascent plus the descent, the step
            // from one baseline to the next in drawLabels.
            textBoxHeight += -mCategoryAxisLabelPaint.ascent() + mCategoryAxisLabelPaint.descent();
        }
        return textBoxHeight;
    }

    /**
     * Returns the widest line measured by getTextBounds, or 0 for an empty array.
     */
    private int getAxisLabelWidth(String[] lines) {
        int textBoxWidth = 0;
        for (int j = 0; j < lines.length; j++) {
            Rect bounds = new Rect();
            mCategoryAxisLabelPaint.getTextBounds(lines[j], 0, lines[j].length(), bounds);
            textBoxWidth = Math.max(textBoxWidth, bounds.width());
        }
        return textBoxWidth;
    }

    /**
     * Only the first category's label box is measured, so longer labels on other axes don't change
     * the padding. Example: box width 80, width 400 gives (80 + 0.1 * 400) / 1.1 = 109.
     */
    private int getHorizontalPadding(int width) {
        float scale = 1.1f;
        String name = categories.getCategoryName(0) + "\n" + categories.getDescription(0);
        name = name.replace("\r\n", "\n");
        String[] lines = name.split("\n");
        Bitmap labelImage = categories.getCategoryBitmap(0);

        int textBoxWidth = getAxisLabelWidth(lines);
        int imageBoxWidth = (labelImage == null) ? 0 : labelImage.getWidth();
        int boubleBoxWidth = Math.max(textBoxWidth, imageBoxWidth);

        return (int) ((boubleBoxWidth + (scale - 1) * width) / scale);
    }

    /**
     * Same formula as getHorizontalPadding but with the first label's text height plus image
     * height.
     */
    private int getVerticalPadding(int height) {
        float scale = 1.1f;
        String name = categories.getCategoryName(0) + "\n" + categories.getDescription(0);
        name = name.replace("\r\n", "\n");
        String[] lines = name.split("\n");
        Bitmap labelImage = categories.getCategoryBitmap(0);
        int textBoxHeight = 0;
        textBoxHeight = getAxisLabelHeight(lines);
        int imageBoxHeight = (labelImage == null) ? 0 : labelImage.getHeight();
        int boubleBoxHeight = imageBoxHeight + textBoxHeight;
        return (int) ((boubleBoxHeight + (scale - 1) * height) / scale);
    }

    /**
     * Builds all three paints from the current label fields. It is called from each constructor
     * and each label setter. Blur radius 1 softens the lines, and the dash pattern is 20 pixels
     * on, 5 off.
     */
    private void init() {

        mCategoryAxisPaint = new Paint(0);
        mCategoryAxisPaint.setColor(0xffcfcfcf);
        mCategoryAxisPaint.setStyle(Paint.Style.STROKE);
        mCategoryAxisPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        mCategoryAxisPaint.setStrokeWidth(2.0f);

        mAxisConnectionPaint = new Paint(0);
        mAxisConnectionPaint.setColor(0xffcfcfcf);
        mAxisConnectionPaint.setStyle(Paint.Style.STROKE);
        mAxisConnectionPaint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        mAxisConnectionPaint.setPathEffect(new DashPathEffect(new float[]{20, 5}, 0));
        mAxisConnectionPaint.setStrokeWidth(1.0f);

        mCategoryAxisLabelPaint = new Paint(0);
        mCategoryAxisLabelPaint.setColor(0xff666666);
        mCategoryAxisLabelPaint.setStyle(Paint.Style.FILL);
        mCategoryAxisLabelPaint.setTextSize(labelSize);
        Typeface font = Typeface.create(labelFontname, labelStyle);
        mCategoryAxisLabelPaint.setTypeface(font);

        // Requests a redraw with the new paints. Paths and padding are not recomputed here.
        invalidate();
    }

    /**
     * Six rings at 0, 20, 40, 60, 80 and 100 percent, all in one Path. The 0 percent ring
     * collapses onto the centre.
     */
    private void updateAxisConnectionPath() {
        this.mAxisConnectionPath = new Path();
        for (int percent = 0; percent <= 100; percent += 20) {
            addAxisConnectionToPath(mAxisConnectionPath, percent);
        }
    }

    /**
     * Each spoke begins with its own moveTo the centre, so the spokes are separate segments, not
     * one connected line.
     */
    private void updateCategoryAxisPath() {
        mCategoryAxisPath = new Path();
        for (int i = 0; i < categories.size(); i++) {
            PointF point = this.categories.getOuterUnscaledAxisPosition(i);

            float x = middleX + (size / 2) * point.x;
            float y = middleY + (size / 2) * point.y;

            mCategoryAxisPath.moveTo(middleX, middleY);
            mCategoryAxisPath.lineTo(x, y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layer order: spokes and rings first, then the categories' drawing over them, then the
        // labels on top.
        canvas.drawPath(mCategoryAxisPath, mCategoryAxisPaint);
        canvas.drawPath(mAxisConnectionPath, mAxisConnectionPaint);

        categories.draw(canvas);

        drawLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure modes are ignored. A size of 0 counts as unlimited, so the other dimension
        // decides, and the view is always a square of the smaller side.
        final int actualWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int actualHeight = MeasureSpec.getSize(heightMeasureSpec);
        int requiredWidth = Integer.MAX_VALUE;
        int requiredHeight = Integer.MAX_VALUE;

        if (actualWidth > 0) {
            requiredWidth = actualWidth;
        }

        if (actualHeight > 0) {
            requiredHeight = actualHeight;
        }

        setMeasuredDimension(Math.min(requiredWidth, requiredHeight), Math.min(requiredWidth, requiredHeight));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Takes the larger of the two paddings and applies it on both sides. Example: w 400, h
        // 500, padding 109 gives size 182, middleX 200 and middleY 109 + 91 = 200.
        int padding = Math.max(getHorizontalPadding(Math.min(w, h)), getVerticalPadding(Math.min(w, h)));
        size = Math.min(w, h) - padding * 2;
        middleX = w / 2;
        middleY = padding + size / 2;

        updateCategoryAxisPath();
        updateAxisConnectionPath();
        // Passes the same size and centre to the categories so their drawing lines up with the
        // spokes.
        categories.initPaths(size, middleX, middleY);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Rebuilds each label box exactly as drawLabels does, so a change to the layout there must
        // be mirrored here. Overlapping boxes each fire the listener.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            for (int i = 0; i < categories.size(); i++) {
                String name = categories.getCategoryName(i) + "\n" + categories.getDescription(i);
                name = name.replace("\r\n", "\n");
                String[] lines = name.split("\n");
                PointF point = categories.getOuterUnscaledAxisPosition(i);
                float scale = 1.1f;

                Bitmap labelImage = categories.getCategoryBitmap(i);

                int textBoxHeight = getAxisLabelHeight(lines);
                int textBoxWidth = getAxisLabelWidth(lines);

                int imageBoxHeight = (labelImage == null) ? 0 : labelImage.getHeight();
                int imageBoxWidth = (labelImage == null) ? 0 : labelImage.getWidth();

                int boubleBoxWidth = Math.max(textBoxWidth, imageBoxWidth);
                int boubleBoxHeight = imageBoxHeight + textBoxHeight;

                float correctionX = 0;
                float correctionY = 0;

                if (Math.abs(point.x) < 0.00001f) {
                    correctionX = -boubleBoxWidth / 2;
                } else if (point.x < 0) {
                    correctionX = -boubleBoxWidth;
                }

                if (Math.abs(point.y) < 0.00001f) {
                    correctionY = -boubleBoxHeight / 2;
                } else if (point.y < 0) {
                    correctionY = -boubleBoxHeight;
                }

                float x = middleX + correctionX + (size / 2) * scale * point.x;
                float y = middleY + correctionY + (size / 2) * scale * point.y;

                if (event.getX() >= x && event.getX() <= x + boubleBoxWidth && event.getY() >= y && event.getY() <= y + boubleBoxHeight) {
                    // Locks the same monitor as setOnCategoryClickListener, so the listener can't
                    // be swapped mid-call.
                    synchronized (this) {
                        if (onCategoryClickListener != null) {
                            onCategoryClickListener.onCategoryClick(i);
                        }
                    }
                }
            }
        }

        // Consuming every event, ACTION_DOWN included, is what lets the later ACTION_UP reach this
        // view.
        return true;
    }

    /**
     * Returns the absolute path of the image in the public Pictures folder. Returns null when
     * there is no external storage or the image could not be written.
     */
    public String saveGraphToFile(Activity activity, String filename) {
        // Stays null unless the file write finishes.
        String output = null;
        if (!PrimebookProvider.hasExternalStorage()) {
            Log.w(TAG, "No storage available, cannot create graph image");
        } else {
            final File destination = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), filename);

            // The bitmap uses the view's current width and height.
            Bitmap target = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            // Fills opaque white before drawing, so areas the view leaves transparent come out
            // white in the JPEG, which has no alpha.
            canvas.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
            this.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compresses at quality 50 into memory, then writes the bytes in one call.
            target.compress(Bitmap.CompressFormat.JPEG, 50, stream);

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(destination);
                fileOutputStream.write(stream.toByteArray());
                // Set only after write returns, so an IOException leaves the result null.
                output = destination.getAbsolutePath();
            } catch (IOException e) {
                Log.e(TAG, "Error writing mi_graph to internal storage");
            } finally {
                if (fileOutputStream != null) {
                    try {
                        // A flush or close failure is only logged and does not reset output.
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to flush/close mi_graph data to file.");
                    }
                }
            }
        }

        return output;
    }

    /**
     * Re-runs onSizeChanged with the current size so padding, both paths and categories.initPaths
     * match the new list.
     */
    public void setCategories(SpiderChartCategoryList newCategories) {
        if (newCategories == null) {
            throw new NullPointerException("Null is not supported in this method.");
        }

        categories = newCategories;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
        return;
    }

    /**
     * Rebuilds the paints only. Padding keeps the label sizes from the last onSizeChanged until
     * that runs again.
     */
    public void setLabelFont(String labelFontname) {
        if (labelFontname == null) {
            throw new NullPointerException("Font name was null.");
        }

        this.labelFontname = labelFontname;
        init();

    }

    public void setLabelSize(float labelSize) {
        // Zero is accepted; only negative sizes are rejected.
        if (labelSize < 0.0f) {
            throw new IllegalArgumentException("The size should be bigger than 0.");
        }

        this.labelSize = labelSize;
        init();
    }

    /**
     * Passed as the style to Typeface.create, for example Typeface.BOLD.
     */
    public void setLabelStyle(int labelStyle) {
        this.labelStyle = labelStyle;
        init();
    }

    public void setOnCategoryClickListener(OnCategoryClickListener onCategoryClickListener) {
        synchronized (this) {
            this.onCategoryClickListener = onCategoryClickListener;
        }
    }
}
