/*
 * Stand-in for the cloud API (not the real service): its control interface on plain HTTP
 * (http://127.0.0.1:8088 by default), for a person or a test to create and change accounts and to
 * read what the stand-in holds: verification codes (never mailed), bound devices, uploads,
 * statistics, feedback tickets. Parameters go in the query string or an x-www-form-urlencoded body.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudState.Account;
import standin.cloud.CloudState.Code;
import standin.cloud.CloudState.Device;
import standin.cloud.CloudState.Upload;

class ControlHandler implements HttpHandler {

    static final String HELP = "Cloud API stand-in control interface\n"
            + "GET  /accounts\n"
            + "POST /accounts?account=&password=&region=cn|as|us|eu&countryCode=+1[&nickname=&accountLevel=&levelExpiredAt=&appVersion=&deviceLimit=]\n"
            + "POST /accounts/set?account=&[password=&nickname=&accountLevel=&levelExpiredAt=&appVersion=&deviceLimit=]\n"
            + "GET  /codes[?account=]\n"
            + "GET  /devices\n"
            + "GET  /uploads            GET /uploads?key=... returns the file\n"
            + "GET  /statistics\n"
            + "GET  /feedback           feedback tickets as posted\n"
            + "POST /version?version=   latest camera app version served by the CMS\n"
            + DeviceSocket.HELP + standin.kvs.KvsStandIn.HELP;

    private final CloudState state;

    ControlHandler(CloudState state) {
        this.state = state;
    }

    private DeviceSocket socket;

    ControlHandler(CloudState state, DeviceSocket socket) {
        this(state);
        this.socket = socket;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = Web.params(ex, Web.body(ex));
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (socket != null && route.contains(" /ws/")) {
                socket.control(ex, route, p);
                return;
            }
            synchronized (state) {
                switch (route) {
                    case "GET /accounts": {
                        List<Object> list = new ArrayList<>();
                        for (Account a : state.accounts.values()) {
                            list.add(account(a));
                        }
                        Web.sendJson(ex, 200, list);
                        return;
                    }
                    case "POST /accounts": {
                        Account a = state.addAccount(need(p, "account"), need(p, "password"), need(p, "region"),
                                p.get("countryCode"));
                        set(a, p);
                        Web.sendJson(ex, 201, account(a));
                        return;
                    }
                    case "POST /accounts/set": {
                        Account a = state.findAccount(need(p, "account"), p.get("countryCode"));
                        if (a == null) {
                            throw new IllegalArgumentException("no such account");
                        }
                        set(a, p);
                        Web.sendJson(ex, 200, account(a));
                        return;
                    }
                    case "GET /codes": {
                        List<Object> list = new ArrayList<>();
                        for (Code c : state.codes) {
                            if (p.get("account") == null || c.account.equals(CloudState.canonical(p.get("account"), null))) {
                                list.add(Web.map("account", c.account, "type", c.type, "code", c.code,
                                        "sentAt", c.sentAt, "region", c.region));
                            }
                        }
                        Web.sendJson(ex, 200, list);
                        return;
                    }
                    case "GET /devices": {
                        List<Object> list = new ArrayList<>();
                        for (Device d : state.devices.values()) {
                            list.add(Web.map("deviceid", d.deviceid, "devicekey", d.devicekey, "uniqueID", d.uniqueID,
                                    "name", d.name, "owner", d.owner.account, "settings", d.settings, "params", d.params,
                                    "channel", d.channel == null ? null : Web.map("arn", d.channel.arn,
                                            "region", d.channel.region, "expire", d.channel.expire)));
                        }
                        Web.sendJson(ex, 200, list);
                        return;
                    }
                    case "GET /uploads": {
                        List<Object> list = new ArrayList<>();
                        for (Upload u : state.uploads) {
                            if (u.key.equals(p.get("key"))) {
                                Web.send(ex, 200, "application/octet-stream", u.data);
                                return;
                            }
                            list.add(Web.map("key", u.key, "bucket", u.bucket, "deviceid", u.deviceid, "type", u.type,
                                    "fileName", u.fileName, "size", u.data.length, "at", u.at));
                        }
                        Web.sendJson(ex, 200, list);
                        return;
                    }
                    case "GET /statistics":
                        Web.sendJson(ex, 200, state.statistics);
                        return;
                    case "GET /feedback":
                        Web.sendJson(ex, 200, state.feedbacks);
                        return;
                    case "POST /version":
                        state.latestVersion = need(p, "version");
                        Web.sendJson(ex, 200, Web.map("version", state.latestVersion));
                        return;
                    default:
                        Web.sendText(ex, route.equals("GET /") ? 200 : 404, "text/plain", HELP);
                }
            }
        } catch (IllegalArgumentException e) {
            Web.sendJson(ex, 400, Web.map("error", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            Web.sendJson(ex, 500, Web.map("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException(name + " missing");
        }
        return v;
    }

    /** Applies the optional account fields present in p. */
    static void set(Account a, Map<String, String> p) {
        a.password = p.getOrDefault("password", a.password);
        a.nickname = p.getOrDefault("nickname", a.nickname);
        a.appVersion = p.getOrDefault("appVersion", a.appVersion);
        if (p.containsKey("accountLevel")) {
            a.accountLevel = Integer.parseInt(p.get("accountLevel"));
        }
        if (p.containsKey("levelExpiredAt")) {
            a.levelExpiredAt = Long.parseLong(p.get("levelExpiredAt"));
        }
        if (p.containsKey("deviceLimit")) {
            a.deviceLimit = Integer.parseInt(p.get("deviceLimit"));
        }
    }

    private Map<String, Object> account(Account a) {
        List<String> devices = new ArrayList<>();
        for (Device d : state.devicesOf(a)) {
            devices.add(d.deviceid);
        }
        return Web.map("account", a.account, "password", a.password, "region", a.region,
                "countryCode", a.countryCode, "nickname", a.nickname, "accountLevel", a.accountLevel,
                "levelExpiredAt", a.levelExpiredAt, "appVersion", a.appVersion, "apikey", a.apikey,
                "deviceLimit", a.deviceLimit, "devices", devices);
    }
}
