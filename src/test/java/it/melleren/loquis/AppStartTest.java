/*
 * Launches the app the way Android's launcher does and checks where a user with no session lands:
 * on the login screen first, then on the home destination after tapping skip. A fresh AppRun per
 * test keeps the server and the app's singletons separate from other tests.
 */
package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.navigation.Navigation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: its launcher activity, as Android starts it, to the first screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    AppRun run;

    /**
     * The MAIN/LAUNCHER intent aimed at MainActivity, as a home screen sends it; AppRun.launch
     * builds its first activity from it.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("it.melleren.loquis", MainActivity.class.getName());
    }

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    @Test
    public void newUserIsSentToLoginAndSkipOpensHome() {
        // With no stored session, MainActivity hands over to PreLoginActivity at once.
        Activity first = run.launch();
        assertTrue(first instanceof PreLoginActivity);

        // Launches again from the start and taps skip; the nav controller must then sit on the
        // home fragment.
        MainActivity main = run.startAsGuest();
        assertEquals(R.id.homeFragment,
            Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
    }
}
