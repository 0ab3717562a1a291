/*
 * Package-private class whose one method, core, has an empty body.
 */
package org.webrtc;

class EglStudy {
  public void core(){
  }
}
