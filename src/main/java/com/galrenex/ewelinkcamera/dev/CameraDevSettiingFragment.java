/*
 * Developer screen of switches and buttons whose clicks become broadcast commands. onCreateView
 * inflates the layout, keeps its root in mView so onClick can read switch states later, and
 * registers the fragment as click listener for six views. Each click except motion builds
 * {"action":"update","params":{key:value}}, puts its text in the string extra and sends it with
 * sendBroadcast. The motion entry instead opens TestMotionActivity.
 */
package com.galrenex.ewelinkcamera.dev;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Developer panel. Each control sends an "update" command as JSON in the string extra of a
 * broadcast with the action com.galrenex.ewelink.test.ws.
 */
public class CameraDevSettiingFragment extends Fragment implements View.OnClickListener{

    private CameraDevSettingMainViewModel mViewModel;
    private View mView;

    public static CameraDevSettiingFragment newInstance() {
        return new CameraDevSettiingFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
         // attachToRoot is false because the fragment manager adds the returned view to container
         // itself.
         mView =  inflater.inflate(R.layout.fragment_camera_dev_setting_main, container, false);
         mView.findViewById(R.id.torch).setOnClickListener(this);
         mView.findViewById(R.id.muteSpeaker).setOnClickListener(this);
         mView.findViewById(R.id.autoLowLight).setOnClickListener(this);
         mView.findViewById(R.id.rotate).setOnClickListener(this);
         mView.findViewById(R.id.flip).setOnClickListener(this);
         mView.findViewById(R.id.motion).setOnClickListener(this);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // The casts below require torch, muteSpeaker and autoLowLight to be SwitchCompat views in
        // the layout; any other view type throws ClassCastException on click.
        switch (v.getId()) {
            case R.id.torch:
                try {
                    Intent i = new Intent("com.galrenex.ewelink.test.ws");
                    JSONObject params = new JSONObject();
                    // A SwitchCompat has already toggled when onClick fires, so isChecked is the
                    // new state; torch is sent as 1 or 0, e.g. switching it on yields
                    // {"action":"update","params":{"torch":1}}.
                    params.put("torch", ((SwitchCompat)mView.findViewById(R.id.torch)).isChecked() ? 1 : 0);
                    JSONObject obj = new JSONObject();
                    obj.put("action", "update");
                    obj.put("params",  params);
                    i.putExtra("com.galrenex.ewelink.test.ws_extra", obj.toString());
                    getActivity().sendBroadcast(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.muteSpeaker:
                try {
                    Intent i = new Intent("com.galrenex.ewelink.test.ws");
                    JSONObject params = new JSONObject();
                    // Unlike torch, speakOn is sent as a JSON boolean holding the switch's new
                    // checked state.
                    params.put("speakOn", ((SwitchCompat)mView.findViewById(R.id.muteSpeaker)).isChecked());
                    JSONObject obj = new JSONObject();
                    obj.put("action", "update");
                    obj.put("params", params);
                    i.putExtra("com.galrenex.ewelink.test.ws_extra", obj.toString());
                    getActivity().sendBroadcast(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.autoLowLight:
                try {
                    Intent i = new Intent("com.galrenex.ewelink.test.ws");
                    JSONObject params = new JSONObject();
                    // autoLowLight is likewise a boolean, e.g.
                    // {"action":"update","params":{"autoLowLight":true}}.
                    params.put("autoLowLight", ((SwitchCompat)mView.findViewById(R.id.autoLowLight)).isChecked());
                    JSONObject obj = new JSONObject();
                    obj.put("action", "update");
                    obj.put("params",  params);
                    i.putExtra("com.galrenex.ewelink.test.ws_extra", obj.toString());
                    getActivity().sendBroadcast(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.rotate:
                try {
                    Intent i = new Intent("com.galrenex.ewelink.test.ws");
                    JSONObject params = new JSONObject();
                    // Rotate sends the constant 1 on every click rather than a state, so this view
                    // need not be a switch; the toast below appears whether or not the broadcast
                    // went out.
                    params.put("rotate", 1);
                    JSONObject obj = new JSONObject();
                    obj.put("action", "update");
                    obj.put("params", params);
                    i.putExtra("com.galrenex.ewelink.test.ws_extra", obj.toString());
                    getActivity().sendBroadcast(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.showToast(getActivity(), "rotate");
                break;

            case R.id.flip:
                try {
                    Intent i = new Intent("com.galrenex.ewelink.test.ws");
                    JSONObject params = new JSONObject();
                    // screenFlip is likewise always 1, and its toast also shows even after a JSON
                    // error.
                    params.put("screenFlip", 1);
                    JSONObject obj = new JSONObject();
                    obj.put("action", "update");
                    obj.put("params", params);
                    i.putExtra("com.galrenex.ewelink.test.ws_extra", obj.toString());
                    getActivity().sendBroadcast(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.showToast(getActivity(), "flip");


                break;

            case R.id.motion:
                goTestMotion(v);
                break;
        }
    }

    /**
     * Starts TestMotionActivity through the fragment's own startActivity; v is not read.
     */
    public void goTestMotion(View v) {
        Intent intent = new Intent(getActivity(), TestMotionActivity.class);
        startActivity(intent);
    }
}
