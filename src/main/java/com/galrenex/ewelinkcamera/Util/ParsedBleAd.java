/*
 * Plain holder for values parsed from a BLE advertisement: flags, service data as UUID and data
 * strings, local name, manufacturer id and advertised UUIDs. The UUID list starts empty rather
 * than null, so callers can append to it directly.
 */
package com.galrenex.ewelinkcamera.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ParsedBleAd {
    public byte flags;

    public String serverData_uuid;
    public String serverData_data;

    public String localName;

    public short manufacturer;

    public List<UUID> uuids = new ArrayList<>();

    @Override
    public String toString() {
        return "ParsedAd{" +
                "flags=" + flags +
                ", serverData_uuid=" + serverData_uuid +
                ", serverData_data='" + serverData_data + '\'' +
                ", localName='" + localName + '\'' +
                ", manufacturer=" + manufacturer +
                ", uuids=" + uuids +
                '}';
    }
}
