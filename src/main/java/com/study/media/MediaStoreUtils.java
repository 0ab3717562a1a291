/*
 * Builds ContentValues holding a display name and the current time as the modified date for an
 * image entry.
 */
package com.study.media;

import android.content.ContentValues;
import android.provider.MediaStore;

public class MediaStoreUtils {
  public void insertMotion(String currentFile){
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, currentFile);
    values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis());
  }
}
