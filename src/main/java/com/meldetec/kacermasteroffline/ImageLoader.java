/*
 * Looks up a drawable by resource id and sets it on the given ImageView.
 */
package com.meldetec.kacermasteroffline;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Sets a drawable resource as an ImageView's image.
 */
final class ImageLoader {
    static void loadImage(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
