/*
 * Two AWS calls run in sequence off the main thread. First the Kinesis Video client fetches the
 * channel's WSS and HTTPS endpoints for the given role. Then the HTTPS endpoint found there points
 * a signalling client at the channel to fetch its TURN servers. doInBackground stores both lists
 * in fields and returns null on success or an error text, and onPostExecute reads those fields on
 * the main thread to pick the listener callback. Arguments of the wrong type or count throw inside
 * the try, so they are reported through onFailUpdate.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import android.os.AsyncTask;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesisvideo.AWSKinesisVideoClient;
import com.amazonaws.services.kinesisvideo.model.ChannelProtocol;
import com.amazonaws.services.kinesisvideo.model.ChannelRole;
import com.amazonaws.services.kinesisvideo.model.GetSignalingChannelEndpointRequest;
import com.amazonaws.services.kinesisvideo.model.ResourceEndpointListItem;
import com.amazonaws.services.kinesisvideo.model.SingleMasterChannelEndpointConfiguration;
import com.amazonaws.services.kinesisvideosignaling.AWSKinesisVideoSignalingClient;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;
import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.util.List;

/**
 * Looks up the Kinesis Video signalling channel's endpoints and its TURN servers in the background.
 * execute(String region, String channelArn, AWSCredentials credentials, ChannelRole role);
 * the listener is called on the main thread.
 */
public class UpdateSignalingChannelInfoTask extends AsyncTask<Object, Void, String> {
    private static final String TAG = "UpdateSignalingChannelInfoTask";

    private final OnUpdateSignalingInfoListener _listener;
    /**
     * Filled by doInBackground and read only by onPostExecute, which runs after it.
     */
    private List<ResourceEndpointListItem> _endpoints;
    private List<IceServer> _iceServers;

    public UpdateSignalingChannelInfoTask(OnUpdateSignalingInfoListener listener) {
        _listener = listener;
    }

    @Override
    protected String doInBackground(Object... objects) {
        try {
            String region = (String) objects[0];
            String channelArn = (String) objects[1];
            AWSCredentials credentials = (AWSCredentials) objects[2];
            ChannelRole role = (ChannelRole) objects[3];
            Region awsRegion = Region.getRegion(region);
            // Region.getRegion gives null for a name it does not know, so the task fails here
            // rather than building clients with no region.
            if (awsRegion == null) {
                return "unknown region " + region;
            }

            AWSKinesisVideoClient videoClient = new AWSKinesisVideoClient(credentials);
            videoClient.setRegion(awsRegion);
            _endpoints = videoClient.getSignalingChannelEndpoint(new GetSignalingChannelEndpointRequest()
                    .withChannelARN(channelArn)
                    .withSingleMasterChannelEndpointConfiguration(new SingleMasterChannelEndpointConfiguration()
                            .withProtocols(ChannelProtocol.WSS.toString(), ChannelProtocol.HTTPS.toString())
                            .withRole(role)))
                    .getResourceEndpointList();
            LogUtil.i(TAG, "signaling channel endpoints:" + _endpoints);

            String httpsEndpoint = null;
            // If more than one HTTPS entry comes back, the loop keeps the last one.
            for (ResourceEndpointListItem endpoint : _endpoints) {
                if (ChannelProtocol.HTTPS.toString().equals(endpoint.getProtocol())) {
                    httpsEndpoint = endpoint.getResourceEndpoint();
                }
            }
            if (httpsEndpoint == null) {
                return "no HTTPS endpoint for channel " + channelArn;
            }

            AWSKinesisVideoSignalingClient signalingClient = new AWSKinesisVideoSignalingClient(credentials);
            signalingClient.setRegion(awsRegion);
            // The ICE server request goes to the channel's HTTPS endpoint from the first call
            // instead of the client's default regional endpoint.
            signalingClient.setEndpoint(httpsEndpoint);
            _iceServers = signalingClient.getIceServerConfig(new GetIceServerConfigRequest()
                    .withChannelARN(channelArn)
                    .withService("TURN"))
                    .getIceServerList();
            LogUtil.i(TAG, "ice server count:" + _iceServers.size());
            return null;
        } catch (Exception e) {
            LogUtil.i(TAG, "update signaling channel info exception:" + e);
            // String.valueOf turns a null message into "null", so a failure never returns null and
            // is never taken for success.
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String err) {
        // With no listener, the result is dropped.
        if (_listener == null) {
            return;
        }
        if (err == null) {
            _listener.onSuccessUpdate(_endpoints, _iceServers);
        } else {
            _listener.onFailUpdate(err);
        }
    }
}
