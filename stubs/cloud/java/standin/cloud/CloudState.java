/*
 * Stand-in for the cloud API (not the real service): the in-memory state behind every reply.
 * Accounts, verification codes (printed to the console instead of being mailed), access tokens,
 * bound devices with their keys, settings and params, WebRTC channels, upload tickets, uploads,
 * statistics and feedback tickets. All methods are synchronized on the instance.
 */
package standin.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudState {

    /** The values of the app's Util.AppInfo.getAppID() / getAppSecret(). */
    public static final String APP_ID = "camera-app-id";
    public static final String APP_SECRET = "camera-app-secret";

    public static final long CODE_INTERVAL_MS = 60_000;
    public static final long CHANNEL_LIFETIME_MS = 3_600_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Account {
        public String account;          // e-mail (lower case) or "+<prefix><digits>"
        public String password;
        public String region;
        public String countryCode;      // "+1"
        public String nickname;
        public int accountLevel = 10;
        public long levelExpiredAt;
        public String appVersion;       // sent as data.user.appVersion when set
        public String apikey = hex(16);
        public int deviceLimit;

        public boolean isEmail() {
            return account.contains("@");
        }
    }

    public static class Code {
        public String account;
        public int type;                // 0 register, 1 reset password
        public String code;
        public long sentAt;
        public String region;
    }

    public static class Device {
        public String deviceid;
        public String devicekey;
        public String uniqueID;
        public String name;
        public Account owner;
        public Map<String, Object> settings = new LinkedHashMap<>();
        public Map<String, Object> params = new LinkedHashMap<>();
        public Channel channel;
    }

    public static class Channel {
        public String arn;
        public String region;
        public long expire;
        public String key;
        public String secret;
        public String token;
        public long credentialExpire;
    }

    public static class Upload {
        public String key;
        public String bucket;
        public String deviceid;
        public String type;
        public Map<String, String> fields = new LinkedHashMap<>();
        public String fileName;
        public byte[] data;
        public long at;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** host + path of every API request, in arrival order. */
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    public final List<Code> codes = new ArrayList<>();
    public final Map<String, Account> tokens = new HashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final Map<String, Upload> tickets = new HashMap<>();
    public final List<Upload> uploads = new ArrayList<>();
    public final List<Object> statistics = new ArrayList<>();
    /** Feedback tickets (their JSON as posted), in arrival order. */
    public final List<com.google.gson.JsonObject> feedbacks = new ArrayList<>();
    public int defaultDeviceLimit = 2;
    public String latestVersion = "1.0.0";
    final byte[] uploadSecret = hex(16).getBytes(StandardCharsets.UTF_8);

    // ---- accounts ----

    /** e-mail in lower case; a phone as "+<digits>", the country prefix put in front when absent. */
    public static String canonical(String account, String countryCode) {
        account = account.trim();
        if (account.contains("@")) {
            return account.toLowerCase();
        }
        String digits = account.replaceAll("[^0-9]", "");
        if (account.startsWith("+") || countryCode == null) {
            return "+" + digits;
        }
        return "+" + countryCode.replaceAll("[^0-9]", "") + digits;
    }

    public synchronized Account addAccount(String account, String password, String region,
                                           String countryCode) {
        if (!Regions.isRegion(region)) {
            throw new IllegalArgumentException("region must be one of " + Regions.REGIONS);
        }
        Account a = new Account();
        a.account = canonical(account, countryCode);
        if (accounts.containsKey(a.account)) {
            throw new IllegalArgumentException("account exists: " + a.account);
        }
        a.password = password;
        a.region = region;
        a.countryCode = countryCode;
        a.nickname = a.isEmail() ? a.account.substring(0, a.account.indexOf('@'))
                : "user" + a.account.substring(Math.max(1, a.account.length() - 4));
        a.deviceLimit = defaultDeviceLimit;
        accounts.put(a.account, a);
        System.out.println("[cloud] account " + a.account + " region " + region);
        return a;
    }

    /** Finds by the account as the app sends it; a phone without "+" also matches its local digits. */
    public synchronized Account findAccount(String account, String countryCode) {
        if (account == null) {
            return null;
        }
        Account a = accounts.get(canonical(account, countryCode));
        if (a != null || account.contains("@") || account.trim().startsWith("+")) {
            return a;
        }
        String digits = account.replaceAll("[^0-9]", "");
        for (Account each : accounts.values()) {
            if (!each.isEmail() && each.account.equals(canonical(digits, each.countryCode))) {
                return each;
            }
        }
        return null;
    }

    public synchronized String login(Account a) {
        String at = hex(20);
        tokens.put(at, a);
        return at;
    }

    public synchronized Account byToken(String at) {
        return at == null ? null : tokens.get(at);
    }

    // ---- verification codes ----

    public synchronized Code lastCode(String account, int type) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            Code c = codes.get(i);
            if (c.account.equals(account) && (type < 0 || c.type == type)) {
                return c;
            }
        }
        return null;
    }

    /** A new code, or null when one was sent for the same account and type within 60 s. */
    public synchronized Code newCode(String account, int type, String region) {
        Code last = lastCode(account, type);
        long now = System.currentTimeMillis();
        if (last != null && now - last.sentAt < CODE_INTERVAL_MS) {
            return null;
        }
        Code c = new Code();
        c.account = account;
        c.type = type;
        c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
        c.sentAt = now;
        c.region = region;
        codes.add(c);
        System.out.println("[cloud] verification code for " + account + " (type " + type + "): " + c.code);
        return c;
    }

    /** True if the code is the last one sent for account and type; it is then used up. */
    public synchronized boolean useCode(String account, int type, String code) {
        Code last = lastCode(account, type);
        if (last == null || code == null || !last.code.equals(code.trim())) {
            return false;
        }
        codes.remove(last);
        return true;
    }

    // ---- devices ----

    public synchronized List<Device> devicesOf(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.owner == a) {
                list.add(d);
            }
        }
        return list;
    }

    public synchronized Device byUniqueID(String uniqueID) {
        for (Device d : devices.values()) {
            if (d.uniqueID.equals(uniqueID)) {
                return d;
            }
        }
        return null;
    }

    /** True if a is at its device limit and uniqueID is not one of its devices. */
    public synchronized boolean atLimit(Account a, String uniqueID) {
        Device d = byUniqueID(uniqueID);
        return (d == null || d.owner != a) && devicesOf(a).size() >= a.deviceLimit;
    }

    /** The device of uniqueID, bound to a (moved from another owner if needed), or null at the limit. */
    public synchronized Device bind(Account a, String uniqueID, String name) {
        if (atLimit(a, uniqueID)) {
            return null;
        }
        Device d = byUniqueID(uniqueID);
        if (d == null) {
            d = new Device();
            do {
                d.deviceid = "10" + hex(4);
            } while (devices.containsKey(d.deviceid));
            d.devicekey = java.util.UUID.randomUUID().toString();
            d.uniqueID = uniqueID;
            d.settings.put("overheatNotify", 1);
            d.params.put("record", 0);
            d.params.put("direction", 1);
            d.params.put("microphone", 1);
            d.params.put("sharpness", 1);
            d.params.put("motion_detect", 0);
            devices.put(d.deviceid, d);
        }
        d.owner = a;
        d.name = name;
        System.out.println("[cloud] device " + d.deviceid + " (" + uniqueID + ") bound to " + a.account);
        return d;
    }

    /** The device if sign is SHA-256 hex of "devicekey_deviceid_seq", else null. */
    public synchronized Device checkDeviceSign(String deviceid, String seq, String sign) {
        Device d = deviceid == null ? null : devices.get(deviceid);
        if (d == null || seq == null || sign == null) {
            return null;
        }
        return sha256Hex(d.devicekey + "_" + deviceid + "_" + seq).equals(sign.trim()) ? d : null;
    }

    /** The device's channel; a new one (new arn) when it has none or it expired, new credentials when they expired. */
    public synchronized Channel channel(Device d) {
        long now = System.currentTimeMillis();
        Channel c = d.channel;
        if (c == null || c.expire < now) {
            c = new Channel();
            c.region = Regions.awsRegion(d.owner.region);
            c.arn = "arn:aws:kinesisvideo:" + c.region + ":000000000000:channel/" + d.deviceid + "/" + now;
            c.expire = now + CHANNEL_LIFETIME_MS;
            d.channel = c;
        }
        if (c.credentialExpire < now) {
            c.key = "ASIA" + hex(8).toUpperCase();
            c.secret = hex(20);
            c.token = hex(32);
            c.credentialExpire = Math.min(c.expire, now + CHANNEL_LIFETIME_MS);
        }
        return c;
    }

    // ---- uploads ----

    /** A ticket for one POST of a file to the stand-in's upload endpoint. */
    public synchronized Upload ticket(Device d, String type) {
        long now = System.currentTimeMillis();
        String date = java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC));
        String awsRegion = Regions.awsRegion(d.owner.region);
        Upload u = new Upload();
        u.bucket = "camera-app-log-" + awsRegion;
        u.key = type + "/" + d.deviceid + "/" + now + ".zip";
        u.deviceid = d.deviceid;
        u.type = type;
        u.fields.put("key", u.key);
        u.fields.put("bucket", u.bucket);
        u.fields.put("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
        u.fields.put("X-Amz-Credential", "ASIA" + hex(8).toUpperCase() + "/" + date.substring(0, 8) + "/" + awsRegion + "/s3/aws4_request");
        u.fields.put("X-Amz-Date", date);
        u.fields.put("X-Amz-Security-Token", hex(32));
        String policy = "{\"expiration\":\"" + java.time.Instant.ofEpochMilli(now + 3_600_000)
                + "\",\"conditions\":[{\"bucket\":\"" + u.bucket + "\"},{\"key\":\"" + u.key + "\"}]}";
        u.fields.put("Policy", Base64.getEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8)));
        u.fields.put("X-Amz-Signature", hmacHex(uploadSecret, u.fields.get("Policy")));
        tickets.put(u.key, u);
        return u;
    }

    /** Stores a posted file if its fields carry an issued ticket's key and signature. */
    public synchronized Upload upload(String bucket, Map<String, String> fields, String fileName, byte[] data) {
        Upload t = tickets.get(fields.get("key"));
        if (t == null || !t.bucket.equals(bucket) || data == null
                || !t.fields.get("Policy").equals(fields.get("Policy"))
                || !t.fields.get("X-Amz-Signature").equals(fields.get("X-Amz-Signature"))) {
            return null;
        }
        tickets.remove(t.key);
        t.fields = new LinkedHashMap<>(fields);
        t.fileName = fileName;
        t.data = data;
        t.at = System.currentTimeMillis();
        uploads.add(t);
        System.out.println("[cloud] upload " + t.key + " " + data.length + " bytes");
        return t;
    }

    // ---- helpers ----

    public static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    public static String sha256Hex(String s) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacHex(byte[] key, String data) {
        return toHex(hmac(key, data.getBytes(StandardCharsets.UTF_8)));
    }

    /** True if sign is Base64(HMAC-SHA256(app secret, body)), as the app's AuthUtil makes it. */
    public static boolean checkAppSign(byte[] body, String sign) {
        String expected = Base64.getEncoder().encodeToString(
                hmac(APP_SECRET.getBytes(StandardCharsets.UTF_8), body));
        return sign != null && expected.equals(sign.trim());
    }
}
