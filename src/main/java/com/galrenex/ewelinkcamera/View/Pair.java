/*
 * Declares an empty package-private class with no members.
 */
package com.galrenex.ewelinkcamera.View;

class Pair {
}
