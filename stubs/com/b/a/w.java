// Stand-in for an image loader under its obfuscated name, handing on to Picasso:
// w.a(context) is Picasso.with(context) and a(url) starts a request (see y). Store images come
// from the address set for the store (standin.StoreAddress).
package com.b.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

import standin.StoreAddress;

public final class w {
    private final Picasso mPicasso;

    private w(Picasso picasso) {
        mPicasso = picasso;
    }

    /** The loader of the application that {@code context} belongs to. */
    public static w a(Context context) {
        return new w(Picasso.with(context));
    }

    /** Starts a request for the image at {@code url}. */
    public y a(String url) {
        return new y(mPicasso.load(StoreAddress.rewrite(url)));
    }
}
