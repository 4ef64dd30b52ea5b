/*
 * Inflates the main audio layout and checks that its generated binding finds the root and its
 * views by id, and that another layout's binding rejects the same view with a tag error.
 */
package com.mivorio.dev245803.app709825;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.view.LayoutInflater;
import android.view.View;

import com.mivorio.dev245803.app709825.databinding.AudioMainBinding;
import com.mivorio.dev245803.app709825.databinding.DataDummyBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBindingTest {

    private View inflate(int layout) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void bindingMapsTheViewsOfItsLayoutAndRunsItsBindings() {
        View root = inflate(R.layout.audio_main);
        AudioMainBinding binding = AudioMainBinding.bind(root, null);
        // The layout's root is the drawer layout itself, and the coordinator is its first child.
        assertEquals(root, binding.drawerLayout);
        assertEquals(root.findViewById(R.id.background_image), binding.backgroundImage);
        assertEquals(root.findViewById(R.id.contentAdLayout), binding.contentAdLayout);
        assertEquals(root.findViewById(R.id.bannerScrimStart), binding.bannerScrimStart);
        assertEquals(binding.drawerLayout.getChildAt(0), binding.coordinatorLayout);
        // After binding, the coordinator holds no tag.
        assertNull(binding.coordinatorLayout.getTag());
        assertFalse(binding.e());
    }

    @Test
    public void bindingRefusesAnotherLayout() {
        try {
            DataDummyBinding.bind(inflate(R.layout.audio_main), null);
            fail();
        } catch (RuntimeException expected) {
            // The message names the tag found on the root, which belongs to audio_main rather than
            // to the dummy layout.
            assertEquals("view tag isn't correct on view:layout/audio_main_0", expected.getMessage());
        }
    }
}
