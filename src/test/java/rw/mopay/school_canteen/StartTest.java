package rw.mopay.school_canteen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests LoginActivity at start without the mock server. With no stored remember_me the form stays
 * open. With remember_me true the activity opens MainActivity and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void loginOpensWithItsForm() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.btnlogin));
        assertFalse(a.isFinishing());
    }

    @Test
    public void rememberedLoginGoesStraightToMain() {
        // The flag is written before the activity is built, so that onCreate sees it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("remember_me", true).commit();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The next started activity is MainActivity, with no network request.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
