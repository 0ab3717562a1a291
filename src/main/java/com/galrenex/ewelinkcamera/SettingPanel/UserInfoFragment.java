/*
 * Settings screen that shows the signed-in user's nickname and account and the installed app
 * version, with rows for FAQ, app download, version info and logout. On view creation it reads the
 * User and IDevice from the fragment arguments, then sends two HTTP requests. The first compares
 * the server's camera version with the installed one to show or hide a red dot. The second fills
 * the FAQ title and link lists. Clicks are dispatched by view id, and a confirmed logout is
 * reported to the host activity through the listener that onAttach sets.
 */
package com.galrenex.ewelinkcamera.SettingPanel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galrenex.ewelinkcamera.Http.BaseResponse;
import com.galrenex.ewelinkcamera.Http.HttpUtil;
import com.galrenex.ewelinkcamera.Http.request.CMSCameraFaqRequest;
import com.galrenex.ewelinkcamera.Http.request.CMSCameraVersionRequest;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;
import com.galrenex.ewelinkcamera.View.CommonDialog;
import com.galrenex.ewelinkcamera.View.DialogManager;
import com.galrenex.ewelinkcamera.activity.CameraFAQActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "UserInfoFragment";

    /**
     * Its visibility is the only record of whether a newer version was found; onClick reads it
     * back to decide whether to show the upgrade dialog.
     */
    ImageView mRedPoint;//有更新

    /**
     * Parallel lists: the title at index i belongs with the link at index i. Both are cleared and
     * refilled together by the FAQ response and stay empty until that request succeeds.
     */
    ArrayList<String> _faqDataTitle = new ArrayList<>();
    ArrayList<String> _faqDataLink = new ArrayList<>();

    /**
     * Result string handed to the host when the user confirms logout.
     */
    public static final String LOGOUT = "Logout";

    /**
     * Set in onAttach by casting the host context and cleared in onDetach.
     */
    private onFragmentSettingFinishListener listener;

    User _user;
    IDevice _deviceInterface;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_info_detail_component, container, false);
        // The fragment must be created with arguments holding a serializable IDevice under
        // "Device" and a User under "User". Without arguments or without the User, these lines
        // throw before the view is returned.
        _deviceInterface = (IDevice)getArguments().getSerializable("Device");
        _user = (User) getArguments().getSerializable("User");
        TextView nickName = view.findViewById(R.id.nickName);
        nickName.setText(_user.getNickname());
        TextView account = view.findViewById(R.id.user_account);
        account.setText(_user.getAccount());

        LinearLayout _linear_user_faq = view.findViewById(R.id.user_faq);
        LinearLayout _linear_download_app = view.findViewById(R.id.download_app_component);
        LinearLayout _linear_app_version = view.findViewById(R.id.app_version_component);

        _linear_user_faq.setOnClickListener(this);
        _linear_download_app.setOnClickListener(this);
        _linear_app_version.setOnClickListener(this);

        mRedPoint = view.findViewById(R.id.red_point);
        TextView _tar_app_version = view.findViewById(R.id.app_version_text);
        _tar_app_version.setText(AppInfo.getAppVersion(getActivity()));

        // Both requests are built with the current system language.
        CMSCameraVersionRequest request = new CMSCameraVersionRequest(CountryCodeUtil.getCurrentSysLanguage());
        HttpUtil.getInstance().sendRequest("CameraVersion", request, new BaseResponse.CallBack() {
            @Override
            public void onSuccess(JSONObject json, String tag) {
                try {
                    // A missing "data" or "cameraVersion" object makes this throw into the catch
                    // below, which leaves the dot in its layout-defined state.
                    JSONObject cameraVersionObj = json.optJSONObject("data").optJSONObject("cameraVersion");
                    String newVersionStr = cameraVersionObj.optString("version");
                    // Only a result of exactly 1 from compareVersion(server version, installed
                    // version) shows the dot; any other result hides it.
                    boolean isNeedToUpdate = AppInfo.compareVersion(newVersionStr, AppInfo.getAppVersion(getActivity())) == 1;
                    if (isNeedToUpdate) {
                        mRedPoint.setVisibility(View.VISIBLE);
                    } else {
                        mRedPoint.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed version request leaves the red dot as the layout defines it.
            @Override
            public void onFail(Exception e) {

            }
        });

        CMSCameraFaqRequest faqRequest = new CMSCameraFaqRequest(CountryCodeUtil.getCurrentSysLanguage());
        HttpUtil.getInstance().sendRequest("CameraFaq", faqRequest, new BaseResponse.CallBack() {
            @Override
            public void onSuccess(JSONObject json, String tag) {
                JSONArray data = json.optJSONObject("data").optJSONArray("cameraQA");
                // Clearing first makes each response replace the lists rather than append to them.
                _faqDataTitle.clear();
                _faqDataLink.clear();
                try {
                    // If an element is not a JSON object, getJSONObject throws and the loop stops,
                    // keeping only the entries read before it.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject obj = data.getJSONObject(i);
                        _faqDataTitle.add(obj.optString("title"));
                        _faqDataLink.add(obj.optString("link"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Exception e) {}
        });

        LinearLayout _linear_logout = view.findViewById(R.id.logout);
        _linear_logout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must implement onFragmentSettingFinishListener, otherwise this cast
        // throws ClassCastException when the fragment is attached.
        listener = (onFragmentSettingFinishListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_faq: {
                Intent intent = new Intent();
                // The lists are sent as they are at click time, so they are empty if the FAQ
                // response has not arrived yet.
                intent.putStringArrayListExtra("faqDataTitle", _faqDataTitle);
                intent.putStringArrayListExtra("faqDataLink", _faqDataLink);
                intent.setClass(getActivity(), CameraFAQActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.download_app_component:
                DialogManager.showDownloadAppDialog(getActivity());
                break;
            case R.id.app_version_component:
                // Nothing happens on this row unless the version check turned the red dot on.
                if (mRedPoint.getVisibility() == View.VISIBLE) {
                    DialogManager.showNormalConfirmDialog(getActivity(),
                            getActivity().getString(R.string.app_upgrade_title),
                            getActivity().getString(R.string.app_upgrade_content),
                            getActivity().getString(R.string.confirm));
                }
                break;
            case R.id.logout: {
                DialogManager.showNormalSelectionDialog(getActivity(), getActivity().getString(R.string.confirm), getActivity().getString(R.string.cancel), getActivity().getString(R.string.logout), getActivity().getString(R.string.logout_dialog_content_string), new CommonDialog.DialogClickListener() {
                    @Override
                    public void confirm() {
                        // The fragment only reports LOGOUT; any further logout handling is left to
                        // the host's listener.
                        listener.onFragmentSettingFinish(LOGOUT);
                    }

                    @Override
                    public void cancel() {}
                });
                break;
            }
        }
    }
}
