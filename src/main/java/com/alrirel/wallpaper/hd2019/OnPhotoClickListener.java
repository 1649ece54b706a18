/*
 * A one-method callback that is handed an int index.
 */
package com.alrirel.wallpaper.hd2019;

public interface OnPhotoClickListener {
    void onPhotoClick(int index);
}
