/*
 * Draws one of four accuracy images in the lower-right corner of the screen, rotated by the device
 * heading read from SharedMemory. setup and build must run on the GL thread. updateWindowSize must
 * come before build, because build bakes the current width and height into the orthographic
 * projection that draw reuses each frame. The single shared instance holds the program, the four
 * texture ids and the last placement matrix.
 */
package com.quasavo.starryskywalk.display;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.Matrix;

import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.util.SharedMemory;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

/**
 * センサーの精度を方位に合わせて回した画像で画面の右下に表示するクラス
 */
public class GLCompassDisplay {

    // 精度 0(unreliable) - 3(high) の画像
    private static final int[] LEVEL_RESOURCES = {
            R.drawable.compass_level0,
            R.drawable.compass_level1,
            R.drawable.compass_level2,
            R.drawable.compass_level3
    };
    private static final GLCompassDisplay sInstance = new GLCompassDisplay();

    private int mProgramId;
    private int mWidth;
    private int mHeight;
    /**
     * Index i holds the texture for accuracy level i, parallel to LEVEL_RESOURCES.
     */
    private final int[] mTextureIds = new int[LEVEL_RESOURCES.length];
    private final float[] mProjection = new float[16];
    final float[] mMatrix = new float[16];   // 画像の四角形を画面に置く行列

    private GLCompassDisplay() {
    }

    public static GLCompassDisplay getInstance() {
        return sInstance;
    }

    /**
     * シェーダーの作成(GLスレッドで呼ぶこと)
     */
    public void setup() {
        mProgramId = GLOverlay.createProgram();
    }

    public GLCompassDisplay updateWindowSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    /**
     * 画像をテクスチャーにする(GLスレッドで呼ぶこと)
     */
    public void build(Resources resources) {
        for (int i = 0; i < LEVEL_RESOURCES.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, LEVEL_RESOURCES[i]);
            mTextureIds[i] = GLOverlay.loadTexture(bitmap);
            bitmap.recycle();
        }
        // Maps pixel coordinates, with the origin at the bottom-left, to clip space, so the
        // translations in draw are in pixels.
        Matrix.orthoM(mProjection, 0, 0.0f, mWidth, 0.0f, mHeight, -1.0f, 1.0f);
    }

    /**
     * @return 表示した精度(表示しない設定なら-1)
     */
    public int draw() {
        if (!SharedPreferencesWrapper.getInstance().loadDisplayAccuracy()) {
            return -1;
        }
        // 精度が無い(負)ときはunreliableの画像
        int level = Math.max(0, SharedMemory.getInstance().getAccuracy());
        // The quad side is an eighth of the shorter screen edge. On a 1080x1920 window it is 135
        // px, and the centre lands at (945, 135), which is 135 px from the right and bottom edges.
        float size = Math.min(mWidth, mHeight) / 8.0f;
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, mWidth - size, size, 0.0f);
        // 端末の方位だけ回して北を指す
        Matrix.rotateM(model, 0, SharedMemory.getInstance().getDegree(), 0.0f, 0.0f, 1.0f);
        // Scale is the last call in the chain, so it acts on the unit quad first. The quad is
        // sized, then rotated about its own centre, then moved into the corner.
        Matrix.scaleM(model, 0, size, size, 1.0f);
        Matrix.multiplyMM(mMatrix, 0, mProjection, 0, model, 0);
        GLOverlay.drawQuad(mProgramId, mTextureIds[level], mMatrix);
        return level;
    }
}
