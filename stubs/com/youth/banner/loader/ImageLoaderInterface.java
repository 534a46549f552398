/* Stand-in for Banner's ImageLoaderInterface (com.youth.banner.loader), written for this project: makes a page view and shows an image in it. */
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

public interface ImageLoaderInterface<T extends View> {
    void displayImage(Context context, Object path, T imageView);

    T createImageView(Context context);
}
