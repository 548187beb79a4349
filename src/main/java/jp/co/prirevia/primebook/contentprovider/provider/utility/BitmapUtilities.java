package jp.co.prirevia.primebook.contentprovider.provider.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads, scales, rounds and stores bitmaps, mostly of files behind content URIs.
 * <p>
 * Sizes: a bitmap is scaled to fit inside width x height, keeping its aspect ratio. A width or
 * height of 0 or less leaves that side free; with both free the bitmap keeps its own size.
 */
public final class BitmapUtilities {

    private static final String TAG = BitmapUtilities.class.getSimpleName();

    /** Bitmaps loaded with caching, by their URI; sized in KiB, an eighth of the heap. */
    private static final LruCache<Uri, Bitmap> CACHE =
            new LruCache<Uri, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(Uri key, Bitmap value) {
                    // This must stay in KiB, the unit of the limit above. For example, a 256 MiB
                    // heap gives a 32768 KiB cache. Integer division counts a bitmap under 1 KiB
                    // as 0.
                    return value.getByteCount() / 1024;
                }
            };

    private BitmapUtilities() {
    }

    /**
     * Loads the file behind the URI without caching.
     *
     * @return the bitmap, or null when there is no such file or it is no image
     */
    public static Bitmap loadFileBitmap(Context context, Uri uri, int width, int height, int cornerRadius) {
        return loadFileBitmap(context, uri, width, height, cornerRadius, false);
    }

    /**
     * Loads the file behind the URI. With caching, a bitmap cached for the URI is returned as it
     * is, and a newly loaded one is cached.
     *
     * @return the bitmap, or null when there is no such file or it is no image
     */
    public static Bitmap loadFileBitmap(Context context, Uri uri, int width, int height, int cornerRadius,
                                        boolean caching) {
        // A cache hit ignores width, height and cornerRadius. It returns the bitmap at whatever
        // size its first load made.
        Bitmap bitmap = caching ? loadFileBitmapFromCache(uri) : null;
        if (bitmap != null) {
            return bitmap;
        }
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // This pass only fills outWidth and outHeight and allocates no pixels. So the URI is
            // opened twice.
            options.inJustDecodeBounds = true;
            decode(resolver, uri, options);
            options.inSampleSize = getSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bitmap = decode(resolver, uri, options);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        // Each step recycles its input when it makes a new bitmap, so only the result stays
        // usable.
        bitmap = round(scale(bitmap, width, height), cornerRadius);
        if (caching) {
            // The cached object is the one returned, so a caller that recycles it also spoils the
            // cache entry.
            CACHE.put(uri, bitmap);
        }
        return bitmap;
    }

    /**
     * Returns the bitmap cached for the URI, or null.
     */
    public static Bitmap loadFileBitmapFromCache(Uri uri) {
        Bitmap bitmap = CACHE.get(uri);
        // A recycled bitmap cannot be drawn. Dropping it makes the next caching load decode the
        // file again.
        if (bitmap != null && bitmap.isRecycled()) {
            CACHE.remove(uri);
            return null;
        }
        return bitmap;
    }

    /**
     * Loads a drawable resource, scaled as described for this class.
     */
    public static Bitmap loadResourceBitmap(Context context, int width, int height, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        // Resource bitmaps are scaled but never rounded.
        return bitmap == null ? null : scale(bitmap, width, height);
    }

    /**
     * Reads an image from the stream, which is left open (e.g. a ZipInputStream at an entry).
     *
     * @param length the number of bytes to read, or -1 to read to the end of the stream
     * @return the bitmap, or null when the data is no image
     */
    public static Bitmap loadStreamBitmap(Context context, InputStream stream, int width, int height, int length,
                                          int cornerRadius) throws IOException {
        // The data is read into memory because it is decoded twice and a stream cannot be rewound.
        byte[] data = readBytes(stream, length);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = getSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return bitmap == null ? null : round(scale(bitmap, width, height), cornerRadius);
    }

    /**
     * Returns a new bitmap with the corners of the given one rounded; the given one is kept.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, int cornerRadius) {
        // ARGB_8888 keeps an alpha channel, so the corners cut off stay transparent.
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rect is the bitmap's own size, so the shader maps it one to one and CLAMP never
        // stretches edges.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                cornerRadius, cornerRadius, paint);
        return rounded;
    }

    /**
     * Loads the file behind the URI into the view, without caching, and shows the view's parent
     * again. The view keeps its image when there is no file.
     */
    public static void setFileBitmap(ImageView imageView, Uri uri, int width, int height, int cornerRadius) {
        setBitmap(imageView, uri, width, height, cornerRadius, false);
    }

    /**
     * Like setFileBitmap, but through the cache.
     */
    public static void setFileCacheBitmap(ImageView imageView, Uri uri, int width, int height, int cornerRadius) {
        setBitmap(imageView, uri, width, height, cornerRadius, true);
    }

    private static void setBitmap(ImageView imageView, Uri uri, int width, int height, int cornerRadius,
                                  boolean caching) {
        Bitmap bitmap = loadFileBitmap(imageView.getContext(), uri, width, height, cornerRadius, caching);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        ((View) imageView.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Writes the bitmap as PNG to the URI, and drops the URI's cached bitmap.
     */
    public static void saveFileBitmap(Context context, Uri uri, Bitmap bitmap) {
        // The cache entry is dropped first, so a later cached load reads the file again even if
        // this write fails.
        CACHE.remove(uri);
        OutputStream out = null;
        try {
            out = context.getContentResolver().openOutputStream(uri);
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + uri, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot write " + uri, e);
                }
            }
        }
    }

    /**
     * Sets the tile mode of a bitmap background again, since a repeating background loaded from
     * XML may be drawn stretched.
     */
    public static void fixBackgroundRepeat(View view) {
        // A null view or a non-bitmap background is left alone.
        Drawable background = view == null ? null : view.getBackground();
        if (background instanceof BitmapDrawable) {
            // mutate() keeps the change off other drawables that share this one's state.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) background.mutate();
            bitmapDrawable.setTileModeXY(bitmapDrawable.getTileModeX(), bitmapDrawable.getTileModeY());
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options)
            throws IOException {
        InputStream in = resolver.openInputStream(uri);
        // openInputStream may return null. Turning that into FileNotFoundException makes callers
        // treat it as a missing file.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Returns the largest power of two by which the image can be shrunk while staying at least
     * width x height (free sides left out).
     */
    private static int getSampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        if (width <= 0 && height <= 0) {
            return sampleSize;
        }
        // Halving goes on while every set side stays at least its target. For example, 4000x3000
        // with width 1000 and height 0 gives 4000/4=1000 and then stops at 4000/8=500, so the
        // sample size is 4 and the decode is 1000x750.
        while ((width <= 0 || options.outWidth / (sampleSize * 2) >= width)
                && (height <= 0 || options.outHeight / (sampleSize * 2) >= height)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Scales the bitmap to fit inside width x height; the given bitmap is recycled when a new one
     * is made.
     */
    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (width <= 0 && height <= 0) {
            return bitmap;
        }
        double factor;
        if (width <= 0) {
            factor = (double) height / bitmap.getHeight();
        } else if (height <= 0) {
            factor = (double) width / bitmap.getWidth();
        } else {
            // Taking the smaller factor makes both sides fit. For example, 1000x750 into 500x500
            // uses min(0.5, 0.667)=0.5 and gives 500x375.
            factor = Math.min((double) width / bitmap.getWidth(), (double) height / bitmap.getHeight());
        }
        // At least 1, because a very small factor could round a side to 0 and a bitmap needs
        // positive sizes.
        int newWidth = Math.max(1, (int) Math.round(bitmap.getWidth() * factor));
        int newHeight = Math.max(1, (int) Math.round(bitmap.getHeight() * factor));
        // An unchanged size returns the same object and does not recycle it.
        if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        // createScaledBitmap may hand back the same object, and recycling that would spoil the
        // result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Rounds the corners when cornerRadius is above 0; the given bitmap is then recycled.
     */
    private static Bitmap round(Bitmap bitmap, int cornerRadius) {
        if (cornerRadius <= 0) {
            return bitmap;
        }
        Bitmap rounded = createRoundedBitmap(bitmap, cornerRadius);
        bitmap.recycle();
        return rounded;
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        // A known length presizes the buffer. Otherwise it starts at 64 KiB and grows.
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 64 * 1024);
        byte[] buffer = new byte[8192];
        // Any negative length reads to the end of the stream.
        int remaining = length < 0 ? Integer.MAX_VALUE : length;
        // Stops at length bytes or at the end of the stream, whichever comes first. A shorter
        // stream gives fewer bytes without error.
        for (int n; remaining > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, remaining))) != -1; ) {
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
