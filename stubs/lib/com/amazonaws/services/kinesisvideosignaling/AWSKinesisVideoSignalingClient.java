// Stand-in for the AWS SDK's aws-android-sdk-kinesisvideo-signaling artifact, which no registry
// serves: only GetIceServerConfig, built on aws-android-sdk-core (SigV4-signed JSON POST).
package com.amazonaws.services.kinesisvideosignaling;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigRequest;
import com.amazonaws.services.kinesisvideosignaling.model.GetIceServerConfigResult;
import com.amazonaws.services.kinesisvideosignaling.model.IceServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client of the Kinesis Video signalling data plane. Call setEndpoint with the channel's HTTPS
 * endpoint (GetSignalingChannelEndpoint) before getIceServerConfig.
 */
public class AWSKinesisVideoSignalingClient extends AmazonWebServiceClient {
    private static final String SIGNING_SERVICE = "kinesisvideo";

    private final AWSCredentialsProvider credentialsProvider;
    private String regionName;

    public AWSKinesisVideoSignalingClient(AWSCredentials credentials) {
        this(new StaticCredentialsProvider(credentials));
    }

    public AWSKinesisVideoSignalingClient(AWSCredentialsProvider credentialsProvider) {
        super(new ClientConfiguration());
        this.credentialsProvider = credentialsProvider;
        endpointPrefix = SIGNING_SERVICE;
    }

    @Override
    public void setRegion(Region region) {
        super.setRegion(region);
        regionName = region.getName();
    }

    /**
     * POST /v1/get-ice-server-config: the channel's TURN servers with their temporary user name and password.
     */
    public GetIceServerConfigResult getIceServerConfig(GetIceServerConfigRequest request) {
        try {
            JSONObject body = new JSONObject();
            body.put("ChannelARN", request.getChannelARN());
            if (request.getService() != null) {
                body.put("Service", request.getService());
            }
            JSONObject json = post("/v1/get-ice-server-config", body);

            List<IceServer> iceServers = new ArrayList<>();
            JSONArray list = json.optJSONArray("IceServerList");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                List<String> uris = new ArrayList<>();
                JSONArray uriArray = item.optJSONArray("Uris");
                for (int j = 0; uriArray != null && j < uriArray.length(); j++) {
                    uris.add(uriArray.getString(j));
                }
                iceServers.add(new IceServer(uris,
                        item.has("Username") ? item.getString("Username") : null,
                        item.has("Password") ? item.getString("Password") : null,
                        item.has("Ttl") ? item.getInt("Ttl") : null));
            }
            return new GetIceServerConfigResult(iceServers);
        } catch (AmazonClientException e) {
            throw e;
        } catch (Exception e) {
            throw new AmazonClientException("GetIceServerConfig failed: " + e.getMessage(), e);
        }
    }

    private JSONObject post(String resourcePath, JSONObject body) throws Exception {
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);

        DefaultRequest<Void> signed = new DefaultRequest<>(SIGNING_SERVICE);
        signed.setHttpMethod(HttpMethodName.POST);
        signed.setEndpoint(endpoint);
        signed.setResourcePath(resourcePath);
        signed.addHeader("Content-Type", "application/json");
        signed.setContent(new ByteArrayInputStream(content));

        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName(SIGNING_SERVICE);
        if (regionName != null) {
            signer.setRegionName(regionName);
        }
        signer.sign(signed, credentialsProvider.getCredentials());

        String base = endpoint.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // Each call makes one attempt over a plain HttpURLConnection, unlike the SDK client, whose
        // own HTTP client retries failed calls as the ClientConfiguration's retry policy allows
        // and applies its proxy settings.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + resourcePath).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(clientConfiguration.getConnectionTimeout());
            connection.setReadTimeout(clientConfiguration.getSocketTimeout());
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : signed.getHeaders().entrySet()) {
                // HttpURLConnection sets Host itself from the URL, which is the signed value
                if (!header.getKey().equalsIgnoreCase("Host")) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(content.length);
            OutputStream out = connection.getOutputStream();
            out.write(content);
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            if (status / 100 != 2) {
                // Every reply outside 2xx becomes a plain AmazonServiceException carrying only
                // message, status, service name and error type, unlike the SDK client, which
                // unmarshals the error body into the service's own exception classes and sets the
                // error code.
                AmazonServiceException error = new AmazonServiceException(errorMessage(text));
                error.setStatusCode(status);
                error.setServiceName(SIGNING_SERVICE);
                error.setErrorType(status < 500 ? AmazonServiceException.ErrorType.Client
                        : AmazonServiceException.ErrorType.Service);
                throw error;
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String errorMessage(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String message = json.optString("message", json.optString("Message", body));
            return message.isEmpty() ? body : message;
        } catch (Exception e) {
            return body;
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
