// Stand-in for the page-curl library's page: holds the bitmap of its front and back side.
package fi.harism.curl;

import android.graphics.Bitmap;

public class CurlPage {
    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;
    public static final int SIDE_BOTH = 3;

    private Bitmap mFront;
    private Bitmap mBack;

    public void setTexture(Bitmap texture, int side) {
        if ((side & SIDE_FRONT) != 0) {
            mFront = texture;
        }
        if ((side & SIDE_BACK) != 0) {
            mBack = texture;
        }
    }

    /** The bitmap of {@link #SIDE_FRONT} or {@link #SIDE_BACK}, or null. */
    public Bitmap getTexture(int side) {
        return side == SIDE_BACK ? mBack : mFront;
    }
}
