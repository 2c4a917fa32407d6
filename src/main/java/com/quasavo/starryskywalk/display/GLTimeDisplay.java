/*
 * Renders a time string into a texture and draws it at the top-left of the screen as an overlay
 * quad. The update methods only store values and return this for chaining. build turns the stored
 * text, size, colour and window size into a texture and a placement matrix, so it must run again
 * on the GL thread after any of them change. draw reuses the result.
 */
package com.quasavo.starryskywalk.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.Matrix;

/**
 * 観測日時を画面の左上に表示するクラス
 */
public class GLTimeDisplay {

    private static final GLTimeDisplay sInstance = new GLTimeDisplay();

    private int mProgramId;
    /**
     * Starts empty. An empty text measures width 0, and createBitmap rejects a zero width, so
     * updateTime and updateSize must come before build.
     */
    private String mTime = "";
    private int mWidth;
    private int mHeight;
    private int mSize;
    private int mColor;
    private int mTextureId;
    final float[] mMatrix = new float[16];   // 文字の四角形を画面に置く行列

    private GLTimeDisplay() {
    }

    public static GLTimeDisplay getInstance() {
        return sInstance;
    }

    /**
     * シェーダーの作成(GLスレッドで呼ぶこと)
     */
    public void setup() {
        mProgramId = GLOverlay.createProgram();
    }

    public GLTimeDisplay updateTime(String time) {
        mTime = time;
        return this;
    }

    public GLTimeDisplay updateWindowSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    public GLTimeDisplay updateSize(int size) {
        mSize = size;
        return this;
    }

    public GLTimeDisplay updateColor(int color) {
        mColor = color;
        return this;
    }

    /**
     * 文字をテクスチャーにして、画面の左上に置く(GLスレッドで呼ぶこと)
     */
    public void build() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mColor);
        paint.setTextSize(mSize);
        // 高さは文字サイズの1.3倍(下にはみ出す分を含む)、ベースラインは文字サイズの位置
        int width = (int) Math.ceil(paint.measureText(mTime));
        int height = (int) Math.ceil(mSize * 1.3f);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(mTime, 0.0f, mSize, paint);
        mTextureId = GLOverlay.loadTexture(bitmap);
        bitmap.recycle();

        float[] projection = new float[16];
        Matrix.orthoM(projection, 0, 0.0f, mWidth, 0.0f, mHeight, -1.0f, 1.0f);
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        // The text box starts mSize/2 from the left and top edges. With size 40, width 200 and
        // height 52 on a 1920-high window, the centre is x = 20+100 = 120 and y = 1920-20-26 =
        // 1874.
        Matrix.translateM(model, 0, mSize / 2.0f + width / 2.0f, mHeight - mSize / 2.0f - height / 2.0f, 0.0f);
        Matrix.scaleM(model, 0, width, height, 1.0f);
        Matrix.multiplyMM(mMatrix, 0, projection, 0, model, 0);
    }

    public void draw() {
        GLOverlay.drawQuad(mProgramId, mTextureId, mMatrix);
    }
}
