// Stand-in for the com.youth.banner library (not served by any registry here): only what the app calls.
package com.youth.banner.listener;

/**
 * Told which image was tapped (0-based position in the list given to Banner.setImages).
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
