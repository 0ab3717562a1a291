/*
 * Opens the system's sound recorder screen by starting an activity for the record-sound intent
 * action.
 */
package com.study.media;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

public class Recorder {
  //调度系统录音界面
  public static void startSystem(Activity activity){
    activity.startActivity(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION));
  }

}
