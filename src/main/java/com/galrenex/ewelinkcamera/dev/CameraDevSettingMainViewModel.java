/*
 * ViewModel subclass with no fields or methods; it holds no state.
 */
package com.galrenex.ewelinkcamera.dev;

import androidx.lifecycle.ViewModel;

public class CameraDevSettingMainViewModel extends ViewModel {
}
