// Stand-in for the com.youth.banner library (not served by any registry here): only what the app calls.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

import java.io.Serializable;

/**
 * Makes the view that shows one banner image and puts an image (any object the loader
 * understands: resource id, URL, ...) into it.
 */
public interface ImageLoaderInterface<T extends View> extends Serializable {

    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
