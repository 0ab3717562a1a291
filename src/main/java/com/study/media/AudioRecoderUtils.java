/*
 * A class whose only method, iinit, has an empty body.
 */
package com.study.media;

public class AudioRecoderUtils {
  public void iinit(){
  }
}
