/*
 * Signs strings with HMAC-SHA256 keyed by the app secret and returns Base64, or hashes them with
 * SHA-256 into lowercase hex. One shared instance owns the key, and bytes2Hex turns the SHA-256
 * digest into text.
 */
package com.galrenex.ewelinkcamera.Util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AuthUtil {


    /**
     * Key bytes use the platform default charset, while encryptWithBase64 encodes the signed data
     * as UTF-8.
     */
    private SecretKey mAppSecret = new SecretKeySpec(AppInfo.getAppSecret().getBytes(), "HmacSHA256");

    private AuthUtil()
    {

    }

    public static AuthUtil getInstance()
    {
        // The JVM initializes the holder class once, on the first call, so the key is built only
        // then.
        return AuthUtilHolder.instance;
    }

    private static class AuthUtilHolder{
        private final static AuthUtil instance = new AuthUtil();
    }


    public String encryptWithBase64(String data)
    {
        try {
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance(mAppSecret.getAlgorithm());
            mac.init(mAppSecret);
            // NO_WRAP: the 32-byte HMAC yields 44 characters and no newline, which a header value
            // can't hold.
            return Base64.encodeToString(mac.doFinal(bytes), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }

        // Reached only on failure, giving an empty string, whereas encryptWithSHA256 returns null.
        return "";
    }

    public String encryptWithSHA256(String strSrc){

        byte[] bt = strSrc.getBytes();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(bt);
        return bytes2Hex(md.digest());
    }

    public String bytes2Hex(byte[] bts) {
        String des="";
        String tmp=null;
        for (int i=0;i<bts.length;i++){
            // Masking with 0xFF maps a negative byte into 0..255: byte -1 gives "ff", and byte 10
            // gives "a", which is padded below to "0a".
            tmp=(Integer.toHexString(bts[i] & 0xFF));
            if(tmp.length()==1){
                des+="0";
            }
            des+=tmp;
        }
        return des;
    }
}
