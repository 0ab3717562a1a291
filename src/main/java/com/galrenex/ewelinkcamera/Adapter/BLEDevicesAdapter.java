/*
 * Feeds a list widget with Bluetooth devices. refresh swaps in the caller's list and redraws.
 * removeItem drops entries by name. getView shows each device's name in a recycled row with its
 * progress bar hidden. The list is held by reference, so removals here also change the caller's
 * list. getCount and getItem treat a missing list as empty, but getView reads it directly.
 */
package com.galrenex.ewelinkcamera.Adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrenex.ewelinkcamera.R;

import java.util.ArrayList;

public class BLEDevicesAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<BluetoothDevice> mList;

    public static final int VIEW_HOLDER_TAG = 0x0001;
    public static final int BLE_NAME_TAG = 0x0002;
    public static final int BLE_ADDRESS_TAG = 0x0003;

    public BLEDevicesAdapter(Context context){
        mContext = context;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then asks the attached view to redraw.
     */
    public void refresh(ArrayList<BluetoothDevice> list){
        mList = list;
        notifyDataSetChanged();
    }

    /**
     * Removes every device whose name equals deviceName. Each removal triggers its own redraw.
     */
    public void removeItem(String deviceName){
        if(mList==null || mList.size()<=0)return;
        for (int i=0;i<mList.size();i++){
            if(mList.get(i).getName().equals(deviceName)){
                // The post-decrement makes the loop revisit this index, which now holds the next
                // element. For [A, A, B] and "A", both A entries go, leaving [B].
                mList.remove(i--);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        if(mList!=null){
            return mList.size();
        }else return 0;
    }

    @Override
    public Object getItem(int position) {
        if(mList!=null){
            return mList.get(position);
        }else return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across refresh or removeItem.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if(view==null){
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.ble_device_item,null);
            holder.bleDeviceName = view.findViewById(R.id.device_name);
            holder.bleLoading = view.findViewById(R.id.progress_bar);
            // The holder is stored under a resource-id key, so it must be read back with that same
            // key below.
            view.setTag(R.id.ble_device_tag,holder);
        }else {
            holder = (ViewHolder) view.getTag(R.id.ble_device_tag);
        }
        holder.bleDeviceName.setText(this.mList.get(position).getName());
        // Always hidden, so every row shows only the name.
        holder.bleLoading.setVisibility(View.GONE);
        return view;
    }
    public class ViewHolder{
        TextView bleDeviceName;
        ProgressBar bleLoading;
    }

}
