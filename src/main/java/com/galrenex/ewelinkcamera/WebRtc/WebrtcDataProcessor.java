/*
 * Maps command strings to handlers: the constructor registers FETCH_SNAP_SHOT to call screenShot,
 * and find looks up a command's entry.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class WebrtcDataProcessor {
    public static final String COMMAND_SNAP_SHOT = "FETCH_SNAP_SHOT";
    private Map<String, Consumer> consumers = new HashMap<>();
    /**
     * Linear scan by exact key match; an unknown or null key gives an empty Optional.
     */
    public Optional<Map.Entry<String, Consumer>> find(String key) {
        return consumers.entrySet().stream().filter(item -> item.getKey().equals(key)).findFirst();
    }
    /**
     * Registers the snapshot command, so find matches COMMAND_SNAP_SHOT.
     */
    public WebrtcDataProcessor() {
        consumers.put(COMMAND_SNAP_SHOT, o -> screenShot());

    }

    public void screenShot(){

    }
}
