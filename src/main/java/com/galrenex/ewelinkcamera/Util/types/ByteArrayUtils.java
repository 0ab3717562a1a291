/*
 * Appends each byte's signed decimal value with no separator, e.g. {1, -2} gives "1-2".
 */
package com.galrenex.ewelinkcamera.Util.types;

class ByteArrayUtils {
    public String toString (byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(b);
        }
        return builder.toString();
    }
}
