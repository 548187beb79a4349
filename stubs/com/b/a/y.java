// Stand-in for the obfuscated image loader's request, handing on to Picasso's RequestCreator.
package com.b.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public final class y {
    private final RequestCreator mRequest;

    y(RequestCreator request) {
        mRequest = request;
    }

    /** No fade-in when the image appears. */
    public y a() {
        mRequest.noFade();
        return this;
    }

    /** Scales the image to {@code width} x {@code height} pixels. */
    public y a(int width, int height) {
        mRequest.resize(width, height);
        return this;
    }

    /** Loads the image into {@code target}. */
    public void a(ImageView target) {
        mRequest.into(target);
    }
}
