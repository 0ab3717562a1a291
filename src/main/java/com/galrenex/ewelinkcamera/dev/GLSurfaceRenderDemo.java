/*
 * OpenGL ES 2.0 helpers for drawing a texture over a full-screen quad: shader sources, vertex and
 * texture-coordinate buffers, a shader compiler and a texture allocator. The GLES20 calls need the
 * GL thread with a current context, as inside the Renderer callbacks. allocate only fills
 * Java-side buffers and can run anywhere.
 */
package com.galrenex.ewelinkcamera.dev;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLSurfaceRenderDemo  implements GLSurfaceView.Renderer{

    /**
     * Compiles code as a shader of the given type; on compile failure it deletes the shader and
     * returns -1, so callers must check for -1 before attaching it to a program.
     */
    public int loadShader(int mode, String code) {
        int shader = GLES20.glCreateShader(mode);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteShader(shader);
            shader = -1;
        }
        return shader;
    }
    /**
     * Passes the position through and hands the texture coordinate on to the fragment shader via
     * aCoordinate.
     */
    private final static String VERTEX_SHADER
            =
            "attribute vec4 vPosition;\n"
                    + "attribute vec2 vCoordinate;\n"
                    + "varying vec2 aCoordinate;\n"
                    + "void main() {\n"
                    + "gl_Position = vPosition;\n"
                    + "aCoordinate = vCoordinate;\n"
                    + "}";
    private final static String FRAGMENT_SHADER
            =
            "precision mediump float;\n"
                    +
                    "uniform sampler2D vTexture;\n"
                    + "varying vec2 aCoordinate;\n"
                    + "void main() {\n"
                    + "gl_FragColor = texture2D(vTexture,aCoordinate);\n"
                    + "}";
    /**
     * Corners in order top-left, bottom-left, top-right, bottom-right in clip space, paired index
     * by index with sCoord, so texture point (0,0) lands at the top-left corner.
     */
    float[] vertex = {
            -1f, 1f,
            -1f, -1f,
            1f, 1f,
            1f, -1f
    };
    float[] sCoord = {
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f
    };
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mFragmentBuffer;

    public void setPort() {
    }

    public void allocate() {
        // create buffer
        mVertexBuffer = ByteBuffer.allocateDirect(vertex.length  * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertex);
        // Each buffer holds 8 floats of 4 bytes, 32 bytes in native order as GL expects; put
        // leaves the position at 8, so it is reset to 0 for GL to read from the first value.
        mVertexBuffer.position(0);

        mFragmentBuffer = ByteBuffer.allocateDirect(sCoord.length  * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(sCoord);
        mFragmentBuffer.position(0);

    }

    public int loadTexture(int bitmap) {
        int[] texture = new int[1];
        /**
         * 创建贴图（纹理）
         */
        GLES20.glGenTextures(1,texture,0);
        /**
         * 绑定贴图与状态机的绑定
         */

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,texture[0]);

        /**
         * 激活纹理单元0
         */
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // The returned texture name has no storage yet; pixels must still be uploaded to it, e.g.
        // with GLUtils.texImage2D, before it can be sampled.
        return texture[0];
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {

    }
}
