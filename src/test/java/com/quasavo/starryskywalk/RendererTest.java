/*
 * Drives the sky renderer StarWalkGL through its GL callbacks on a 1080 by 1920 surface with no
 * real GL context, then reads its private fields by reflection. The tests check three things. Each
 * star and line is drawn exactly when it faces the camera. Zoom moves the stars outward and inward
 * between fixed limits. The time and compass overlays sit where they should and follow their
 * switch.
 */
package com.quasavo.starryskywalk;

import static org.junit.Assert.*;

import com.quasavo.starryskywalk.display.GLCompassDisplay;
import com.quasavo.starryskywalk.display.GLLineDisplay;
import com.quasavo.starryskywalk.display.GLTextureDisplay;
import com.quasavo.starryskywalk.display.GLTimeDisplay;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class RendererTest extends AppTest {
    /**
     * Calls the renderer callbacks in the order the framework uses, creation before size change,
     * passing null GL objects.
     */
    private StarWalkGL surface() {
        start();
        StarWalkGL gl = (StarWalkGL) sky().getView();
        gl.onSurfaceCreated(null, null);
        gl.onSurfaceChanged(null, 1080, 1920);
        return gl;
    }

    /**
     * Elements 12 to 14 of a column-major 4 by 4 matrix, as OpenGL uses, hold the translation, so
     * this is the display's position in world space.
     */
    private static float[] position(GLTextureDisplay display) {
        float[] w = ReflectionHelpers.getField(display, "mWorldMatrix");
        return new float[]{w[12], w[13], w[14]};
    }

    @Test
    public void drawsWhatFacesTheCamera() {
        StarWalkGL gl = surface();
        assertEquals(540f, gl.mSizeOfFar, 1e-3);   // automatic place: magnification 0.5
        gl.onChangeScale(2f);
        gl.onChangeScale(2f);
        gl.onUpdateCamera(101.29, -16.72, -1f);   // toward Sirius; threshold 1 - 1 / 1.4
        gl.onDrawFrame(null);
        gl.onDrawFrame(null);

        float[] vp = ReflectionHelpers.getField(gl, "mProjectionAndViewMatrix");
        // Fixed and movable textures are pooled so the one facing rule is checked on both.
        List<GLTextureDisplay> all = new ArrayList<>(ReflectionHelpers.getField(gl, "mTextures"));
        all.addAll(ReflectionHelpers.getField(gl, "mMovableTextures"));
        int drawn = 0;
        for (GLTextureDisplay display : all) {
            float[] p = position(display);
            float[] c = StarWalkGL.mCameraXyz;
            // A display faces the camera when its dot product with the camera vector, divided by
            // the far distance, is above the threshold; draw must return exactly that.
            boolean faces = (p[0] * c[0] + p[1] * c[1] + p[2] * c[2]) / gl.mSizeOfFar > StarWalkGL.mInnerProductThreshold;
            assertEquals(faces, display.draw(vp));
            drawn += faces ? 1 : 0;
        }
        // Some displays, but fewer than half, must be drawn, so neither culling everything nor
        // culling nothing passes.
        assertTrue(drawn > 0 && drawn < all.size() / 2);
        // The renderer's own counter must agree with the per-display results.
        assertEquals(drawn, (int) ReflectionHelpers.getField(gl, "mViewCounter"));
        List<GLLineDisplay> lines = ReflectionHelpers.getField(gl, "mLines");
        long linesDrawn = lines.stream().filter(line -> line.draw(vp)).count();
        assertTrue(linesDrawn > 0 && linesDrawn < lines.size());
    }

    @Test
    public void zoomMovesTheSkyWithinTheMagnificationLimits() {
        StarWalkGL gl = surface();
        GLTextureDisplay star = ((List<GLTextureDisplay>) ReflectionHelpers.getField(gl, "mTextures")).get(0);
        gl.onChangeScale(1.2f);
        assertEquals(0.6f, StarWalkGL.mMagnification, 1e-4);
        // Stars sit at 1080 times the magnification: 0.5 gives 540 and 0.6 gives 648.
        assertEquals(648f, length(position(star)), 0.1);
        for (int i = 0; i < 50; i++) {
            gl.onChangeScale(1.2f);
        }
        // Fifty steps of 1.2 would far exceed the cap, so the distance stops at 5400, which is
        // magnification 5.
        assertEquals(5400f, length(position(star)), 0.5);
        for (int i = 0; i < 50; i++) {
            gl.onChangeScale(0.8f);
        }
        // Fifty steps of 0.8 likewise stop at the lower limit of 540, magnification 0.5. There the
        // threshold is 0, so a whole hemisphere passes the facing test.
        assertEquals(540f, length(position(star)), 0.1);
        assertEquals(0f, StarWalkGL.mInnerProductThreshold, 1e-6);
    }

    private static float length(float[] p) {
        return (float) Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    }

    @Test
    public void overlaysShowTheTimeTopLeftAndTheCompassWhileSwitchedOn() {
        surface();
        float[] time = ReflectionHelpers.getField(GLTimeDisplay.getInstance(), "mMatrix");
        // The test reads an x translation below -0.5 and a y translation above 0.5 as the top-left
        // quarter of the screen.
        assertTrue(time[12] < -0.5f && time[13] > 0.5f);
        shared.setAccuracy(2);
        // With the show-compensation switch on, draw returns the stored sensor accuracy; switched
        // off, it returns -1.
        assertEquals(2, GLCompassDisplay.getInstance().draw());
        prefs(R.string.preferences_key_show_compensation, false);
        assertEquals(-1, GLCompassDisplay.getInstance().draw());
    }
}
