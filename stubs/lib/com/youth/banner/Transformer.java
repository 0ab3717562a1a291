// Stand-in for the com.youth.banner library (not served by any registry here): only what the app calls.
package com.youth.banner;

/**
 * How Banner animates the change to the next image.
 */
public class Transformer {
    /** No animation: the next image replaces the current one. */
    public static final int Default = 0;
    /** The next image slides in from the right while growing from a smaller, fainter copy. */
    public static final int ZoomOutSlide = 1;
}
