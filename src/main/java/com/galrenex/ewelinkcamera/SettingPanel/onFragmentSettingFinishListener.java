/*
 * Callback a settings host implements to receive a result string such as UserInfoFragment.LOGOUT.
 */
package com.galrenex.ewelinkcamera.SettingPanel;

public interface onFragmentSettingFinishListener {
    void onFragmentSettingFinish(String value);
}
