/*
 * Plain mutable holder for one camera device's settings, implementing each IDevice accessor as a
 * direct field read or write. Through IDevice it is Serializable, so identity, capture sizes,
 * audio parameters and feature switches travel or are stored as one object. The setters do no
 * range checks, so keeping the values in the ranges noted on the fields is up to callers.
 */
package com.galrenex.ewelinkcamera.Model;

public class Device implements IDevice {
    /**
     * A fixed id keeps serialized instances loadable across builds; changing it makes objects
     * serialized earlier fail with InvalidClassException.
     */
    private static final long serialVersionUID = -7711541849093403826L;
    private String apikey;
    private String deviceid;
    private String wsUrl;
    /**
     * listen and speak are ints, not booleans; getListen and isListen return the same field, as do
     * getSpeak and isSpeak.
     */
    private int listen;
    private int speak;
    /**
     * The only long setting; this class sets no unit for it.
     */
    private long duration;
    private int record;
    private int lowPowerMode;
    private String bindingBleMac;
    private int sharpness;              //0为标准，1为高清，2为超清
    private int microphone;
    private int overheatProtection;
    private int direction;              //0为不适用，1为标准，2为水平翻转，3为垂直翻转
    private int rotation;               //角度
    private boolean torch;
    private int autoLowLight;           //0表示关，1表示自动，2表示开
    /**
     * HD and SD values sit side by side for width, height and frame rate; each has its own
     * accessor pair, and nothing here keeps a pair consistent.
     */
    private int previewWidthHD, previewWidthSD;
    private int previewHeightHD, previewHeightSD;
    private int previewFrameRateHD, previewFrameRateSD;
    /**
     * Audio capture values are stored exactly as given; like every int field here, they are 0 on a
     * new object.
     */
    private int audioCaptureSampleRate;
    private int audioCaptureChannelCount;
    private int audioCaptureBitRate;
    /**
     * volatile makes a value written on one thread visible to the next read on another thread, but
     * a read followed by a write is still not atomic.
     */
    private volatile int motionDetect;      //客户端用来存储移动侦测数据的变量

    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public int getMotionDetect() {
        return motionDetect;
    }

    @Override
    public void setMotionDetect(int motionDetect) {
        this.motionDetect = motionDetect;
    }

    @Override
    public int getSharpness() {
        return sharpness;
    }

    @Override
    public String getBindingBleMac() {
        return bindingBleMac;
    }

    @Override
    public void setBindingBleMac(String bindingBleMac) {
        this.bindingBleMac = bindingBleMac;
    }

    @Override
    public void setSharpness(int sharpness) {
        this.sharpness = sharpness;
    }

    @Override
    public int getPreviewWidthHD() {
        return previewWidthHD;
    }

    @Override
    public void setPreviewWidthHD(int previewWidthHD) {
        this.previewWidthHD = previewWidthHD;
    }

    @Override
    public int getPreviewWidthSD() {
        return previewWidthSD;
    }

    @Override
    public void setPreviewWidthSD(int previewWidthSD) {
        this.previewWidthSD = previewWidthSD;
    }

    @Override
    public int getPreviewHeightHD() {
        return previewHeightHD;
    }

    @Override
    public void setPreviewHeightHD(int previewHeightHD) {
        this.previewHeightHD = previewHeightHD;
    }

    @Override
    public int getPreviewHeightSD() {
        return previewHeightSD;
    }

    @Override
    public void setPreviewHeightSD(int previewHeightSD) {
        this.previewHeightSD = previewHeightSD;
    }

    @Override
    public int getPreviewFrameRateHD() {
        return previewFrameRateHD;
    }

    @Override
    public void setPreviewFrameRateHD(int previewFrameRateHD) {
        this.previewFrameRateHD = previewFrameRateHD;
    }

    @Override
    public int getPreviewFrameRateSD() {
        return previewFrameRateSD;
    }

    @Override
    public void setPreviewFrameRateSD(int previewFrameRateSD) {
        this.previewFrameRateSD = previewFrameRateSD;
    }

    @Override
    public int getMicrophone() {
        return microphone;
    }

    @Override
    public void setMicrophone(int microphone) {
        this.microphone = microphone;
    }

    @Override
    public int getOverheatProtection() {
        return overheatProtection;
    }

    @Override
    public void setOverheatProtection(int overheatProtection) {
        this.overheatProtection = overheatProtection;
    }

    @Override
    public int getAudioCaptureBitRate() {
        return audioCaptureBitRate;
    }

    @Override
    public void setAudioCaptureBitRate(int audioCaptureBitRate) {
        this.audioCaptureBitRate = audioCaptureBitRate;
    }

    @Override
    public int getAudioCaptureChannelCount() {
        return audioCaptureChannelCount;
    }

    @Override
    public void setAudioCaptureChannelCount(int audioCaptureChannelCount) {
        this.audioCaptureChannelCount = audioCaptureChannelCount;
    }

    @Override
    public int getAudioCaptureSampleRate() {
        return audioCaptureSampleRate;
    }

    @Override
    public void setAudioCaptureSampleRate(int audioCaptureSampleRate) {
        this.audioCaptureSampleRate = audioCaptureSampleRate;
    }

    @Override
    public String getWsUrl() {
        return wsUrl;
    }

    @Override
    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    @Override
    public String getDeviceid() {
        return deviceid;
    }

    @Override
    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    @Override
    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    @Override
    public String getApikey() {
        return apikey;
    }

    @Override
    public int getListen() {
        return listen;
    }

    @Override
    public int getSpeak() {
        return speak;
    }

    /**
     * An "is" accessor that returns an int, so callers compare the value instead of testing a
     * boolean.
     */
    @Override
    public int isListen() {
        return listen;
    }

    @Override
    public int isSpeak() {
        return speak;
    }

    @Override
    public void setListen(int listen) {
        this.listen = listen;
    }

    @Override
    public void setSpeak(int speak) {
        this.speak = speak;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getDirection() {
        return direction;
    }

    @Override
    public int getRecord() {
        return record;
    }

    @Override
    public void setRecord(int record) {
        this.record = record;
    }

    @Override
    public int getLowPowerMode() {
        return lowPowerMode;
    }

    @Override
    public void setLowPowerMode(int lowPowerMode) {
        this.lowPowerMode = lowPowerMode;
    }

    /**
     * Prints only identity, mode and feature fields; preview sizes, frame rates, audio values,
     * rotation, torch and autoLowLight are left out, and a null string prints as 'null'.
     */
    @Override
    public String toString() {
        return "Device{" +
                "apikey='" + apikey + '\'' +
                ", deviceid='" + deviceid + '\'' +
                ", wsUrl='" + wsUrl + '\'' +
                ", listen=" + listen +
                ", speak=" + speak +
                ", record=" + record +
                ", lowPowerMode=" + lowPowerMode +
                ", duration=" + duration +
                ", bindingBleMac='" + bindingBleMac + '\'' +
                ", sharpness=" + sharpness +
                ", direction=" + direction +
                ", microphone=" + microphone +
                ", overheatProtection=" + overheatProtection +
                ",motionDetect=" + motionDetect +
                '}';
    }

    /**
     * Stores the value with no check against the three modes listed on the field.
     */
    @Override
    public void setAutoLowLight(int autoLowLight) {
        this.autoLowLight = autoLowLight;
    }

    @Override
    public int getAutoLowLight() {
        return autoLowLight;
    }

    /**
     * The only boolean setting; it is false on a new object.
     */
    @Override
    public boolean getTorch() {
        return torch;
    }

    @Override
    public void setTorch(boolean torch) {
        this.torch = torch;
    }
}
