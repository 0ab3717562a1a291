package com.galrenex.ewelinkcamera.Model;

import java.io.Serializable;

/**
 * The account's side of the stream (the KVS MASTER): the signalling channel ARN and region and the
 * temporary AWS credential granted for it, cached in "master.cache" so that a view request can be
 * answered without asking the server again while the credential is valid. Expiries are epoch
 * milliseconds; 0 means not granted yet.
 */
public class Master implements Serializable {

    private static final long serialVersionUID = 3151426078593011574L;

    private String arn;
    private String region;
    private long arnExpire;
    private String key;
    private String secret;
    private String token;
    private long credentialExpire;
    /**
     * Viewers online in this process. Not cached: a restarted camera has none.
     */
    private transient int watchNum;

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public long getArnExpire() {
        return arnExpire;
    }

    public void setArnExpire(long arnExpire) {
        this.arnExpire = arnExpire;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getCredentialExpire() {
        return credentialExpire;
    }

    public void setCredentialExpire(long credentialExpire) {
        this.credentialExpire = credentialExpire;
    }

    public int getWatchNum() {
        return watchNum;
    }

    public void setWatchNum(int watchNum) {
        this.watchNum = watchNum;
    }

    /**
     * The secret and the session token stay out of the log.
     */
    @Override
    public String toString() {
        return "Master{" +
                "arn='" + arn + '\'' +
                ", region='" + region + '\'' +
                ", arnExpire=" + arnExpire +
                ", key='" + key + '\'' +
                ", credentialExpire=" + credentialExpire +
                ", watchNum=" + watchNum +
                '}';
    }
}
