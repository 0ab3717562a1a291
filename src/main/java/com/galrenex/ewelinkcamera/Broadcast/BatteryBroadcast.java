/*
 * Turns battery-change broadcasts into small JSON messages for a handler. Each intent is unpacked
 * into voltage, temperature, charge percentage and health, which are logged. A {"battery": n}
 * message goes out when the charge is first seen, has moved at least 5 points since the last sent
 * value, or is under 20. A {"temperature": t} message goes out once on crossing above the
 * threshold and once on dropping back below. The last sent charge and the overheat flag are
 * per-instance state, so one receiver instance must receive every update.
 */
package com.galrenex.ewelinkcamera.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryBroadcast extends BroadcastReceiver {
    private static final String TAG = "BatteryBroadcast";

    /**
     * -1 marks that no charge value has been sent yet, which forces the first broadcast through.
     */
    int mPreBatteryValue = -1;

    private onReceiverHandler handler;

    /**
     * Temperature is in tenths of a degree, as the log below shows by dividing by 10, so 400 means
     * 40.0 ℃.
     */
    public static final int OVERHEAT_TEMPERATURE = 400;

    /**
     * True from the overheat message until the matching recovery message.
     */
    boolean _hasTriggerOverHeat = false;

    public BatteryBroadcast(onReceiverHandler handler){
        this.handler = handler;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        //1.电压提取
        //电压字段 voltage mVolt
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // Voltage is in millivolts; 3845 logs as "3.845V".
        LogUtil.di(TAG, "电压：" + voltage / 1000 + "." + String.format("%03d", voltage % 1000) + "V");

        //2.温度
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // 365 logs as "36.5℃".
        LogUtil.di(TAG, "温度：" + temperature / 10 + "." + temperature % 10 + "℃");

        //3. 当前电量
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // Float division before scaling: level 90 with scale 200 gives 45. With scale 0 and level
        // 0 the result is NaN, which the int cast turns into 0.
        int currentBattery = (int) (((float) level / scale) * 100f);


        //4.充电状况（未使用）
        //BatteryManager.BATTERY_STATUS_CHARGING 为充电状态
        //BatteryManager.BATTERY_STATUS_DISCHARGING 为放电状态
        //BatteryManager.BATTERY_STATUS_NOT_CHARGING 为未充电
        //BatteryManager.BATTERY_STATUS_UNKNOWN 状态未知
        intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                BatteryManager.BATTERY_HEALTH_UNKNOWN);

        //5.电池健康检查
        String sHealth = "未知";
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD: {
                sHealth = "好";
            }
            break;
            case BatteryManager.BATTERY_HEALTH_DEAD: {
                sHealth = "异常";
            }
            break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: {
                sHealth = "过热";
            }
            break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: {
                sHealth = "电压过高";
            }
            break;
            case BatteryManager.BATTERY_HEALTH_COLD: {
                sHealth = "过冷";
            }
            break;
        }
        LogUtil.di(TAG, "健康状况：" + sHealth);

        //检查当前的电池电量是否低于 20%  移动端两次间最小间隔为 5% ，并更新

        if (mPreBatteryValue < 0 || Math.abs(mPreBatteryValue - currentBattery) >= 5 || currentBattery < 20) {
            mPreBatteryValue = currentBattery;
            try {
                LogUtil.di(TAG, "send currentBattery:" + currentBattery);
                JSONObject ret = new JSONObject();
                ret.put("battery", currentBattery);
                handler.handler(ret);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //温度过高时发送
        if (temperature > OVERHEAT_TEMPERATURE && !_hasTriggerOverHeat) {
            try {
                LogUtil.di(TAG, "send temperature:" + temperature);
                JSONObject ret = new JSONObject();
                ret.put("temperature", temperature);
                // The flag is set before calling the handler, so later hot readings do not resend
                // until the temperature drops below the threshold.
                _hasTriggerOverHeat = true;
                handler.handler(ret);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //温度恢复正常 发送
        if (temperature < OVERHEAT_TEMPERATURE && _hasTriggerOverHeat) {
            try {
                LogUtil.di(TAG, "send temperature:" + temperature);
                JSONObject ret = new JSONObject();
                ret.put("temperature", temperature);
                _hasTriggerOverHeat = false;
                handler.handler(ret);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets callers check whether an overheat message is currently outstanding.
     */
    public boolean getHasTriggerOverHeat() {
        return _hasTriggerOverHeat;
    }
}
