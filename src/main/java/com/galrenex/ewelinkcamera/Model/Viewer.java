/*
 * Holds the state of one viewer session: its uuid, when watching started, an online flag, the
 * WebRtc session and renewal timer it owns, and the channel and credential fields (arn, region,
 * key, secret, token and their expiry values). Callers fill every field through setters. clear()
 * is the only method with behaviour: it stops and releases the WebRtc session and the timer.
 * toString prints every field except those two references.
 */
package com.galrenex.ewelinkcamera.Model;

import com.galrenex.ewelinkcamera.Timer.RenewalChannelInfoTimer;
import com.galrenex.ewelinkcamera.WebRtc.WebRtc;

public class Viewer {

    public static final String ARGS_VIEWER = "ArgsViewer";



    /**
     * Both setUUID and setUuid write this field, and getUUID reads it.
     */
    private String uuid;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    private long startWatchTime;//开始观看时间

    /**
     * Owned by this viewer: clear() stops it and sets the reference to null.
     */
    private RenewalChannelInfoTimer timer;

    public RenewalChannelInfoTimer getTimer() {
        return timer;
    }

    public long getStartWatchTime() {
        return startWatchTime;
    }
    public void setStartWatchTime(long startWatchTime) {
        this.startWatchTime = startWatchTime;
    }

    public  void setTimer(RenewalChannelInfoTimer timer) {
        this.timer = timer;
    }

    /**
     * Callback pair that receives the Viewer itself on connect and on disconnect; nothing in this
     * class invokes it.
     */
    public interface ConnectionCallback {
        void onConnection(Viewer args);
        void onDisConnection(Viewer args);
    }

    /**
     * Constant cap of 10; nothing in this class enforces it.
     */
    public static final int MAX_VIEWER = 10;

    /**
     * Stored as an int, and the setter accepts any value.
     */
    private int online; //是否上线

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }


    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    /**
     * Owned by this viewer: clear() stops it and nulls it, so getWebRtc() returns null afterwards
     * until a new session is set.
     */
    private WebRtc _webRtc;

    public void setWebRtc(WebRtc webRtc) {
        _webRtc = webRtc;
    }
    public WebRtc getWebRtc() {
        return _webRtc;
    }


    private String source;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    private String clientId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private int trickleIce;

    public int getTrickleIce() {
        return trickleIce;
    }

    public void setTrickleIce(int trickleIce) {
        this.trickleIce = trickleIce;
    }


    private String arn;

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    private String region;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    private long arnExpire;

    public long getArnExpire() {
        return arnExpire;
    }

    public void setArnExpire(long arnExpire) {
        this.arnExpire = arnExpire;
    }


    /**
     * Starts at 1 and has no getter or setter; it appears only in toString().
     */
    private int count = 1; // 默认为1

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private String secret;

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private long credentialExpire;

    public long getCredentialExpire() {
        return credentialExpire;
    }

    public void setCredentialExpire(long credentialExpire) {
        this.credentialExpire = credentialExpire;
    }

    /**
     * Stops the WebRtc session first, then the timer, and nulls each one. A field that is already
     * null is skipped, so a second call does nothing.
     */
    public void clear() {
        if (_webRtc != null) {
            _webRtc.stop();
            _webRtc = null;
        }
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }



    /**
     * Leaves out the WebRtc and timer references. String fields are wrapped in single quotes, so a
     * null value prints as 'null'.
     */
    @Override
    public String toString() {
        return "Viewer{" +
                "uuid='" + uuid + '\'' +
                ", startWatchTime=" + startWatchTime +
                ", online=" + online +
                ", count=" + count +
                ", arn='" + arn + '\'' +
                ", source='" + source + '\'' +
                ", clientId='" + clientId + '\'' +
                ", trickleIce=" + trickleIce +
                ", region='" + region + '\'' +
                ", arnExpire=" + arnExpire +
                ", key='" + key + '\'' +
                ", secret='" + secret + '\'' +
                ", token='" + token + '\'' +
                ", credentialExpire=" + credentialExpire +

                '}';
    }
}
