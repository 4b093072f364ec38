package com.torletro.gridview.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws textures with OpenGL ES 2.0 in view coordinates (origin top left), with a
 * matrix stack. Used on the GL thread only; one is made for each GL context.
 */
public class GLCanvas {
    public static final int SAVE_FLAG_ALL = 0xFFFFFFFF;
    public static final int SAVE_FLAG_MATRIX = 0x02;

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix; uniform vec4 uTexRect; attribute vec2 aPosition; varying vec2 vTex;\n"
            + "void main() { gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);"
            + " vTex = uTexRect.xy + aPosition * uTexRect.zw; }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float; uniform sampler2D uTexture; varying vec2 vTex;\n"
            + "void main() { gl_FragColor = texture2D(uTexture, vTex); }";
    private static final int MAX_DEPTH = 32;

    private static int sGeneration = 0;
    private static final ArrayList<Integer> sDeletedTextures = new ArrayList<Integer>();

    private final float[] mMatrix = new float[16];
    private final float[] mProjection = new float[16];
    private final float[] mStack = new float[16 * MAX_DEPTH];
    private final float[] mTemp = new float[16];
    private int mDepth = 0;
    private final FloatBuffer mQuad;
    private final int mProgram;
    private final int mPosition, mMatrixHandle, mTexRect;

    /** Made on the GL thread when its surface is created; textures of earlier contexts are gone. */
    public GLCanvas() {
        synchronized (sDeletedTextures) {
            sGeneration++;
            sDeletedTextures.clear();
        }
        float[] quad = {0, 0, 1, 0, 0, 1, 1, 1};
        mQuad = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(quad).position(0);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        mPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMatrix");
        mTexRect = GLES20.glGetUniformLocation(mProgram, "uTexRect");
        GLES20.glEnable(GLES20.GL_BLEND);
        // Uploaded bitmaps have premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Matrix.setIdentityM(mMatrix, 0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    static int getGeneration() {
        synchronized (sDeletedTextures) {
            return sGeneration;
        }
    }

    /** Queues a texture of the current context for deletion; any thread. */
    static void deleteTexture(int id) {
        synchronized (sDeletedTextures) {
            sDeletedTextures.add(id);
        }
    }

    public void setSize(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        Matrix.orthoM(mProjection, 0, 0, width, height, 0, -1, 1);
        Matrix.setIdentityM(mMatrix, 0);
        mDepth = 0;
    }

    /** Starts a frame: deletes queued textures and clears to the color. */
    public void clearBuffer(int argb) {
        synchronized (sDeletedTextures) {
            for (int id : sDeletedTextures) GLES20.glDeleteTextures(1, new int[] {id}, 0);
            sDeletedTextures.clear();
        }
        GLES20.glClearColor(((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f,
                (argb & 0xff) / 255f, (argb >>> 24) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    int uploadTexture(Bitmap bitmap) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    /** Saves the matrix; restore() brings it back. */
    public void save(int saveFlags) {
        System.arraycopy(mMatrix, 0, mStack, 16 * mDepth++, 16);
    }

    public void restore() {
        System.arraycopy(mStack, 16 * --mDepth, mMatrix, 0, 16);
    }

    public void translate(float x, float y) {
        Matrix.translateM(mMatrix, 0, x, y, 0);
    }

    public void rotate(float angle, float x, float y, float z) {
        Matrix.rotateM(mMatrix, 0, angle, x, y, z);
    }

    /** Draws the texture's part (u0, v0)-(u1, v1), in 0..1, into (x, y, w, h). */
    void drawTexture(int id, float u0, float v0, float u1, float v1, float x, float y, float w, float h) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        float[] model = new float[16];
        System.arraycopy(mMatrix, 0, model, 0, 16);
        Matrix.translateM(model, 0, x, y, 0);
        Matrix.scaleM(model, 0, w, h, 1);
        Matrix.multiplyMM(mTemp, 0, mProjection, 0, model, 0);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mTemp, 0);
        GLES20.glUniform4f(mTexRect, u0, v0, u1 - u0, v1 - v0);
        GLES20.glEnableVertexAttribArray(mPosition);
        GLES20.glVertexAttribPointer(mPosition, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
