// Replaces youth banner's ImageLoader (library not served) for this project: the app's way of
// putting one banner image (path) into a page's ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
