/*
 * Preference screen built from R.xml.dev_main_fragment that turns some setting changes into the
 * same update broadcast CameraDevSettiingFragment sends. It listens to the app's default
 * SharedPreferences from onCreatePreferences until onDestroy, reacting to the isDevHostKey and
 * keyProgress keys. The commonKey list is handled by its own change listener before any value is
 * saved.
 */
package com.galrenex.ewelinkcamera.dev;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DevMainFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
  private static final String TAG = "DevMainFragment";

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setPreferencesFromResource(R.xml.dev_main_fragment,rootKey);
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    // Registered here and removed in onDestroy; both go through the application context's default
    // preferences, so they address the same SharedPreferences object.
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);




    ((ListPreference)findPreference("commonKey")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
          Intent i = new Intent("com.galrenex.ewelink.test.ws");
          JSONObject params = new JSONObject();
          // newValue is the chosen entry value as a string and must parse as a byte, -128 to 127;
          // e.g. "5" gives {"action":"update","params":{"commonKey":5}}, while other text throws
          // NumberFormatException, which the JSONException catch does not cover.
          params.put("commonKey", Byte.valueOf((String)newValue));
          JSONObject obj = new JSONObject();
          obj.put("action", "update");
          obj.put("params", params);
          i.putExtra("com.galrenex.ewelink.test.ws_extra", obj.toString());
          getActivity().sendBroadcast(i);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        ToastUtils.showToast(getActivity(), "commonKey:" + Byte.valueOf((String)newValue));
        ToastUtils.showToast(getActivity(), "commonKey:" + Byte.valueOf((String)newValue));
        // Returning false tells the preference library not to store newValue, so the list keeps
        // its old value and no shared-preference change is reported for it.
        return false;
      }
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    LogUtil.i(TAG, "on press s:" + key);

    if (key.equals(getString(R.string.isDevHostKey))) {
      // The toast asks the user to log out manually and kill the process; nothing else happens for
      // this key.
      ToastUtils.showToast(getContext(), "请手动退出登录并杀掉进程");
    } else if (key.equals("keyProgress")) {
      try {
        Intent i = new Intent("com.galrenex.ewelink.test.ws");
        JSONObject params = new JSONObject();
        // A missing keyProgress reads as -1, which is then both sent and shown.
        params.put("keyProgress", sharedPreferences.getInt("keyProgress", -1));
        JSONObject obj = new JSONObject();
        obj.put("action", "update");
        obj.put("params", params);
        i.putExtra("com.galrenex.ewelink.test.ws_extra", obj.toString());
        getActivity().sendBroadcast(i);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      ToastUtils.showToast(getActivity(), "keyProgress:" + sharedPreferences.getInt("keyProgress", -1));

    } else if (key.equals("commonKey")) {
    }

  }
}
