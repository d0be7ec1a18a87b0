/*
 * Checks that Glide finds GlideConfiguration through the manifest and that the Glide instance
 * built from it decodes in ARGB_8888.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    /** Glide reads the module from the manifest and builds itself with ARGB_8888. */
    @Test
    public void manifestModuleSetsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the GlideModule entries from the app's manifest meta-data; exactly
        // one must be there, and it must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // The decode format is read from Glide's private decodeFormat field by reflection;
        // Glide.get builds the instance on first use and applies the module found above.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
    }
}
