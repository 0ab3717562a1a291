/*
 * Stand-in for the cloud API (not the real service): answers, over HTTPS, each request the app's
 * Http/request classes send (sign-in, verification codes, register, reset password, region map,
 * device limit, device binding, websocket dispatch, device user info and settings, WebRTC channel,
 * statistics, log upload tickets and the upload itself, feedback tickets, CMS documents and the
 * pages they link to).
 * Every reply is computed from the request and CloudState; auth is checked as the app makes it:
 * "Sign" HMAC-SHA256 of the body with the app secret, "Bearer <at>", device "Sign" SHA-256.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudState.Account;
import standin.cloud.CloudState.Channel;
import standin.cloud.CloudState.Code;
import standin.cloud.CloudState.Device;
import standin.cloud.CloudState.Upload;

class ApiHandler implements HttpHandler {

    static final int WRONG_PASSWORD = 10001;
    static final int WRONG_CODE = 10002;
    static final int NO_ACCOUNT = 10003;
    static final int OTHER_REGION = 10004;
    static final int REGISTERED = 10009;
    static final int CODE_TOO_SOON = 10010;
    static final int DEVICE_LIMIT = 10020;
    static final int BAD_REQUEST = 400;
    static final int UNAUTHORIZED = 401;
    static final int NOT_FOUND = 404;

    /** CMS page names and their titles in English and Chinese. */
    private static final String[][] PAGES = {
            {"user-agreement", "User Agreement", "用户协议"},
            {"privacy", "Privacy Policy", "隐私政策"},
            {"camera-guide", "Camera Guide", "摄像头使用帮助"},
            {"faq-connect", "Why can't a viewer connect to the camera?", "为什么无法连接摄像头？"},
            {"faq-record", "Where are recordings stored?", "录像保存在哪里？"},
            {"faq-overheat", "What does overheat protection do?", "过热保护有什么作用？"},
    };

    private final CloudState state;
    private final int wsPort;

    ApiHandler(CloudState state, int wsPort) {
        this.state = state;
        this.wsPort = wsPort;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            byte[] body = Web.body(ex);
            System.out.println("[cloud] " + ex.getRequestMethod() + " https://" + host + ex.getRequestURI());
            state.requests.add(host + path);
            if (path.startsWith("/appcms-service/v2/")) {
                cms(ex, host, path.substring("/appcms-service/v2/".length()));
            } else if (path.startsWith("/pages/") || (path.equals("/") && host.equals("vip.vendor.example"))) {
                page(ex, path);
            } else if (path.startsWith("/s3/")) {
                s3(ex, path.substring(4), body);
            } else {
                Map<String, Object> reply = api(ex, host, path, body);
                if (reply == null) {
                    Web.sendJson(ex, 404, error(NOT_FOUND, "no such path: " + path, null));
                } else {
                    Web.sendJson(ex, 200, reply);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Web.sendJson(ex, 500, error(500, String.valueOf(e), null));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> api(HttpExchange ex, String host, String path, byte[] body) {
        JsonObject json = Web.json(body);
        Map<String, String> query = Web.params(ex, new byte[0]);
        String hostRegion = Regions.ofHost(host);
        switch (path) {
            case "/v2/public/region":
                return Web.map("error", 0, "region", new LinkedHashMap<>(Regions.PREFIXES));
            case "/dispatch/app":
                return Web.map("error", 0, "reason", "ok", "domain", Regions.wsHost(hostRegion), "port", wsPort);
            case "/v2/user/login":
            case "/v2/user/verification-code":
            case "/v2/user/register":
            case "/v2/user/reset-pwd":
            case "/v2/utils/common-statistics":
            case "/v2/feedback/ticket":
                if (!CloudState.checkAppSign(body, auth(ex, "Sign "))
                        || !CloudState.APP_ID.equals(Web.str(json, "appid"))) {
                    return error(UNAUTHORIZED, "app sign or appid does not match", null);
                }
                return appSigned(path, json, hostRegion);
            case "/v2/device/p2pcamera/allow":
            case "/v2/device/inherit/add-partner-device":
                Account a = state.byToken(auth(ex, "Bearer "));
                if (a == null) {
                    return error(UNAUTHORIZED, "unknown access token", null);
                }
                return bearer(path, a, json, query);
            case "/v2/d/user":
            case "/v2/d/settings":
            case "/v2/d/webrtc/channel":
            case "/v2/d/webrtc/renewal-channel":
            case "/v2/d/upload-s3":
                Device d = state.checkDeviceSign(ex.getRequestHeaders().getFirst("X-CK-Deviceid"),
                        ex.getRequestHeaders().getFirst("X-CK-Seq"), auth(ex, "Sign "));
                if (d == null) {
                    return error(UNAUTHORIZED, "device sign does not match", null);
                }
                return deviceSigned(path, d, json, host);
            default:
                return null;
        }
    }

    private Map<String, Object> appSigned(String path, JsonObject json, String hostRegion) {
        if (path.equals("/v2/feedback/ticket")) {
            return feedback(json);
        }
        String email = Web.str(json, "email");
        String name = email != null ? email : Web.str(json, "phoneNumber");
        String countryCode = Web.str(json, "countryCode");
        Account a = state.findAccount(name, countryCode);
        if (!path.equals("/v2/utils/common-statistics") && name == null) {
            return error(BAD_REQUEST, "email or phoneNumber missing", null);
        }
        synchronized (state) {
            switch (path) {
                case "/v2/user/login": {
                    if (a == null) {
                        return error(NO_ACCOUNT, "account does not exist", null);
                    }
                    if (hostRegion != null && !hostRegion.equals(a.region)) {
                        return error(OTHER_REGION, "account is in region " + a.region, Web.map("region", a.region));
                    }
                    if (!a.password.equals(Web.str(json, "password"))) {
                        return error(WRONG_PASSWORD, "wrong password", null);
                    }
                    return Web.map("error", 0, "data", Web.map("at", state.login(a), "rt", CloudState.hex(20),
                            "user", user(a), "region", a.region));
                }
                case "/v2/user/verification-code": {
                    int type = json.has("type") ? json.get("type").getAsInt() : 0;
                    String codeRegion;
                    if (type == 0) {
                        if (a != null) {
                            return error(REGISTERED, "account already registered", null);
                        }
                        String phoneRegion = email == null ? Regions.ofPhone(CloudState.canonical(name, null)) : null;
                        if (hostRegion != null && phoneRegion != null && !phoneRegion.equals(hostRegion)) {
                            return error(OTHER_REGION, "phone number belongs to " + phoneRegion, Web.map("region", phoneRegion));
                        }
                        codeRegion = hostRegion != null ? hostRegion : phoneRegion != null ? phoneRegion : "cn";
                    } else {
                        if (a == null) {
                            return error(NO_ACCOUNT, "account does not exist", null);
                        }
                        if (hostRegion != null && !hostRegion.equals(a.region)) {
                            return error(OTHER_REGION, "account is in region " + a.region, Web.map("region", a.region));
                        }
                        codeRegion = a.region;
                    }
                    Code c = state.newCode(CloudState.canonical(name, null), type, codeRegion);
                    return c == null ? error(CODE_TOO_SOON, "a code was sent less than 60 s ago", null) : Web.map("error", 0);
                }
                case "/v2/user/register": {
                    if (a != null) {
                        return error(REGISTERED, "account already registered", null);
                    }
                    if (Web.str(json, "password") == null) {
                        return error(BAD_REQUEST, "password missing", null);
                    }
                    String key = CloudState.canonical(name, null);
                    Code c = state.lastCode(key, 0);
                    if (!state.useCode(key, 0, Web.str(json, "verificationCode"))) {
                        return error(WRONG_CODE, "wrong verification code", null);
                    }
                    a = state.addAccount(name, Web.str(json, "password"), c.region, countryCode);
                    return Web.map("error", 0, "data", Web.map("user", user(a), "region", a.region));
                }
                case "/v2/user/reset-pwd": {
                    if (a == null) {
                        return error(NO_ACCOUNT, "account does not exist", null);
                    }
                    if (Web.str(json, "password") == null) {
                        return error(BAD_REQUEST, "password missing", null);
                    }
                    if (!state.useCode(CloudState.canonical(name, null), 1, Web.str(json, "verificationCode"))) {
                        return error(WRONG_CODE, "wrong verification code", null);
                    }
                    a.password = Web.str(json, "password");
                    final Account changed = a;
                    state.tokens.values().removeIf(owner -> owner == changed);
                    return Web.map("error", 0);
                }
                default: {
                    state.statistics.add(Web.map("at", System.currentTimeMillis(),
                            "category", Web.str(json, "category"), "data", json.get("data")));
                    return Web.map("error", 0);
                }
            }
        }
    }

    /** Keeps a feedback ticket that has its content and contact e-mail. */
    private Map<String, Object> feedback(JsonObject json) {
        String content = Web.str(json, "content");
        String email = Web.str(json, "email");
        if (content == null || content.trim().isEmpty() || email == null || email.trim().isEmpty()) {
            return error(BAD_REQUEST, "content or email missing", null);
        }
        synchronized (state) {
            state.feedbacks.add(json);
            System.out.println("[cloud] feedback ticket " + state.feedbacks.size() + " from " + email + ": " + content);
            return Web.map("error", 0, "data", Web.map("id", state.feedbacks.size()));
        }
    }

    private Map<String, Object> bearer(String path, Account a, JsonObject json, Map<String, String> query) {
        if (path.equals("/v2/device/p2pcamera/allow")) {
            String imei = query.get("imei");
            if (imei == null || imei.isEmpty()) {
                return error(BAD_REQUEST, "imei missing", null);
            }
            return state.atLimit(a, imei) ? error(DEVICE_LIMIT, "device limit " + a.deviceLimit + " reached", null)
                    : Web.map("error", 0);
        }
        JsonArray list = json.has("partnerDevice") ? json.getAsJsonArray("partnerDevice") : new JsonArray();
        List<Object> things = new ArrayList<>();
        synchronized (state) {
            for (int i = 0; i < list.size(); i++) {
                JsonObject partner = list.get(i).getAsJsonObject();
                String uniqueID = Web.str(partner, "uniqueID");
                if (uniqueID == null) {
                    return error(BAD_REQUEST, "uniqueID missing", null);
                }
                Device d = state.bind(a, uniqueID, Web.str(partner, "name"));
                if (d == null) {
                    return error(DEVICE_LIMIT, "device limit " + a.deviceLimit + " reached", null);
                }
                things.add(Web.map("itemType", 1, "index", i, "itemData", Web.map("name", d.name,
                        "deviceid", d.deviceid, "apikey", a.apikey, "devicekey", d.devicekey,
                        "type", json.has("type") ? json.get("type").getAsInt() : null,
                        "settings", d.settings, "params", d.params)));
            }
            return Web.map("error", 0, "data", Web.map("thingList", things));
        }
    }

    private Map<String, Object> deviceSigned(String path, Device d, JsonObject json, String host) {
        synchronized (state) {
            switch (path) {
                case "/v2/d/user":
                    return Web.map("error", 0, "data", Web.map("owner", user(d.owner)));
                case "/v2/d/settings":
                    if (json.has("settings") && json.get("settings").isJsonObject()) {
                        for (Map.Entry<String, com.google.gson.JsonElement> e : json.getAsJsonObject("settings").entrySet()) {
                            d.settings.put(e.getKey(), e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()
                                    ? (Object) e.getValue().getAsInt() : e.getValue().toString());
                        }
                    }
                    return Web.map("error", 0, "data", Web.map("settings", d.settings));
                case "/v2/d/webrtc/channel": {
                    Channel c = state.channel(d);
                    return Web.map("error", 0, "data", Web.map("arn", c.arn, "region", c.region, "expire", c.expire,
                            "credential", Web.map("key", c.key, "secret", c.secret, "token", c.token,
                                    "expire", c.credentialExpire)));
                }
                case "/v2/d/webrtc/renewal-channel": {
                    Channel c = d.channel;
                    if (c == null || !c.arn.equals(Web.str(json, "arn"))) {
                        return error(NOT_FOUND, "no such channel for this device", null);
                    }
                    c.expire = Math.max(c.expire, System.currentTimeMillis() + CloudState.CHANNEL_LIFETIME_MS);
                    return Web.map("error", 0, "data", Web.map("arn", c.arn, "expire", c.expire));
                }
                default: {
                    String type = Web.str(json, "type");
                    if (type == null) {
                        return error(BAD_REQUEST, "type missing", null);
                    }
                    Upload u = state.ticket(d, type);
                    return Web.map("error", 0, "data", Web.map("url", "https://" + host + "/s3/" + u.bucket,
                            "fields", u.fields));
                }
            }
        }
    }

    /** The S3-style POST of a log file (multipart form with the ticket's fields, file last). */
    private void s3(HttpExchange ex, String bucket, byte[] body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        Web.Part file = Web.multipart(ex.getRequestHeaders().getFirst("Content-Type"), body, fields);
        Upload u = state.upload(bucket, fields, file == null ? null : file.fileName, file == null ? null : file.data);
        if (u == null) {
            Web.sendText(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>");
        } else {
            Web.send(ex, 204, "text/plain", new byte[0]);
        }
    }

    private void cms(HttpExchange ex, String host, String doc) throws IOException {
        Map<String, String> q = Web.params(ex, new byte[0]);
        String locale = "zh-hans".equalsIgnoreCase(q.get("locale")) ? "zh-hans" : "en";
        String base = "https://" + host + "/pages/";
        Object data;
        switch (doc) {
            case "user-agreement.json":
                data = Web.map("userAgreement", Web.map("link", base + "user-agreement-" + locale + ".html"));
                break;
            case "privacy.json":
                data = Web.map("privacy", Web.map("link", base + "privacy-" + locale + ".html"));
                break;
            case "camera-guide.json":
                data = Web.map("cameraGuide", Web.map("link", base + "camera-guide-" + locale + ".html"));
                break;
            case "camera-qa.json": {
                List<Object> qa = new ArrayList<>();
                for (String[] p : PAGES) {
                    if (p[0].startsWith("faq-")) {
                        qa.add(Web.map("title", locale.equals("en") ? p[1] : p[2], "link", base + p[0] + "-" + locale + ".html"));
                    }
                }
                data = Web.map("cameraQA", qa);
                break;
            }
            case "latest-version.json":
                data = Web.map("cameraVersion", Web.map("version", state.latestVersion, "platform", q.get("platform")));
                break;
            default:
                Web.sendJson(ex, 404, error(NOT_FOUND, "no such document: " + doc, null));
                return;
        }
        Web.sendJson(ex, 200, Web.map("error", 0, "data", data));
    }

    private void page(HttpExchange ex, String path) throws IOException {
        String name = path.equals("/") ? "vip" : path.substring("/pages/".length()).replaceFirst("\\.html$", "");
        boolean zh = name.endsWith("-zh-hans");
        String base = name.replaceFirst("-(zh-hans|en)$", "");
        String title = base.equals("vip") ? "VIP" : null;
        for (String[] p : PAGES) {
            if (p[0].equals(base)) {
                title = zh ? p[2] : p[1];
            }
        }
        if (title == null) {
            Web.sendText(ex, 404, "text/html", "<html><body>not found</body></html>");
            return;
        }
        Web.sendText(ex, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>Page of the cloud API stand-in.</p></body></html>");
    }

    private static String auth(HttpExchange ex, String scheme) {
        String value = ex.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith(scheme) ? value.substring(scheme.length()).trim() : null;
    }

    private static Map<String, Object> user(Account a) {
        return Web.map(a.isEmail() ? "email" : "phoneNumber", a.account, "apikey", a.apikey,
                "nickname", a.nickname, "countryCode", a.countryCode, "accountLevel", a.accountLevel,
                "levelExpiredAt", a.levelExpiredAt, "appVersion", a.appVersion);
    }

    static Map<String, Object> error(int code, String msg, Object data) {
        return Web.map("error", code, "msg", msg, "data", data);
    }
}
