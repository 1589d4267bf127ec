/*
 * Checks two pieces of app wiring under Robolectric: Glide takes its decode format from the module
 * declared in the manifest, and destroying the soundboard screen clears the adapter of its
 * RecyclerView.
 */
package com.mivorio.dev230101.app279704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideAndListTest {

    /** Glide finds the module through the manifest and decodes as ARGB_8888, not its RGB_565. */
    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        // Glide.get builds the Glide singleton on its first call, which is when Glide applies
        // modules found in the manifest.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private to Glide, so the test reads it by reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    /** Leaving the window releases the list's adapter. */
    @Test
    public void destroyingTheScreenReleasesTheListAdapter() {
        // The Host must exist before the activity is built, so the binders are registered before
        // the screen binds its services.
        Host host = new Host();
        ActivityController<Audio30770> controller = Robolectric.buildActivity(Audio30770.class).setup();
        // Drains posted work and started services, so the screen has finished setting up its list
        // before the adapter is checked.
        host.run();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        // The list reference was taken before destroy, so this checks the same view the screen
        // held.
        assertNull(list.getAdapter());
    }
}
