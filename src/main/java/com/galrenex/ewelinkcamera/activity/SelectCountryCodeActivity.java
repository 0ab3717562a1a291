/*
 * Lists countries parsed from JSON strings in the intent's "CountryCode" string list and returns
 * the tapped entry's region, country, prefix and three names as result extras with RESULT_OK. On
 * non-English systems the China entry is moved to the top. Each change to the SearchView text runs
 * onQueryTextChange. That method filters mObjArray through searchItem, hides the full list and
 * shows the matches in a second ListView that has an empty-view message. Both lists' click
 * handlers build the same result intent, and mObjArray is the shared source for the full list and
 * for every search.
 */
package com.galrenex.ewelinkcamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galrenex.ewelinkcamera.Adapter.CountryCodeAdapter;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;
import com.galrenex.ewelinkcamera.Util.FormatVerifyUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCountryCodeActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private static final String TAG = "SelectCountryCode";
    /**
     * Name of the intent extra; onCreate reads the same "CountryCode" key as a literal.
     */
    public static final String ARGS_COUNTRY_LIST = "CountryCode";

    @BindView(R.id.country_code_list_view)
    ListView mListView;
    @BindView(R.id.searchView)
    SearchView mSearchView;
    @BindView(R.id.main_lv_search_results)
    ListView mSearchResultListView;

    @BindString(R.string.country_empty)
    String SELECT_COUNTRY_STRING;

    /**
     * Parsed entries in display order. Indexes match the full list's positions, which is why its
     * click handler reads mObjArray.get(position).
     */
    ArrayList<JSONObject> mObjArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_country_code_layout);
        ButterKnife.bind(this);

        mObjArray = new ArrayList<>();

        //在SearchView上设置OnQueryTextListener接口监听器
        mSearchView.setOnQueryTextListener(this);

        //设置搜索框标题
        mSearchView.setQueryHint(SELECT_COUNTRY_STRING);

        // 设置是否显示搜索框展开时的提交按钮
        mSearchView.setSubmitButtonEnabled(false);

        // 默认SearchView会有一个类似于放大镜的图标，这一行代码是让这个图标不在SearchView中显示
        mSearchView.setIconifiedByDefault(false);
        // Expanding the SearchView at start shows the query field without a tap.
        mSearchView.setIconified(false);

        ArrayList<JSONObject> chinaList = new ArrayList<>();
        // The extra must be present, or size() fails. Strings that fail to parse are logged and
        // skipped, so mObjArray can be shorter than the input list.
        ArrayList<String> jsonArray = getIntent().getStringArrayListExtra("CountryCode");
        // chinaIndex is China's index in mObjArray. If several entries match, chinaIndex keeps the
        // last index, while chinaList.get(0) is the first match.
        int chinaIndex = -1;
        for (int i = 0; i < jsonArray.size(); i++) {
            try {
                JSONObject obj = new JSONObject(jsonArray.get(i));
                // optString returns an empty string for a missing en_name, so this comparison
                // never fails on a missing key.
                if (obj.optString("en_name").equals("China")) {
                    chinaList.add(obj);
                    chinaIndex = mObjArray.size();
                }
                mObjArray.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 非英文系统时把中国移到列表最前面
        if (!CountryCodeUtil.getCurrentSysLanguage().equals("en")){
            // Precondition on non-English systems: an entry with en_name "China" must exist, or
            // chinaIndex stays -1 and remove throws. Removing by index and reinserting keeps China once, now
            // first. Example: China at index 40 moves to 0, and entries 0 to 39 shift to 1 to 40.
            mObjArray.remove(chinaIndex);
            mObjArray.add(0, chinaList.get(0));
        }

        // The adapter gets mObjArray after the reordering, so row positions match the indexes used
        // in the click handler.
        final CountryCodeAdapter adapter = new CountryCodeAdapter(this, mObjArray);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // optString yields an empty string for any missing key, so none of the result
                // extras is null.
                String nameHans = mObjArray.get(position).optString("zh-Hans_name");
                String nameHant = mObjArray.get(position).optString("zh-Hant_name");
                String nameEn = mObjArray.get(position).optString("en_name");
                String prefix = mObjArray.get(position).optString("prefix");
                String region = mObjArray.get(position).optString("region");
                String country = mObjArray.get(position).optString("country");

                Intent intent = new Intent();
                intent.putExtra("region", region);
                intent.putExtra("country", country);
                intent.putExtra("prefix", prefix);
                intent.putExtra("zh-Hans_name", nameHans);
                intent.putExtra("zh-Hant_name", nameHant);
                intent.putExtra("en_name", nameEn);
                // The extras reach the caller in onActivityResult once finish runs.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @OnClick({R.id.searchView, R.id.back_press})
    public void onUserClick(View view) {
        switch (view.getId()) {
            case R.id.back_press:
                // Back returns RESULT_CANCELED with no data intent.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.searchView:
                LogUtil.i(TAG, "on press search view");
                break;
        }
    }

    /**
     * 输入完文字后最终的处理
     *
     * @param query 搜索框中输入的内容
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        LogUtil.i(TAG, "onQueryTextSubmit query:" + query);
        // Filtering already happens on each text change; returning false leaves submit to the
        // SearchView's default handling.
        return false;
    }

    /**
     * 每输入一个字，该方法会被回调一次，
     * 并显示新的搜索结果
     *
     * @param newText 每输入一个文本后，该字符串会表示已经输入的文本
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        LogUtil.i(TAG, "onQueryTextChange newText:" + newText);
        // Every change filters the full mObjArray anew, not the previous results.
        final ArrayList<JSONObject> arrayList = searchItem(newText);

        // From the first change on, the full list stays hidden. Clearing the query calls this with
        // "". Since indexOf("") is 0, every entry matches and the results list shows all of them.
        mSearchResultListView.setVisibility(View.VISIBLE);
        TextView emptyView = findViewById(R.id.empty_view);
        // The not_found text, formatted with the query, appears only when the adapter is empty,
        // through setEmptyView.
        emptyView.setText(String.format(getString(R.string.not_found), newText));
        emptyView.setVisibility(View.VISIBLE);
        mSearchResultListView.setEmptyView(emptyView);
        mListView.setVisibility(View.GONE);

        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(this, arrayList);
        mSearchResultListView.setAdapter(countryCodeAdapter);

        // This handler captures this call's arrayList, so positions index the current results
        // rather than mObjArray.
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nameHans = arrayList.get(position).optString("zh-Hans_name");
                String nameHant = arrayList.get(position).optString("zh-Hant_name");
                String nameEn = arrayList.get(position).optString("en_name");
                String prefix = arrayList.get(position).optString("prefix");
                String region = arrayList.get(position).optString("region");
                String country = arrayList.get(position).optString("country");

                Intent intent = new Intent();
                intent.putExtra("region", region);
                intent.putExtra("country", country);
                intent.putExtra("prefix", prefix);
                intent.putExtra("zh-Hans_name", nameHans);
                intent.putExtra("zh-Hant_name", nameHant);
                intent.putExtra("en_name", nameEn);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        return false;
    }

    /**
     * Picks the match mode from the query. A query containing any digit is matched as a substring
     * of prefix, so "86" finds a prefix containing "86". On English systems it is a
     * case-insensitive substring of en_name, so "chi" finds "China". Otherwise the simplified name
     * is tried, then the traditional one. Results keep mObjArray's order, each entry at most once.
     */
    public ArrayList<JSONObject> searchItem(String name) {
        ArrayList<JSONObject> newJsonObjects = new ArrayList<>();
        int n = -1;
        boolean isEnglish = CountryCodeUtil.getCurrentSysLanguage().equals("en");
        for (int i = 0; i < mObjArray.size(); i++) {
            if (FormatVerifyUtils.hasDigit(name)) {
                n = mObjArray.get(i).optString("prefix").indexOf(name);
            } else if (isEnglish) {
                n = mObjArray.get(i).optString("en_name").toLowerCase().indexOf(name.toLowerCase());
            } else {
                n = mObjArray.get(i).optString("zh-Hans_name").indexOf(name);
                if (n == -1)
                    n = mObjArray.get(i).optString("zh-Hant_name").indexOf(name);
            }
            if (n != -1)
                newJsonObjects.add(mObjArray.get(i));
        }
        return newJsonObjects;
    }
}
