/*
 * Empty package-private class with no members or behaviour.
 */
package com.galrenex.ewelinkcamera.View;

class BlueToothStudy {
}
