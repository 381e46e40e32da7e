/*
 * Logs the failing image URI and the exception message whenever Picasso fails to load an image.
 */
package com.qualeza.util;

import android.net.Uri;

import com.squareup.picasso.Picasso;

public class PicassoListner implements Picasso.Listener {
    @Override
    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
        Log.d("uri with error : " + uri.toString());
        Log.d("picasso error : " + exception.getLocalizedMessage());
    }
}
