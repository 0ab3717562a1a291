/*
 * Stand-in for the cloud API (not the real service): the dialling-prefix -> region table that
 * GET /v2/public/region serves and that verification codes are checked against, and the region
 * that a request's host name belongs to ("us-apia.vendor-cc.example" -> "us").
 */
package standin.cloud;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Regions {

    public static final List<String> REGIONS = Arrays.asList("cn", "as", "us", "eu");

    /** Dialling prefix (digits) -> region. */
    public static final Map<String, String> PREFIXES = new LinkedHashMap<>();

    static {
        String table = "86:cn,852:as,853:as,886:as,81:as,82:as,65:as,60:as,66:as,84:as,62:as,"
                + "63:as,91:as,92:as,880:as,971:as,966:as,972:as,61:as,64:as,"
                + "1:us,52:us,55:us,54:us,56:us,57:us,51:us,58:us,"
                + "44:eu,49:eu,33:eu,39:eu,34:eu,31:eu,32:eu,41:eu,43:eu,45:eu,46:eu,47:eu,48:eu,"
                + "351:eu,353:eu,358:eu,30:eu,7:eu,380:eu,420:eu,36:eu,40:eu,90:eu,"
                + "27:eu,20:eu,234:eu,254:eu,212:eu";
        for (String pair : table.split(",")) {
            String[] kv = pair.split(":");
            PREFIXES.put(kv[0], kv[1]);
        }
    }

    private Regions() {
    }

    public static boolean isRegion(String region) {
        return REGIONS.contains(region);
    }

    /** Region of a host such as "eu-apia.galrenex.cc"; null for the test hosts and apia.vendor-cc. */
    public static String ofHost(String host) {
        if (host == null) {
            return null;
        }
        int dash = host.indexOf('-');
        String first = dash < 0 ? "" : host.substring(0, dash);
        return isRegion(first) ? first : null;
    }

    /** Region of a phone number "+<digits>" by its longest known prefix, or null. */
    public static String ofPhone(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        for (int n = Math.min(3, digits.length()); n > 0; n--) {
            String region = PREFIXES.get(digits.substring(0, n));
            if (region != null) {
                return region;
            }
        }
        return null;
    }

    /** Domain suffix the app's request classes use: "cn" for region cn, else "cc". */
    public static String cnOrCc(String region) {
        return "cn".equals(region) ? "cn" : "cc";
    }

    /** Host name of the device websocket for a region (null = test server). */
    public static String wsHost(String region) {
        return region == null ? "test-pconnect.vendor-cn.example"
                : region + "-pconnect.vendor-" + cnOrCc(region) + ".example";
    }

    /** AWS region of the signalling channel and upload bucket for an account region. */
    public static String awsRegion(String region) {
        switch (region == null ? "" : region) {
            case "cn":
                return "cn-north-1";
            case "as":
                return "ap-southeast-1";
            case "eu":
                return "eu-central-1";
            default:
                return "us-east-1";
        }
    }
}
