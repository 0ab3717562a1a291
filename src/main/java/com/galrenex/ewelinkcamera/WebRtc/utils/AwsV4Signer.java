/*
 * Builds a SigV4 presigned web socket URL for the kinesisvideo service: the query of
 * masterEndpoint is merged with the X-Amz parameters, rendered as a sorted, encoded canonical
 * query, and combined with the GET method, path and host header. That canonical request is hashed
 * into a string to sign, which is signed with a key derived by chained HMAC-SHA256. The time comes
 * from the clock on each call, so the same inputs give a new URL each second.
 */
package com.galrenex.ewelinkcamera.WebRtc.utils;

import com.amazonaws.auth.BasicSessionCredentials;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 query-string presigning of the Kinesis Video signalling web socket URL.
 */
public class AwsV4Signer {
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String SERVICE = "kinesisvideo";
    private static final String TERMINATOR = "aws4_request";
    private static final String EXPIRES_SECONDS = "299";

    /**
     * @param masterEndpoint the WSS endpoint with its query, e.g. "wss://host?X-Amz-ChannelARN=arn"
     * @param wssEndpoint    the WSS endpoint, whose host (and path) is signed
     * @return the presigned URL, valid for 299 s. Its string form is percent-encoded once more,
     * so that URL-decoding it once gives the URL to open.
     */
    public static URI getSignedUri(String masterEndpoint, String wssEndpoint, String region, BasicSessionCredentials credentials) {
        try {
            URI wss = new URI(wssEndpoint);
            String path = wss.getRawPath() == null || wss.getRawPath().isEmpty() ? "/" : wss.getRawPath();
            String host = wss.getHost();
            int port = wss.getPort();
            boolean defaultPort = port == -1 || port == 443 || port == 80;
            String hostHeader = (defaultPort ? host : host + ":" + port).toLowerCase(Locale.US);

            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String amzDate = timeFormat.format(new Date());
            // The first eight characters of the stamp are the UTC date, which both the credential
            // scope and the key derivation use.
            String dateStamp = amzDate.substring(0, 8);
            String scope = dateStamp + "/" + region + "/" + SERVICE + "/" + TERMINATOR;

            // TreeMap keeps keys in String order, which matches the byte order the canonical query
            // needs; a repeated key keeps its last value, so the X-Amz entries put below replace
            // any of the same name from the endpoint.
            Map<String, String> params = new TreeMap<>();
            int queryStart = masterEndpoint.indexOf('?');
            if (queryStart >= 0) {
                for (String pair : masterEndpoint.substring(queryStart + 1).split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    // A key without '=' gets an empty value, so "flag" is signed as "flag=".
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    // Decoding first lets encode apply exactly one RFC 3986 encoding; URLDecoder
                    // turns '+' into a space, which encode then writes as %20.
                    params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            params.put("X-Amz-Algorithm", ALGORITHM);
            params.put("X-Amz-Credential", credentials.getAWSAccessKeyId() + "/" + scope);
            params.put("X-Amz-Date", amzDate);
            params.put("X-Amz-Expires", EXPIRES_SECONDS);
            // The token must be in the map before the canonical query is built, since it is part
            // of what is signed.
            if (credentials.getSessionToken() != null && !credentials.getSessionToken().isEmpty()) {
                params.put("X-Amz-Security-Token", credentials.getSessionToken());
            }
            params.put("X-Amz-SignedHeaders", "host");

            // the keys need no encoding, so sorting the raw keys sorts the encoded ones
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
            String canonicalQuery = query.toString();

            // The canonical headers block ends with its own newline plus a blank line; the last
            // line is the hash of an empty payload, since a GET sends no body.
            String canonicalRequest = "GET\n"
                    + path + "\n"
                    + canonicalQuery + "\n"
                    + "host:" + hostHeader + "\n\n"
                    + "host\n"
                    + hex(sha256(new byte[0]));
            String stringToSign = ALGORITHM + "\n"
                    + amzDate + "\n"
                    + scope + "\n"
                    + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

            // Each HMAC result keys the next one: secret, then date, region, service and
            // terminator.
            byte[] key = hmac(("AWS4" + credentials.getAWSSecretKey()).getBytes(StandardCharsets.UTF_8), dateStamp);
            key = hmac(key, region);
            key = hmac(key, SERVICE);
            key = hmac(key, TERMINATOR);
            String signature = hex(hmac(key, stringToSign));

            // the multi-argument constructor quotes each '%', hence the extra encoding
            return new URI(wss.getScheme(), null, host, port, path,
                    canonicalQuery + "&X-Amz-Signature=" + signature, null);
        } catch (URISyntaxException | UnsupportedEncodingException e) {
            // A malformed endpoint and a decoding failure both surface as
            // IllegalArgumentException, with the cause kept.
            throw new IllegalArgumentException("cannot sign " + wssEndpoint, e);
        }
    }

    /** RFC 3986 percent-encoding: everything but A-Z a-z 0-9 - _ . ~ */
    private static String encode(String value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking maps bytes of non-ASCII characters to 128 to 255, so they fall to the escape
            // branch: "é" is the UTF-8 bytes C3 A9 and comes out as %C3%A9.
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                out.append(c);
            } else {
                out.append('%').append(String.format(Locale.US, "%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase digits per byte, so a 32-byte SHA-256 value gives 64 characters.
            out.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return out.toString();
    }
}
