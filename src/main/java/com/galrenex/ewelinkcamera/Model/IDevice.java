/*
 * Contract for a serializable camera device model, with accessors for identity, connection URL,
 * capture and audio settings, and feature switches; Device implements it.
 */
package com.galrenex.ewelinkcamera.Model;

import java.io.Serializable;

public interface IDevice extends Serializable {
    /**
     * Interface fields are implicitly public static final, so both constants are shared by every
     * implementer.
     */
    String ARGS_DEVICE = "ArgsDevice";
    /**
     * User declares a constant with this same name but a different value, so qualify it with the
     * type when both are in scope.
     */
    String fileName = "device.cache";

    void setDeviceid(String deviceid);

    void setApikey(String apikey);

    void setWsUrl(String wsUrl);

    void setRecord(int record);

    void setListen(int listen);

    void setSpeak(int speak);

    void setDuration(long duration);

    void setDirection(int direction);

    String getDeviceid();

    String getApikey();

    int getListen();

    int getSpeak();

    int getRecord();

    /**
     * Returns int like getListen, not boolean, as does isSpeak.
     */
    int isListen();

    int isSpeak();

    int getLowPowerMode();

    void setLowPowerMode(int lowPowerMode);

    long getDuration();

    int getDirection();

    /**
     * Redeclaring toString adds no requirement, since every class already inherits it from Object.
     */
    String toString();

    String getWsUrl();

    String getBindingBleMac();

    void setBindingBleMac(String bindingBleMac);

    void setSharpness(int sharpness);

    int getSharpness();

    int getPreviewWidthHD();

    void setPreviewWidthHD(int previewWidthHD);

    int getPreviewWidthSD();

    void setPreviewWidthSD(int previewWidthSD);

    int getPreviewHeightHD();

    void setPreviewHeightHD(int previewHeightHD);

    int getPreviewHeightSD();

    void setPreviewHeightSD(int previewHeightSD);

    int getPreviewFrameRateHD();

    void setPreviewFrameRateHD(int previewFrameRateHD);

    int getPreviewFrameRateSD();

    void setPreviewFrameRateSD(int previewFrameRateSD);

    int getMicrophone();

    void setMicrophone(int microphone);

    int getOverheatProtection();

    void setOverheatProtection(int overheatProtection);

    int getAudioCaptureBitRate();

    void setAudioCaptureBitRate(int audioCaptureBitRate);

    int getAudioCaptureChannelCount();

    void setAudioCaptureChannelCount(int audioCaptureChannelCount);

    int getAudioCaptureSampleRate();

    void setAudioCaptureSampleRate(int audioCaptureSampleRate);

    void setMotionDetect(int motionDetect);

    /**
     * Device keeps this value in a volatile field.
     */
    int getMotionDetect();

    void setRotation(int rotation);

    int getRotation();

    void setAutoLowLight(int autoLowLight);

    int getAutoLowLight();

    boolean getTorch();

    void setTorch(boolean torch);
}
