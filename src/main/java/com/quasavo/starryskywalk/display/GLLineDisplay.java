/*
 * Holds one constellation polyline as unit direction vectors on the celestial sphere and draws it
 * as a GL line strip. The constructor converts each {declination, right ascension} pair once.
 * moveWorldCoordinate scales the directions by a distance into mVertices, and updateInnerProduct
 * compares them with the camera direction from StarWalkGL. draw skips the line when no point
 * passes the threshold. setup must run on the GL thread before the first draw, because draw writes
 * into the buffer that setup creates.
 */
package com.quasavo.starryskywalk.display;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quasavo.starryskywalk.StarWalkGL;
import com.quasavo.starryskywalk.util.ZodiacUtil;

import java.nio.FloatBuffer;

/**
 * 天球上の折れ線(星座線)を表示するクラス
 */
public class GLLineDisplay {

    /**
     * Line vertices are already in world coordinates, so the world matrix passed to the shader is
     * identity.
     */
    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private final float[][] mDirections;   // 各点の方向(単位ベクトル)
    private final float[] mVertices;
    private FloatBuffer mBuffer;
    private int mProgramId;
    /**
     * The largest dot product between any point and the camera direction, set by
     * updateInnerProduct. It stays 0 until that method is first called.
     */
    private float mInnerProduct;

    /**
     * @param points 各点の{赤緯, 赤経}(ラジアン)
     */
    public GLLineDisplay(double[][] points) {
        mDirections = new float[points.length][];
        for (int i = 0; i < points.length; i++) {
            mDirections[i] = ZodiacUtil.convertXYZ(points[i][0], points[i][1]);
        }
        mVertices = new float[points.length * 3];
    }

    public void setProgramId(int programId) {
        mProgramId = programId;
    }

    /**
     * 頂点バッファの作成(GLスレッドで呼ぶこと)
     */
    public void setup() {
        mBuffer = GLOverlay.floatBuffer(mVertices);
    }

    public void initialWorldCoordinate(float sizeOfFar) {
        moveWorldCoordinate(sizeOfFar);
    }

    /**
     * 頂点 = 方向 x 距離
     */
    public void moveWorldCoordinate(float sizeOfFar) {
        for (int i = 0; i < mDirections.length; i++) {
            for (int j = 0; j < 3; j++) {
                mVertices[i * 3 + j] = mDirections[i][j] * sizeOfFar;
            }
        }
    }

    /**
     * 各点とカメラの方向の内積の最大値
     */
    public void updateInnerProduct() {
        float[] camera = StarWalkGL.mCameraXyz;
        // Starts at -1, the lowest possible dot product of two unit vectors, so the first point
        // always replaces it.
        mInnerProduct = -1.0f;
        for (float[] direction : mDirections) {
            mInnerProduct = Math.max(mInnerProduct,
                    direction[0] * camera[0] + direction[1] * camera[1] + direction[2] * camera[2]);
        }
    }

    /**
     * @return 描画したか(どの点も視野外ならfalse)
     */
    public boolean draw(float[] vpMatrix) {
        if (mInnerProduct <= StarWalkGL.mInnerProductThreshold) {
            return false;
        }
        // The buffer is refilled on every draw, so a distance change from moveWorldCoordinate
        // reaches GL without rebuilding the buffer. position(0) rewinds it so
        // glVertexAttribPointer reads from the first vertex.
        mBuffer.put(mVertices).position(0);
        GLES20.glUseProgram(mProgramId);
        int position = GLES20.glGetAttribLocation(mProgramId, "position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, mBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramId, "vpMatrix"), 1, false, vpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramId, "wMatrix"), 1, false, IDENTITY, 0);
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, mDirections.length);
        GLES20.glDisableVertexAttribArray(position);
        return true;
    }
}
