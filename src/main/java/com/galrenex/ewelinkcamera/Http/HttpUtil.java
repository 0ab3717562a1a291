/*
 * Sends BaseRequest objects through Volley and holds the shared response codes and request tags.
 * getInstance lazily creates a single instance through a holder class, and creating it replaces
 * the process-wide HttpsURLConnection socket factory and hostname verifier. sendRequest turns a
 * request's merged parameters into a JSON body and asks the request for its headers only when
 * Volley performs it. The result goes through whatever response object the request creates. Each
 * request's tag is used both for setTag and for the cancelRequest call made just before the
 * request is queued.
 */
package com.galrenex.ewelinkcamera.Http;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galrenex.ewelinkcamera.AppContext;
import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class HttpUtil {
    private static final String TAG = "HttpUtil";

    public static final int HTTP_RESPONSE_SUCCESS = 0;

    //manager
    public static final int HTTP_RESPONSE_ERROR = 6001;
    public static final int LOGIN_RESPONSE_ERROR = 6000;
    public static final int BIND_RESPONSE_FAIL = 6002;
    public static final int GET_WS_URL_RESPONSE_FAIL = 6003;
    public static final int LOGIN_PROCESSOR_FINISH = 6010;

    //request Tag
    public static final String GET_USER_INFO = "GetUserInfo";
    public static final String GET_S3_UPLOAD_URL = "GetS3UploadUrl";
    public static final String LOGIN_TAG = "LoginTag";
    public static final String ACCOUNT_REGISTER = "AccountRegister";
    public static final String RESET_PASSWORD = "ResetPassword";
    public static final String GET_VERIFICATION_CODE = "GetVerificationCode";
    public static final String GET_REGION_MAP = "GetRegionMap";
    public static final String COMMON_STATISTICS = "CommonStatistics";
    public static final String BIND_TAG = "BindTag";
    public static final String WS_URL_TAG = "WsUrlTag";
    public static final String REQUEST_CHANNEL_INFO_TAG = "RequestChannelInfo";
    public static final String RENEWAL_CHANNEL_INFO = "RenewalChannelInfo";

    //账号注册response
    public static final int LOGIN_RESPONSE_USER_PWD_INVALID = 10001;//请求密码无效
    public static final int LOGIN_RESPONSE_USER_VERIFICATION_CODE_ERROR = 10002;//验证码错误
    public static final int LOGIN_RESPONSE_USER_NOT_EXIST = 10003;//用户不存在
    public static final int LOGIN_RESPONSE_VERIFICATION_REQUEST_RAPID = 10010;//频繁请求获取验证码
    public static final int LOGIN_RESPONSE_USER_REGISTERED = 10009;//邮箱已注册
    public static final int LOGIN_RESPONSE_REGION_REDIRECT = 10004;//地区重定向
    public static final int LOGIN_RESPONSE_USER_ACCOUNT_OR_PWD_ERROR = 10014;//登录密码错误

    public static final String CAMERA_FAQ = "CameraFaq";
    public static final String CAMERA_GUIDE = "CameraGuide";
    public static final String USER_AGREEMENT = "UserAgreement";
    public static final String PRIVACY = "Privacy";
    public static final String CAMERA_VERSION = "CameraVersion";

    public static final String QUERY_REGISTER_LIMIT = "QueryRegisterLimit";

    public static final String OVERHEAT_UPDATE = "OverHeatUpdate";

    //https域名校验时拒绝的域名
    private static String[] VERIFY_HOST_NAME_ARRAY = new String[]{};

    private HttpUtil() {
        setHttpsDefaults();
    }

    /**
     * The holder class loads on the first call, so the instance and its HTTPS setup are created
     * once, with JVM class initialisation ensuring a single instance across threads.
     */
    public static HttpUtil getInstance() {
        return HttpUtil.HttpHolder.instance;
    }

    private static final UUID UUID = java.util.UUID.randomUUID();

    private static class HttpHolder {
        private static final HttpUtil instance = new HttpUtil();
    }

    public void sendRequest(final String tag, final BaseRequest request, BaseResponse.CallBack callback) {

        // This is created before the try so the catch can report build errors through the same
        // object; LoginRequest, for example, returns a LoginResponse here.
        final BaseResponse repCallback = request.createResponse(callback);
        try {
            HashMap<String, Object> params = request.getParams();
            String url = request.getUrl();

            // For the body only key names are logged, not their values.
            LogUtil.i(TAG, "sendRequest body:" + params.keySet() + ", url:" + url + ",tag:" + tag);

            JSONObject jsonObject = new JSONObject(params);

            // The int from getMethod is used directly as Volley's method, and the body is the JSON
            // of the merged default and request fields.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(request.getMethod(), url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    LogUtil.i(TAG, "sendRequest " + tag + " ,response:" + response);
                    repCallback.success(response, tag);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.e(TAG, " sendRequest " + tag + " ,error response ", error);
                    repCallback.fail(error);

                }
            }) {
                // Volley calls this when it performs the request, so per-send header values such
                // as a timestamp are computed then, not when the request is built.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> header = request.getHttpHeader();
                    LogUtil.i(TAG, "sendRequest " + tag + ",header:" + header.keySet());
                    return header;
                }

                @Override
                public String getBodyContentType() {
                    return request.getBodyContentType();
                }
            };

            jsonObjectRequest.setTag(tag);

            // The first timeout is 30 s, with up to 3 retries and a multiplier of 1.0. Volley adds
            // timeout × multiplier after each timeout, so the attempts wait 30, 60, 120 and 240 s
            // before onErrorResponse fires.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(30000, 3, 1.0F);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            // The tag given to setTag above is passed to cancelRequest before the new request is
            // added to the one queue obtained from the application context.
            RequestQueueUtil.getSingleRequestQueue(AppContext.getInstance().getApplicationContext()).cancelRequest(tag);
            RequestQueueUtil.getSingleRequestQueue(AppContext.getInstance().getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            repCallback.fail(e);
        }
    }

    private void setHttpsDefaults() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // These defaults apply to every HttpsURLConnection opened in the process after this
            // point, not only to Volley's requests.
            sslContext.init(null, new TrustManager[]{new EasyX509TrustManager(null)}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new TrustHostnameVerifier());
        } catch (Exception e) {
            LogUtil.e(TAG, " set SSL Socket error", e);
        }

    }

    private class TrustHostnameVerifier implements HostnameVerifier {

        // captured before this verifier replaces the default one
        private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // A null or empty name is refused before anything else is checked.
            if (TextUtils.isEmpty(hostname))
                return false;

            // A host in the list is refused; any other host is decided by the verifier that was
            // captured when this object was built.
            return !Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname)
                    && defaultVerifier.verify(hostname, session);

        }
    }

    public class EasyX509TrustManager implements X509TrustManager {

        private X509TrustManager standardTrustManager = null;

        public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
            // With a null keystore, init loads the platform's default trusted certificates, and
            // the first manager returned is the one used for every check.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            factory.init(keystore);
            TrustManager[] trustmanagers = factory.getTrustManagers();
            if (trustmanagers.length == 0) {
                // Thrown from the constructor, where setHttpsDefaults catches and logs it.
                throw new NoSuchAlgorithmException("no trust manager found");
            }
            this.standardTrustManager = (X509TrustManager) trustmanagers[0];
        }

        /**
         * Each check delegates unchanged, so any chain the platform manager rejects throws
         * CertificateException here as well.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] x509certificates, String s) throws CertificateException {
            standardTrustManager.checkClientTrusted(x509certificates, s);

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            standardTrustManager.checkServerTrusted(chain, authType);

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return this.standardTrustManager.getAcceptedIssuers();
        }
    }


}
