/*
 * Package-private AndroidX ViewModel with no state or methods.
 */
package com.galrenex.ewelinkcamera.WebRtc.model;

import androidx.lifecycle.ViewModel;

class MediaVidewModel extends ViewModel {
}
