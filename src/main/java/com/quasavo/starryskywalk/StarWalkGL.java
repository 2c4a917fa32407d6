/*
 * A GLSurfaceView that is also its own OpenGL ES 2.0 renderer and draws star-map content:
 * registered texture displays (fixed and movable), line displays, and the singleton time and
 * compass overlays. onSurfaceCreated gives each display registered at that point a shader program
 * and texture, and onSurfaceChanged builds an orthographic projection and the far distance
 * (mSizeOfFar) that displays are positioned with. rotateCamera combines that projection with a
 * look-at view into the matrix onDrawFrame passes to every display. Zoom and camera moves reach
 * the displays through onChangeScale, onMoveCamera, onUpdateCamera and onUpdatePosition. Camera
 * angles, zoom and the inner-product threshold are public static fields shared across instances.
 */
package com.quasavo.starryskywalk;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.SparseArray;

import com.quasavo.starryskywalk.display.GLCompassDisplay;
import com.quasavo.starryskywalk.display.GLLineDisplay;
import com.quasavo.starryskywalk.display.GLTextureDisplay;
import com.quasavo.starryskywalk.display.GLTimeDisplay;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;
import com.quasavo.starryskywalk.util.ZodiacUtil;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * マップ表(スフィア)を表示するクラス
 */
public class StarWalkGL extends GLSurfaceView implements GLSurfaceView.Renderer {

    // 頂点
    public static final String VSHADER_SOURCE =
            "uniform mat4 vpMatrix;"
                    + "uniform mat4 wMatrix;"
                    + "attribute vec3 position;"
                    + "void main() {"
                    + "  gl_Position = vpMatrix * wMatrix * vec4(position, 1.0);"
                    + "}";
    // フラグメント
    public static final String FSHADER_SOURCE =
            "precision mediump float;"
                    + "uniform vec4 u_FragColor;"
                    + "void main() {"
                    + "  gl_FragColor = vec4(0.0, 0.0, 1.0, 1.0);"
                    + "}";
    /**
     * Point-sprite vertex shader: positions go through vpMatrix * wMatrix, and the point's pixel
     * size comes from the uPointSize uniform.
     */
    private static final String sVertexShaderSource =
            "uniform mat4 vpMatrix;"
                    + "uniform mat4 wMatrix;"
                    + "attribute vec3 position;"
                    + "uniform float uPointSize;"
                    + "void main() {"
                    + "  gl_Position = vpMatrix * wMatrix * vec4(position, 1.0);"
                    + "  gl_PointSize = uPointSize;" // Point size.
                    + "}";
    /**
     * Samples texture0 at gl_PointCoord, so each point shows the whole texture as a sprite; this
     * relies on GL_TEXTURE0 being the active unit, which onDrawFrame sets.
     */
    private static final String sFragmentShaderSource =
            "precision mediump float;"
                    + "uniform sampler2D texture0;"
                    + "void main() {"
                    + "  gl_FragColor = texture2D(texture0, gl_PointCoord);"
                    + "}";
    /**
     * Degrees; kept in [0, 360) by correctRotate when set through onMoveCamera or onUpdateCamera,
     * and reset to 0 in onSurfaceCreated.
     */
    public static double mCameraLongitude;
    public static double mCameraLatitude;
    /**
     * Set by updateViewScale as 1 - 1/(2*scale): scale 5.0 gives 0.9, scale 1.0 gives 0.5, scale
     * 0.5 gives 0.0.
     */
    public static float mInnerProductThreshold = 1.0f; // 倍率に応じて変更
    /**
     * Starts at the maximum; onChangeScale keeps it within MAGNIFICATION_MIN..MAGNIFICATION_MAX.
     */
    public static float mMagnification = StarWalkGL.MAGNIFICATION_MAX;
    /**
     * Replaced on every rotateCamera with ZodiacUtil.convertXYZ output and used as the look-at
     * target from the origin.
     */
    public static float[] mCameraXyz = new float[3]; // カメラの現在地(XYZ座標)
    private final long FPS_INTERVAL_TIMER_MS = 1000; // 1秒
    int mWidth;
    int mHeight;
    /**
     * Registration order is draw order, since onDrawFrame draws without depth testing.
     */
    private List<GLTextureDisplay> mTextures = new ArrayList<>();
    private List<GLTextureDisplay> mMovableTextures = new ArrayList<>();
    private List<GLLineDisplay> mLines = new ArrayList<>();
    /**
     * One texture container and one vertex container are shared by every registered texture
     * display, fixed or movable.
     */
    SparseArray<Integer> textureContainer = new SparseArray<>();
    private SparseArray<GLTextureDisplay.VertexContainer> mVertexContainer = new SparseArray<>();
    private Context mContext;
    private float[] mProjectionAndViewMatrix = new float[16];
    final float[] mProjectionMatrix = new float[16];
    private long mFpsCounter;
    private long mFpsTimer;
    private int mViewCounter;
    private int mViewCounterBefore;
    /**
     * mViewSize * magnification; the distance passed to displays when they are positioned.
     */
    float mSizeOfFar = 0.0f;
    /**
     * Shorter side of the surface in pixels.
     */
    float mViewSize = 0.0f;

    //最小倍率
    static final float MAGNIFICATION_MIN = 0.5f;
    //最大倍率
    static final float MAGNIFICATION_MAX = 5.0f;
    //平面とのアライン
    static final float SCALE_ALIGN = 1.0f;

    public StarWalkGL(Context context) {
        super(context);
        mContext = context;
        // The ES 2.0 context version has to be requested before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    /**
     * 移動可能なテクスチャーを追加する
     *
     */
    public void registerTextureMovable(GLTextureDisplay display) {
        // Registering the same display twice is a no-op, so the containers are handed over only
        // once.
        if (!mMovableTextures.contains(display)) {
            display.setTextureContainer(textureContainer);
            display.setVertexContainer(mVertexContainer);
            mMovableTextures.add(display);
        }
    }

    /**
     * テクスチャーを追加する
     *
     */
    public void registerTexture(GLTextureDisplay display) {
        if (!mTextures.contains(display)) {
            display.setTextureContainer(textureContainer);
            display.setVertexContainer(mVertexContainer);
            mTextures.add(display);
        }
    }

    /**
     * ラインを追加する
     *
     */
    public void registerLine(GLLineDisplay display) {
        if (!mLines.contains(display)) {
            mLines.add(display);
        }
    }

    /**
     * 表示するテクスチャーから移動可能なテクスチャーを削除する
     *
     */
    public void unregisterMovableTexture(GLTextureDisplay display) {
        // Only stops drawing and updates; no GL objects are deleted here.
        mMovableTextures.remove(display);
    }

    /**
     * 表示するテクスチャーを削除する
     */
    public void unregisterTexture(GLTextureDisplay display) {
        mTextures.remove(display);
    }

    /**
     * シェーダーの作成
     *
     * @return ShaderProgram
     */
    private int createShader() {
        // Builds the point-sprite program used by every texture display and returns its program
        // handle.
        int vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertShader, sVertexShaderSource);
        GLES20.glCompileShader(vertShader);

        int fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragShader, sFragmentShaderSource);
        GLES20.glCompileShader(fragShader);

        int shaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgram, vertShader);
        GLES20.glAttachShader(shaderProgram, fragShader);
        GLES20.glLinkProgram(shaderProgram);

        return shaderProgram;
    }

    /**
     * 線の表示用シェーダーを作成する
     */
    private int createShaderLine() {
        // Builds the program used by the line displays from VSHADER_SOURCE and FSHADER_SOURCE.
        int vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertShader, VSHADER_SOURCE);
        GLES20.glCompileShader(vertShader);

        int fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragShader, FSHADER_SOURCE);
        GLES20.glCompileShader(fragShader);

        int shaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgram, vertShader);
        GLES20.glAttachShader(shaderProgram, fragShader);
        GLES20.glLinkProgram(shaderProgram);

        return shaderProgram;
    }

    /**
     * Runs on the GL thread when the surface and context are created; displays registered later
     * get no program or texture until this runs again.
     */
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {


        Logger.d("st");
        // ProgramとShaderの関連付け
        int shaderProgram = createShader();
        // 描画地点
        for (GLTextureDisplay display : mMovableTextures) {
            // All texture displays share this one program; only their textures differ.
            display.setProgramId(shaderProgram);
            // テクスチャーの作成
            display.setTexture(mContext.getResources());
        }
        // 描画地点
        for (GLTextureDisplay display : mTextures) {
            display.setProgramId(shaderProgram);
            // テクスチャーの作成
            display.setTexture(mContext.getResources());
        }

        // ProgramとShaderの関連付け
        int shaderProgramLine = createShaderLine();
        // 観測線
        for (GLLineDisplay display : mLines) {
            // Line displays get the separate line program and then build their own GL state in
            // setup.
            display.setProgramId(shaderProgramLine);
            display.setup();
        }

        GLTimeDisplay.getInstance().setup();

        GLCompassDisplay.getInstance().setup();

        Logger.d("ed");

        // First FPS log comes about one second after surface creation.
        mFpsTimer = System.currentTimeMillis() + FPS_INTERVAL_TIMER_MS; // 1秒後
        mFpsCounter = 0;
        // Every new surface restarts the camera at longitude 0, latitude 0.
        mCameraLongitude = mCameraLatitude = 0.0f;
        mViewCounter = mViewCounterBefore = 0;

        // 自動観測フラグがオンなら最小倍率
        if (SharedPreferencesWrapper.getInstance().loadObservationAutoFlag()) {
            mMagnification = StarWalkGL.MAGNIFICATION_MIN;
        }
    }

    /**
     * ウィンドウのサイズを設定
     */
    private void updateViewScale(float scale) {
        // E.g. mViewSize 1080 and scale 5.0 give 5400.
        mSizeOfFar = mViewSize * scale * SCALE_ALIGN;

        mInnerProductThreshold = 1.0f - 1.0f / (scale * 2.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);

        mViewSize = width < height ? width : height;
        // The projection's far plane is computed at MAGNIFICATION_MAX so later zoom changes stay
        // inside it, then mSizeOfFar is recomputed for the current zoom; on 1080x1920 the far
        // plane is 5400, and magnification 0.5 gives 540.
        updateViewScale(MAGNIFICATION_MAX);

        // Centered on the origin with near plane 0, so one unit maps to one pixel.
        Matrix.orthoM(mProjectionMatrix, 0, -width / 2.0f, width / 2.0f, -height / 2.0f, height / 2.0f, 0.0f, mSizeOfFar);

        updateViewScale(mMagnification);

        // Rebuilds the combined matrix from the new projection and the stored camera angles.
        rotateCamera(mCameraLongitude, mCameraLatitude);

        for (GLTextureDisplay display : mMovableTextures) {
            display.initialWorldCoordinate(mSizeOfFar);
        }
        for (GLTextureDisplay display : mTextures) {
            display.initialWorldCoordinate(mSizeOfFar);
        }
        // Line displays are also moved right away; texture displays only get their initial
        // coordinates here.
        for (GLLineDisplay display : mLines) {
            display.initialWorldCoordinate(mSizeOfFar);
            display.moveWorldCoordinate(mSizeOfFar);
        }

        // Time Display
        GLTimeDisplay.getInstance().setup();
        // Text size is the longer side divided by 64 with integer division: 1920 gives 30.
        int size = mHeight > mWidth ? mHeight : mWidth;
        GLTimeDisplay.getInstance()
                .updateTime(SharedPreferencesWrapper.getInstance().loadDateTime())
                .updateWindowSize(mWidth, mHeight)
                .updateSize(size / 64)
                .updateColor(0xffffffff) // 白
                .build();

        // Compass Display
        GLCompassDisplay.getInstance()
                .updateWindowSize(mWidth, mHeight)
                .build(mContext.getResources());

    }

    /**
     * カメラ移動の回転
     *
     * @param longitude:経度(0-360)
     * @param latitude:緯度
     */
    public void rotateCamera(double longitude, double latitude) {

        // A negative orientation tells the three-argument overload to derive the up vector from
        // the latitude.
        rotateCamera(longitude, latitude, -1.0f);
    }

    /**
     * カメラ移動の回転
     *
     * @param longitude:経度(0-360)
     * @param latitude:緯度
     * @param orientation 上方向の角度(負の場合は緯度から決める)
     */
    public void rotateCamera(double longitude, double latitude, float orientation) {

        mCameraLongitude = longitude;
        mCameraLatitude = latitude;

        float[] viewMatrix = new float[16];

        double lon = Math.toRadians(longitude);
        double lat = Math.toRadians(latitude);
        mCameraXyz = ZodiacUtil.convertXYZ(lat, lon);

        float upX, upY;
        // Up lies in the XY plane at the given angle: 0 gives (1, 0, 0), 90 gives (0, 1, 0).
        if (orientation >= 0.0f) {
            // 進行方向
            upX = (float) Math.cos(Math.toRadians(orientation));
            upY = (float) Math.sin(Math.toRadians(orientation));
        } else {
            // Latitudes strictly between 90 and 270 (e.g. 100 after wrapping) flip the up vector
            // to -Y; 90 and 270 themselves keep +Y.
            if (mCameraLatitude > 90.0 && mCameraLatitude < 270.0) {
                upX = 0.0f;
                upY = -1.0f;
            } else {
                upX = 0.0f;
                upY = 1.0f;
            }
        }
        // Eye at the origin looking outward toward mCameraXyz, i.e. the camera sits inside the
        // sphere.
        Matrix.setLookAtM(
                viewMatrix, 0,
                0.0f, 0.0f, 0.0f,
                mCameraXyz[0], mCameraXyz[1], mCameraXyz[2],
                upX, upY, 0.0f);

        // Projection times view, in that order; swapping the operands gives a different matrix.
        Matrix.multiplyMM(mProjectionAndViewMatrix, 0, mProjectionMatrix, 0, viewMatrix, 0);

        Logger.v("Camera: %f, %f(%f, %f, %f)", longitude, latitude,
                mCameraXyz[0],
                mCameraXyz[1],
                mCameraXyz[2]);

        // Every display refreshes its inner product once the new camera position is set.
        for (GLTextureDisplay display : mMovableTextures) {
            display.updateInnerProduct();
        }
        for (GLTextureDisplay display : mTextures) {
            display.updateInnerProduct();
        }
        for (GLLineDisplay display : mLines) {
            display.updateInnerProduct();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {

        GLES20.glClearColor(0, 0, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // With depth testing off, later draws cover earlier ones: lines, then fixed textures,
        // movable textures, time, and compass on top.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // GLTextureDisplayがtexture0を使用するにあたり、アクティブにする
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // 透過
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so transparent texture pixels show what was drawn before.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // lines
        for (GLLineDisplay display : mLines) {
            display.draw(mProjectionAndViewMatrix);
        }

        // textures
        int counter = 0;

        for (GLTextureDisplay display : mTextures) {
            // draw returns true for a display it counts as drawn, and only those add to counter.
            if (display.draw(mProjectionAndViewMatrix)) {
                counter++;
            }
        }
        for (GLTextureDisplay display : mMovableTextures) {
            if (display.draw(mProjectionAndViewMatrix)) {
                counter++;
            }
        }

        // Time Display
        GLTimeDisplay.getInstance().draw();

        // Compass Display
        GLCompassDisplay.getInstance().draw();

        // Integer average of this frame's and last frame's counts: 40 and 43 give 41.
        mViewCounter = (mViewCounterBefore + counter) / 2;

        mViewCounterBefore = counter;

        // 画面切替回数カウント
        mFpsCounter++;

        long now = System.currentTimeMillis();
        // About once a second, logs frames drawn since the last report and restarts the count.
        if (mFpsTimer <= now) {
            Logger.v("FPS(%d), View(%d)", mFpsCounter, mViewCounter);
            mFpsTimer = now + FPS_INTERVAL_TIMER_MS;
            mFpsCounter = 0;
        }
    }

    /**
     * Only the direction of scaler matters: above 1.0 zooms in by 0.1, and anything else,
     * including exactly 1.0, zooms out. E.g. 4.95 becomes 5.05 and is clamped to 5.0.
     */
    public void onChangeScale(float scaler) {

        // 拡大縮小の増分
        if (scaler > 1.0f) {
            mMagnification += 0.1f;
        } else {
            mMagnification -= 0.1f;
        }
        // Zoom In/Out(最小～最大)
        if (mMagnification < MAGNIFICATION_MIN) {
            mMagnification = MAGNIFICATION_MIN;
        } else if (mMagnification > MAGNIFICATION_MAX) {
            mMagnification = MAGNIFICATION_MAX;
        }

        // Recomputes mSizeOfFar and the threshold, then moves every display to the new distance.
        updateViewScale(mMagnification);

        for (GLTextureDisplay display : mMovableTextures) {
            display.moveWorldCoordinate(mSizeOfFar);
        }
        for (GLTextureDisplay display : mTextures) {
            display.moveWorldCoordinate(mSizeOfFar);
        }
        for (GLLineDisplay display : mLines) {
            display.moveWorldCoordinate(mSizeOfFar);
        }
    }

    /**
     * Arguments are deltas added to the current angles, not absolute angles.
     */
    public void onMoveCamera(double longitude, double latitude) {
        mCameraLongitude += longitude;
        mCameraLatitude += latitude;
        mCameraLongitude = correctRotate(mCameraLongitude);
        mCameraLatitude = correctRotate(mCameraLatitude);

        rotateCamera(mCameraLongitude, mCameraLatitude);
    }

    /**
     * Absolute angles, wrapped into [0, 360) before the explicit orientation is applied.
     */
    public void onUpdateCamera(double longitude, double latitude, float orientation) {
        mCameraLongitude = longitude;
        mCameraLatitude = latitude;
        mCameraLongitude = correctRotate(mCameraLongitude);
        mCameraLatitude = correctRotate(mCameraLatitude);

        rotateCamera(mCameraLongitude, mCameraLatitude, orientation);
    }

    /**
     * Only movable textures are repositioned, at the current mSizeOfFar.
     */
    public void onUpdatePosition() {
        for (GLTextureDisplay display : mMovableTextures) {
            display.moveWorldCoordinate(mSizeOfFar);
        }
    }

    /**
     * Java's % keeps the dividend's sign, so -30 gives -30 and then 330, while 370 gives 10 and
     * 360 gives 0.
     */
    double correctRotate(double value) {
        if ((value %= 360.0) < 0) {
            value += 360.0;
        }
        return value;
    }
}
