// Stand-in for the AWS SDK's aws-android-sdk-kinesisvideo-signaling artifact, which no registry
// serves: the GetIceServerConfig result.
package com.amazonaws.services.kinesisvideosignaling.model;

import java.util.List;

public class GetIceServerConfigResult {
    private final List<IceServer> iceServerList;

    public GetIceServerConfigResult(List<IceServer> iceServerList) {
        this.iceServerList = iceServerList;
    }

    public List<IceServer> getIceServerList() {
        return iceServerList;
    }
}
