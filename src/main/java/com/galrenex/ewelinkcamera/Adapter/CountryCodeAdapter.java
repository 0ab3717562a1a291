/*
 * Backs a list of country calling codes built from JSON objects. Each row shows the country's name
 * in the current system language and its dialing prefix. Rows are recycled through a ViewHolder
 * kept in the view's tag. The list given to the constructor is used as-is, so it must be non-null
 * and hold JSONObject elements.
 */
package com.galrenex.ewelinkcamera.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class CountryCodeAdapter extends BaseAdapter{

    private ArrayList<JSONObject> mArrays;
    private Context mContext;


    /**
     * The raw list is stored unchecked as a list of JSONObject, and getView calls optString on its
     * elements, so they must really be JSONObjects.
     */
    public CountryCodeAdapter(Context ctx, ArrayList jsonArray){
        mContext = ctx;
        mArrays = jsonArray;
    }

    @Override
    public int getCount() {
        return mArrays.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.country_code_item,null);
            holder.country_name = convertView.findViewById(R.id.country_name);
            holder.country_prefix = convertView.findViewById(R.id.country_code);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        // 获取设备的语言信息
        String language = CountryCodeUtil.getCurrentSysLanguage();
        // 根据语言信息来显示不同的地区名称
        switch (language){
            case "zh-hans":
            {
                holder.country_name.setText(mArrays.get(position).optString("zh-Hans_name"));
            }break;
            case "en":
            {
                holder.country_name.setText(mArrays.get(position).optString("en_name"));
            }break;
        }
        // optString yields an empty string when "prefix" is absent, so such rows show a blank
        // code.
        holder.country_prefix.setText(mArrays.get(position).optString("prefix"));
        return convertView;
    }

    class ViewHolder{
        TextView country_name;
        TextView country_prefix;
    }

}
