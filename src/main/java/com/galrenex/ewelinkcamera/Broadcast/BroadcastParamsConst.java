/*
 * Holds intent action names and extra keys for the app's own broadcasts: new motion notifications,
 * PTZ state changes and finished recordings. Senders and receivers must use these same strings to
 * match.
 */
package com.galrenex.ewelinkcamera.Broadcast;

public class BroadcastParamsConst {
    /**
     * 有新移动侦测通知
     */
    public static final String BROAD_ACTION_NOTIFY_NEW_MOTION = "com.ewelinkcamera.new_motion";
    /**
     * Extra key carried by the new-motion broadcast.
     */
    public static final String PARAMS_MOTION_TIME = "motion_time";



    /**
     * 告知Ptz发生改变
     */
    public static class ACTION_NOTIFY_PTZ{
        /**
         *  action：广播参数
         */
        public static final String ACTION_NAME_ = "com.galrenex.ewelink_camera.ACTION_NOTIFY_PTZ";

        /**
         * Extra key carrying the new PTZ state.
         */
        public static final String ACTION_STATE = "state";

    }

    /**
     * 通知显示录像存储完毕
     */
    public static class ACTION_SHOW_RECORD_DONE{
        public static final String ACTION_NAME_ = "com.galrenex.ewelink_camera.ACTION_SHOW_RECORD_DONE";

        /**
         * Extra key carrying the saved recording's file name.
         */
        public static final String PARAM_FILE_NAME = "filename";

    }
}
