/*
 * Package-private class whose play method has an empty body.
 */
package org.webrtc;

class PlayMusic {
  public void play() {
  }
}
