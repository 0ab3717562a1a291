package com.galrenex.ewelinkcamera.WebRtc;

import com.amazonaws.services.kinesisvideo.model.ResourceEndpointListItem;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;

import java.util.List;

/**
 * Result of an UpdateSignalingChannelInfoTask: the signalling channel's endpoints (WSS and HTTPS)
 * and the TURN servers of the channel, or the reason the look-up failed.
 */
public interface OnUpdateSignalingInfoListener {

    void onSuccessUpdate(List<ResourceEndpointListItem> endpoints, List<IceServer> iceServerList);

    void onFailUpdate(String err);
}
