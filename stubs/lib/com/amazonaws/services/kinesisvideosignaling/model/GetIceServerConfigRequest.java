// Stand-in for the AWS SDK's aws-android-sdk-kinesisvideo-signaling artifact, which no registry
// serves: the GetIceServerConfig request.
package com.amazonaws.services.kinesisvideosignaling.model;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Holds only ChannelARN and Service; the SDK request also carries ClientId and Username.
 */
public class GetIceServerConfigRequest extends AmazonWebServiceRequest {
    private String channelARN;
    private String service;

    public String getChannelARN() {
        return channelARN;
    }

    public GetIceServerConfigRequest withChannelARN(String channelARN) {
        this.channelARN = channelARN;
        return this;
    }

    public String getService() {
        return service;
    }

    public GetIceServerConfigRequest withService(String service) {
        this.service = service;
        return this;
    }
}
