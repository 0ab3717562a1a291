/*
 * Holds the event names used to label WebRTC and signaling steps, and builds region-tagged event
 * keys and values. Both region helpers lowercase the region before matching it. A key always gets
 * a lowercase suffix such as "_us", while a value gets an uppercase suffix and none for "cn". Any
 * region other than cn, as, us or eu is treated like cn. onEventUpload writes an event's id, key
 * and value to the debug log.
 */
package com.galrenex.ewelinkcamera.Umeng;

import android.content.Context;

import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class Analytical {

    private static final String TAG = "Analytical";

    public static final String WEBRTC_EVENT = "WebRtcEvent";

    public static final String CREATE_KVS_WEB_SOCKET     = "CreateKvsWebSocket";

    public static final String REQUEST_KVS_SIGNALING_INFO   = "RequestKvsSignalingInfo";


    public static final String REQUEST_KVS_SIGNALING_INFO_SUCCESS = "RequestKvsSignalingInfoSuccess";
    public static final String REQUEST_KVS_SIGNALING_INFO_FAIL    = "RequestKvsSignalingInfoFail";
    public static final String REQUEST_KVS_SIGNALING_INFO_ERROR   = "RequestKvsSignalingInfoError";

    public static final String CREATE_KVS_WEB_SOCKET_SUCCESS = "CreateKvsWebSocketSuccess";
    public static final String CREATE_KVS_WEB_SOCKET_FAIL    = "CreateKvsWebSocketFail";
    public static final String CREATE_KVS_WEB_SOCKET_ERROR   = "CreateKvsWebSocketError";

    public static final String INIT_PEER_CONNECTION_ERROR   = "InitPeerConnectionError";

    public static final String RECEIVE_VIEWER_REQUEST   = "ReceiveViewerRequest";
    public static final String RECEIVE_OFFER            = "ReceiveOffer";

    public static final String START_ANSWER_OFFER       = "StartAnswerOffer";
    /**
     * The string here is "RejectOfferError", so that is the text that appears for this event
     * rather than the constant's name.
     */
    public static final String REJECT_ANSWER_OFFER      = "RejectOfferError";
    public static final String ANSWER_VIEWER_REQUEST    = "AnswerViewerRequest";

    public static final String CREATE_SDP_ANSWER        = "CreateSdpAnswer";

    public static final String START_HANDLE_CANDIDATE   = "StartHandleCandidate";
    public static final String RECEIVE_CANDIDATE        = "ReceiveCandidate";
    public static final String SEND_CHANNEL_REQUEST     = "SendChannelRequest";
    public static final String RECEIVE_CHANNEL_RESPONSE = "ReceiveChannelResponse";
    public static final String START_HANDLE_OFFER       = "StartHandleOffer";

    /**
     * The logged text is "KvsWebSocketOnClose", not the constant's name.
     */
    public static final String KVS_WEB_SOCKET_CLOSE     = "KvsWebSocketOnClose";
    public static final String ACTIVE_LOCAL_CANDIDATE   = "ActiveLocalCandidate";

    public static final String SET_LOCAL_SDP_SUCCESS    = "SetLocalSdpSuccess";
    public static final String SET_LOCAL_SDP_FAIL       = "SetLocalSdpFail";
    public static final String SET_LOCAL_SDP_ERROR      = "SetLocalSdpError";

    public static final String SET_REMOTE_SDP_SUCCESS    = "SetRemoteSdpSuccess";
    public static final String SET_REMOTE_SDP_FAIL       = "SetRemoteSdpFail";
    public static final String SET_REMOTE_SDP            = "SetRemoteSdp";

    public static final String CREATE_SDP_ANSWER_SUCCESS = "CreateSdpAnswerSuccess";
    public static final String CREATE_SDP_ANSWER_FAIL    = "CreateSdpAnswerFail";
    public static final String CREATE_SDP_ANSWER_ERROR   = "CreateSdpAnswerError";

    public static final String ANSWER_OFFER_SUCCESS      = "AnswerOfferSuccess";
    public static final String ANSWER_OFFER_ERROR        = "AnswerOfferError";

    public static final String ADD_REMOTE_CANDIDATE_ERROR = "AddRemoteCandidateError";

    public static final String HANDLE_CANDIDATE_SUCCESS  = "HandleCandidateSuccess";
    public static final String HANDLE_CANDIDATE_ERROR    = "HandleCandidateError";

    public static final String HANDLE_OFFER_ERROR        = "HandleOfferError";
    public static final String PARSE_OFFER_ERROR         = "ParseOfferError";

    public static final String PARSE_CANDIDATE_ERROR     = "ParseCandidateError";

    public static final String ANSWER_CANDIDATE_SUCCESS  = "AnswerCandidateSuccess";
    public static final String ANSWER_CANDIDATE_ERROR    = "AnswerCandidateError";


    /**
     * Writes all three strings in one debug log line, keyed by eventID, eventKey and eventValue.
     */
    public static void onEventUpload(Context context, String eventID, String eventKey, String eventValue) {

        LogUtil.di(TAG, "eventId :" + eventID + ",eventKey:" + eventKey + ",eventValue:" + eventValue);

        Map<String, String> param = new HashMap<>();
        param.put(eventKey, eventValue);
    }


    /**
     * Example: ("US", "CreateKvsWebSocket") lowercases to "us" and returns
     * "CreateKvsWebSocket_us". An unlisted region such as "jp" returns "CreateKvsWebSocket_cn". A
     * null region throws at toLowerCase.
     */
    public static String getRegionEventKey(String region, String key){
        String _region = region.toLowerCase();
        switch (_region) {
            // default sits before case "cn" and has no body of its own, so it falls through into
            // the cn branch.
            default:
            case "cn": {
                return key + "_cn";
            }
            case "as": {
                return key + "_as";
            }
            case "us": {
                return key + "_us";
            }
            case "eu": {
                return key + "_eu";
            }
        }
    }

    /**
     * The parameter order is (prefix, region), the reverse of getRegionEventKey. Example:
     * ("RequestKvsSignalingInfoFail", "eu") returns "RequestKvsSignalingInfoFail_EU".
     */
    public static String getRegionEventValue(String prefix, String region){
        String _region = region.toLowerCase();
        switch (_region) {
            // As in getRegionEventKey, an unknown region falls through to cn, which returns the
            // prefix unchanged.
            default:
            case "cn": {
                return prefix;
            }
            case "as": {
                return prefix + "_AS";
            }
            case "us": {
                return prefix + "_US";
            }
            case "eu": {
                return prefix + "_EU";
            }
        }
    }

}
