/*
 * Draws one point on the celestial sphere as a point sprite, with an optional name label under it.
 * Textures are cached by drawable id in a SparseArray that the caller supplies. The single origin
 * vertex buffer sits in another shared SparseArray, so many instances upload each image and the
 * vertex only once. The pixel size of each image is kept in the static sPointSizes. The expected
 * order is the setters and updateRadian, then setTexture on the GL thread, then
 * moveWorldCoordinate, then updateInnerProduct before draw on each frame.
 */
package com.quasavo.starryskywalk.display;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quasavo.starryskywalk.StarWalkGL;
import com.quasavo.starryskywalk.util.ZodiacUtil;

import java.nio.FloatBuffer;

/**
 * 天球上の一点に画像(ポイントスプライト)と名前を表示するクラス
 */
public class GLTextureDisplay {

    /**
     * 原点にある一点の頂点データ。全ての表示で共有する。
     */
    public static class VertexContainer {
        /**
         * One vertex at the origin. Each point's place comes from its world matrix translation
         * instead.
         */
        final FloatBuffer mBuffer = GLOverlay.floatBuffer(new float[]{0.0f, 0.0f, 0.0f});
    }

    private static final int VERTEX_KEY = 0;
    /**
     * Static, so a display that reuses a cached texture still gets the size measured when that
     * image was first decoded.
     */
    private static final SparseIntArray sPointSizes = new SparseIntArray();   // リソースID -> 画像の大きさ

    private SparseArray<Integer> mTextureContainer;   // リソースID -> テクスチャーID
    private SparseArray<VertexContainer> mVertexContainer;
    private int mProgramId;
    private int mResourceId;
    private int mStringResourceId;
    private int mStringColor;
    private int mStringSize;
    private int mTextureId;
    private int mStringTextureId;
    private int mPointSize;        // 画像の大きさ(0はテクスチャー無し)
    private int mStringPointSize;  // 名前の大きさ(0は名前無し)
    private float[] mDirection = ZodiacUtil.convertXYZ(0.0, 0.0);  // 方向(単位ベクトル)
    private final float[] mWorldMatrix = new float[16];
    private float mInnerProduct;

    public GLTextureDisplay() {
        Matrix.setIdentityM(mWorldMatrix, 0);
    }

    public void setTextureContainer(SparseArray<Integer> container) {
        mTextureContainer = container;
    }

    public void setVertexContainer(SparseArray<VertexContainer> container) {
        mVertexContainer = container;
    }

    public void setProgramId(int programId) {
        mProgramId = programId;
    }

    public void setResourceId(int resourceId) {
        mResourceId = resourceId;
    }

    /**
     * 名前の表示
     *
     * @param color ARGB
     * @param textSize 文字サイズ(px)
     */
    public void setStringResourceId(int stringId, int color, int textSize) {
        mStringResourceId = stringId;
        mStringColor = color;
        mStringSize = textSize;
    }

    /**
     * 方向を設定する(ラジアン)
     */
    public void updateRadian(double declination, double rightAscension) {
        mDirection = ZodiacUtil.convertXYZ(declination, rightAscension);
    }

    /**
     * テクスチャーを作成する(GLスレッドで呼ぶこと)
     */
    public void setTexture(Resources resources) {
        // The first instance to reach setTexture creates the shared vertex buffer, and later
        // instances find it under VERTEX_KEY.
        if (mVertexContainer.get(VERTEX_KEY) == null) {
            mVertexContainer.put(VERTEX_KEY, new VertexContainer());
        }
        // 同じリソースのテクスチャーは一度だけ作る。点の大きさは画像の大きさ
        Integer textureId = mTextureContainer.get(mResourceId);
        if (textureId == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, mResourceId);
            // The point size is the decoded bitmap's larger side in pixels, for example 32 for a
            // 32x24 image.
            sPointSizes.put(mResourceId, Math.max(bitmap.getWidth(), bitmap.getHeight()));
            textureId = GLOverlay.loadTexture(bitmap);
            bitmap.recycle();
            mTextureContainer.put(mResourceId, textureId);
        }
        mTextureId = textureId;
        mPointSize = sPointSizes.get(mResourceId);

        // Resource ids are positive, so the default 0 means no label, and mStringPointSize then
        // stays 0.
        if (mStringResourceId > 0) {
            // 画像の下に名前を書いた正方形のテクスチャー(中心が画像の位置)
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(mStringColor);
            paint.setTextSize(mStringSize);
            paint.setTextAlign(Paint.Align.CENTER);
            String text = resources.getString(mStringResourceId);
            // The label square is at least as wide as the text and tall enough for the image plus
            // a band of textSize+4 above and below it. For an image of 32, textSize 20 and text 60
            // px wide, the size is max(60, 32 + 48) = 80.
            mStringPointSize = Math.max((int) Math.ceil(paint.measureText(text)),
                    mPointSize + (mStringSize + 4) * 2);
            Bitmap bitmap = Bitmap.createBitmap(mStringPointSize, mStringPointSize, Bitmap.Config.ARGB_8888);
            // The baseline sits textSize below the image's bottom edge. With a square of 80 and an
            // image of 32, x is 40 and y is (80+32)/2+20 = 76, which is 20 px under the image's
            // bottom edge at 56. Both sprites share one centre point, so the label stays aligned
            // under the star.
            new Canvas(bitmap).drawText(text, mStringPointSize / 2.0f,
                    (mStringPointSize + mPointSize) / 2.0f + mStringSize, paint);
            mStringTextureId = GLOverlay.loadTexture(bitmap);
            bitmap.recycle();
        }
    }

    public void initialWorldCoordinate(float sizeOfFar) {
        moveWorldCoordinate(sizeOfFar);
    }

    /**
     * ワールド座標 = 方向 x 距離
     */
    public void moveWorldCoordinate(float sizeOfFar) {
        // Resetting first makes the translation absolute instead of adding to the previous one.
        Matrix.setIdentityM(mWorldMatrix, 0);
        Matrix.translateM(mWorldMatrix, 0,
                mDirection[0] * sizeOfFar, mDirection[1] * sizeOfFar, mDirection[2] * sizeOfFar);
    }

    /**
     * カメラの方向との内積
     */
    public void updateInnerProduct() {
        float[] camera = StarWalkGL.mCameraXyz;
        // A plain dot product, which draw compares with StarWalkGL's threshold.
        mInnerProduct = mDirection[0] * camera[0] + mDirection[1] * camera[1] + mDirection[2] * camera[2];
    }

    /**
     * @return 描画したか(カメラの視野外、テクスチャー無しはfalse)
     */
    public boolean draw(float[] vpMatrix) {
        // mPointSize is 0 until setTexture has run, so a display whose texture was never set is
        // skipped.
        if (mInnerProduct <= StarWalkGL.mInnerProductThreshold || mPointSize == 0) {
            return false;
        }
        GLES20.glUseProgram(mProgramId);
        int position = GLES20.glGetAttribLocation(mProgramId, "position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0,
                mVertexContainer.get(VERTEX_KEY).mBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramId, "vpMatrix"), 1, false, vpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgramId, "wMatrix"), 1, false, mWorldMatrix, 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramId, "texture0"), 0);
        // Both sprites use the same vertex, matrices and sampler. Only the bound texture and
        // uPointSize change between them, and the label is drawn after the image.
        int pointSize = GLES20.glGetUniformLocation(mProgramId, "uPointSize");

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glUniform1f(pointSize, mPointSize);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        if (mStringPointSize > 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mStringTextureId);
            GLES20.glUniform1f(pointSize, mStringPointSize);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
        GLES20.glDisableVertexAttribArray(position);
        return true;
    }
}
