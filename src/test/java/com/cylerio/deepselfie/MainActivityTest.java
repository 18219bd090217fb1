/*
 * Resolves the launcher activity from the manifest instead of naming it, then checks its three
 * category radio buttons. It also checks that each launch button opens the right screen and sets
 * the shared statics that screen reads: Session.CATEGORY_ID from the checked category, and
 * DeepSelfiePhoto.INPUT_SOURCE for the gallery or camera button.
 */
package com.cylerio.deepselfie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cylerio.deepselfie.consts.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Testing.reset();
    }

    @Test
    public void launcherShowsCategoriesAndOpensEachScreen() throws Exception {
        // Using the package's launch intent keeps the test tied to whichever activity the manifest
        // marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cylerio.deepselfie");
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();

        RadioGroup categories = activity.findViewById(R.id.categories);
        assertEquals(3, categories.getChildCount());
        assertEquals("Trending", ((RadioButton) categories.getChildAt(0)).getText().toString());
        assertEquals("people", ((RadioButton) categories.getChildAt(1)).getText().toString());
        assertEquals("art", ((RadioButton) categories.getChildAt(2)).getText().toString());

        // By the assertions, the category id is the button index minus one: art at index 2 gives
        // 1, people at index 1 gives 0, and Trending at index 0 gives -1.
        categories.getChildAt(2).performClick();
        activity.findViewById(R.id.gallery).performClick();
        assertEquals(DeepSelfiePhoto.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(256, DeepSelfiePhoto.INPUT_SOURCE);
        assertEquals(1, Session.CATEGORY_ID);

        categories.getChildAt(1).performClick();
        activity.findViewById(R.id.camera).performClick();
        assertEquals(DeepSelfiePhoto.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(258, DeepSelfiePhoto.INPUT_SOURCE);
        assertEquals(0, Session.CATEGORY_ID);

        categories.getChildAt(0).performClick();
        // The live button opens DeepSelfieActivity, not the photo screen.
        activity.findViewById(R.id.live).performClick();
        assertEquals(DeepSelfieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(-1, Session.CATEGORY_ID);
    }
}
