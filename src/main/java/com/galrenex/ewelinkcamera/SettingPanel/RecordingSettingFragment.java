/*
 * Shows and edits the maximum length of a local recording for a device passed in the fragment
 * arguments, and opens the folder of saved videos. The upper bound comes from
 * RecorderUtil.getRecordTimeMax and is shown as hours and minutes. The edit icon unlocks the two
 * fields; the confirm icon validates them and saves the total in seconds through changeDuration,
 * which writes the device to device.cache. Nothing here is reported to a listener.
 */
package com.galrenex.ewelinkcamera.SettingPanel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.Util.FormatVerifyUtils;
import com.galrenex.ewelinkcamera.Util.ToastUtils;
import com.galrenex.ewelinkcamera.WebRtc.record.RecorderUtil;

public class RecordingSettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Taken from the fragment arguments under "Device"; its duration is compared and stored in
     * seconds.
     */
    IDevice _deviceInterface;

    EditText mDurationHourEd, mDurationMinEd;
    ImageView mEditImageView, mConfirmImageView;
    TextView mMaxRecordingTimeText;
    private static final String TAG = "RecordingSettingFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View recordingSettingDetail = inflater.inflate(R.layout.recording_settings_detail_component, container, false);
        _deviceInterface = (IDevice) getArguments().getSerializable("Device");

        mEditImageView = recordingSettingDetail.findViewById(R.id.record_duration_edit);
        mEditImageView.setOnClickListener(this);

        mConfirmImageView = recordingSettingDetail.findViewById(R.id.record_duration_confirm);
        mConfirmImageView.setOnClickListener(this);

        mDurationHourEd = recordingSettingDetail.findViewById(R.id.record_duration_hour_ed);
        mDurationMinEd = recordingSettingDetail.findViewById(R.id.record_duration_min_ed);
        mMaxRecordingTimeText = recordingSettingDetail.findViewById(R.id.recording_time_text);

        // This maximum is split into hour and minute strings for the label and for the default
        // duration, and later bounds the confirmed value.
        long maxRecordSecond = RecorderUtil.getRecordTimeMax(getActivity());


        String maxHour = RecorderUtil.transferSeconds2Hour(maxRecordSecond);
        String maxMinutes = RecorderUtil.transferSeconds2Minutes(maxRecordSecond);

        mMaxRecordingTimeText.setText(String.format(getActivity().getString(R.string.recording_time), maxHour, maxMinutes));

        // A duration of 0 means unset. In that case the fields show the maximum and that value is
        // saved at once, rebuilt from the displayed strings as hour*3600 + minutes*60, so just
        // opening this screen persists a duration.
        if (_deviceInterface.getDuration() == 0){
            mDurationHourEd.setText(maxHour);
            mDurationMinEd.setText(maxMinutes);
            changeDuration(Integer.parseInt(maxHour) * 60*60 + Integer.parseInt(maxMinutes) *60);
        }else {
            long deviceRecordTime = _deviceInterface.getDuration();

            String hour = RecorderUtil.transferSeconds2Hour(deviceRecordTime);
            String minutes = RecorderUtil.transferSeconds2Minutes(deviceRecordTime);


            LogUtil.i(TAG, "RecorderUtil time:"+deviceRecordTime);
            LogUtil.i(TAG, "RecorderUtil hour:"+hour);
            LogUtil.i(TAG, "RecorderUtil minutes:"+minutes);

            mDurationHourEd.setText(hour);
            mDurationMinEd.setText(minutes);
        }


        recordingSettingDetail.findViewById(R.id.video_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("casey","R.id.video_history on click");

                // Points at DCIM/ewelink on primary storage; %2f is the URL-encoded slash inside
                // the document ID.
                Uri uri= Uri.parse("content://com.android.externalstorage.documents/document/primary:"+"%2f"+ Environment.DIRECTORY_DCIM+"%2f"+
                        "ewelink"+"%2f");

                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // This MIME type asks the system documents UI to show the folder; if no app
                // handles the intent, startActivity throws ActivityNotFoundException.
                intent.setDataAndType(uri,"vnd.android.document/root");
                startActivity(intent);
            }
        });

        return recordingSettingDetail;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Unlocks both fields and swaps the edit icon for the confirm icon.
            case R.id.record_duration_edit:
                mDurationHourEd.setEnabled(true);
                mDurationMinEd.setEnabled(true);
                mDurationHourEd.requestFocus();

                mEditImageView.setVisibility(View.GONE);
                mConfirmImageView.setVisibility(View.VISIBLE);
                break;
            case R.id.record_duration_confirm:
                String hour = mDurationHourEd.getText().toString();
                String minutes = mDurationMinEd.getText().toString();
                // Checks run in order, and each failure shows a toast and returns with the fields
                // still editable. They reject non-numeric or empty text, 0 h 0 min, a total above
                // the maximum, and a total under 600 s (10 minutes).
                if (!FormatVerifyUtils.isPositiveInteger(hour) || !FormatVerifyUtils.isPositiveInteger(minutes) ||
                        hour.equals("") || minutes.equals("")) {
                    ToastUtils.showToast(getActivity(), getActivity().getString(R.string.enter_positive_integer));
                    return;
                }


                if (Integer.parseInt(hour) == 0 && Integer.parseInt(minutes) == 0) {
                    ToastUtils.showToast(getActivity(), getActivity().getString(R.string.enter_positive_integer));
                    return;
                }

                // Example: 1 h 30 min gives 1*3600 + 30*60 = 5400 s. By contrast, 0 h 9 min gives
                // 540 s and is rejected by the 600 s floor below.
                long seconds = Integer.parseInt(hour) * 60 * 60 + Integer.parseInt(minutes) * 60;

                if (seconds > RecorderUtil.getRecordTimeMax(getActivity())) {
                    ToastUtils.showToast(getActivity(), getActivity().getString(R.string.record_time_overflow));
                    return;
                }

                if(seconds < 600L){
                    ToastUtils.showToast(getActivity(), getString(R.string.available_total_duration_min));
                    return;
                }
                changeDuration(seconds);

                // The fields are locked again only after a valid value has been saved.
                mDurationHourEd.setEnabled(false);
                mDurationMinEd.setEnabled(false);
                mEditImageView.setVisibility(View.VISIBLE);
                mConfirmImageView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Stores the duration in seconds on the device object and rewrites device.cache; the fields
     * are not refreshed here.
     */
    public void changeDuration(long duration) {

        _deviceInterface.setDuration(duration);
        FileUtils.serialize(getActivity(), _deviceInterface, "device.cache");
    }

}
