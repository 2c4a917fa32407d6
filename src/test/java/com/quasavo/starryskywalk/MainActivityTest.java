package com.quasavo.starryskywalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSkyView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(f instanceof StarWalkFragment);
        assertTrue(f.getView() instanceof StarWalkGL);
        controller.pause().stop().destroy();
    }
}
