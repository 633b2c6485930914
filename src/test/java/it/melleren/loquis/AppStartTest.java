package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start: its launcher activity, as Android starts it, to the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("it.melleren.loquis", MainActivity.class.getName());
    }

    @Test
    public void newUserIsSentToLoginAndSkipOpensHome() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PreLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());

        PreLoginActivity login = Robolectric.buildActivity(PreLoginActivity.class, next).setup().get();
        login.findViewById(R.id.buttonSkip).performClick();
        Intent home = shadowOf(login).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(R.id.homeFragment,
            androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }
}
