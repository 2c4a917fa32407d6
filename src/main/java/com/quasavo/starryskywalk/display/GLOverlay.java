/*
 * Shared GL helpers for the screen-space overlays: building direct float buffers, uploading
 * bitmaps as textures, compiling the textured-quad program, and drawing a unit quad through a
 * caller's matrix. GLCompassDisplay and GLTimeDisplay each create their own program with
 * createProgram and draw through drawQuad. GLLineDisplay and GLTextureDisplay use floatBuffer, and
 * GLTextureDisplay also uses loadTexture. Every GL call here must be made on the thread that owns
 * the GL context.
 */
package com.quasavo.starryskywalk.display;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * テクスチャーと2D表示(画面のピクセル座標)の共通処理
 */
final class GLOverlay {

    // 頂点: 中心が原点の1x1の四角形と、そのテクスチャー座標
    private static final String VSHADER_SOURCE =
            "uniform mat4 uMatrix;"
                    + "attribute vec2 position;"
                    + "attribute vec2 texCoord;"
                    + "varying vec2 vTexCoord;"
                    + "void main() {"
                    + "  gl_Position = uMatrix * vec4(position, 0.0, 1.0);"
                    + "  vTexCoord = texCoord;"
                    + "}";
    // フラグメント
    private static final String FSHADER_SOURCE =
            "precision mediump float;"
                    + "uniform sampler2D texture0;"
                    + "varying vec2 vTexCoord;"
                    + "void main() {"
                    + "  gl_FragColor = texture2D(texture0, vTexCoord);"
                    + "}";
    /**
     * Each vertex is interleaved as 4 floats, a 16-byte stride. v is 0 on the top edge, so the
     * bitmap, whose first row is its top row, appears upright.
     */
    private static final FloatBuffer sQuad = floatBuffer(new float[]{
            // x, y, u, v (triangle strip)
            -0.5f, -0.5f, 0.0f, 1.0f,
            0.5f, -0.5f, 1.0f, 1.0f,
            -0.5f, 0.5f, 0.0f, 0.0f,
            0.5f, 0.5f, 1.0f, 0.0f});

    private GLOverlay() {
    }

    static FloatBuffer floatBuffer(float[] values) {
        // A direct buffer in native byte order, 4 bytes per float, as GLES20 attribute pointers
        // require. The position is reset to 0 so GL reads from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * ビットマップをテクスチャーにする
     *
     * @return texture id
     */
    static int loadTexture(Bitmap bitmap) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Linear filtering without mipmaps means no mipmap levels are needed. Clamping stops edge
        // texels from wrapping to the opposite side. Together these settings let non-power-of-two
        // bitmaps, such as the text textures, be used in GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads level 0 while the new texture is still bound, so callers may recycle the bitmap
        // right after this returns.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    /**
     * 2D表示用のシェーダーを作成する
     */
    static int createProgram() {
        int vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertShader, VSHADER_SOURCE);
        GLES20.glCompileShader(vertShader);

        int fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        GLES20.glShaderSource(fragShader, FSHADER_SOURCE);
        GLES20.glCompileShader(fragShader);

        // Each call creates and returns a new program. Callers keep its id and pass it back to
        // drawQuad.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertShader);
        GLES20.glAttachShader(program, fragShader);
        GLES20.glLinkProgram(program);
        return program;
    }

    /**
     * テクスチャーを四角形で描く
     *
     * @param matrix 1x1の四角形を画面(クリップ座標)に置く行列
     */
    static void drawQuad(int program, int textureId, float[] matrix) {
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Both attributes read the same sQuad buffer. Position 0 starts at x, position 2 starts at
        // u, and the 16-byte stride steps one vertex. The position must be set before each pointer
        // call, because glVertexAttribPointer takes the buffer's current position as the start.
        sQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, sQuad);
        sQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, sQuad);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, and the bind above targets the active unit.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture0"), 0);
        // Four vertices in strip order make the two triangles of the unit square.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }
}
