/*
 * Stores the lists of WebRTC capture formats supported by the rear and front cameras, set and read
 * as whole lists, and declares the PLAT_TYPE enum.
 */
package com.galrenex.ewelinkcamera.Model;

import java.util.List;

import org.webrtc.CameraEnumerationAndroid;

public class CameraConfig {

    /**
     * Two platform kinds; an added constant changes every ordinal after it.
     */
    public enum PLAT_TYPE {
        WEBRTC, P2P,
    };

    /**
     * Null until set; the setters keep the list passed in rather than a copy.
     */
    private List<CameraEnumerationAndroid.CaptureFormat> rearSupportFormat;
    private List<CameraEnumerationAndroid.CaptureFormat> frontSupportFormat;

    public List<CameraEnumerationAndroid.CaptureFormat> getRearSupportFormat() {
        return rearSupportFormat;
    }

    public void setRearSupportFormat(List<CameraEnumerationAndroid.CaptureFormat> rearSupportFormat) {
        this.rearSupportFormat = rearSupportFormat;
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getFrontSupportFormat() {
        return frontSupportFormat;
    }

    public void setFrontSupportFormat(List<CameraEnumerationAndroid.CaptureFormat> frontSupportFormat) {
        this.frontSupportFormat = frontSupportFormat;
    }

    @Override
    public String toString() {
        // A null list prints as null.
        return "CameraConfig{" +
                "rearSupportFormat=" + rearSupportFormat +
                ", frontSupportFormat=" + frontSupportFormat +
                '}';
    }
}
