/*
 * Inflates the support library's stock preference row and confirms its title starts limited to one
 * line. It then binds a CustomCheckboxPreference to that row and expects the title text to be set
 * and the line limit raised above one.
 */
package com.syvivio.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void titleWrapsOnceBound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = LayoutInflater.from(activity).inflate(
                android.support.v7.preference.R.layout.preference, new FrameLayout(activity), false);
        TextView title = view.findViewById(android.R.id.title);
        // The stock layout caps the title at one line, so this baseline shows the later change
        // comes from binding.
        assertEquals(1, title.getMaxLines());

        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line on a narrow screen");
        // createInstanceForTests wraps the inflated view so onBindViewHolder can run without a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals("A long title that needs more than one line on a narrow screen", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
