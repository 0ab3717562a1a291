// Stand-in for the AWS SDK's aws-android-sdk-kinesisvideo-signaling artifact, which no registry
// serves: one TURN server of a GetIceServerConfig result.
package com.amazonaws.services.kinesisvideosignaling.model;

import java.util.List;

public class IceServer {
    private final List<String> uris;
    private final String username;
    private final String password;
    private final Integer ttl;

    public IceServer(List<String> uris, String username, String password, Integer ttl) {
        this.uris = uris;
        this.username = username;
        this.password = password;
        this.ttl = ttl;
    }

    public List<String> getUris() {
        return uris;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "{Uris: " + uris + ", Ttl: " + ttl + "}";
    }
}
