/*
 * Drives the app's account flows end to end under Robolectric, from the first screen through
 * login, registration, profile pages and onboarding. setUp builds a new AppRun for each test and
 * tearDown stops it. Each test taps views, fills dialogs, then checks the UserManager and
 * LoquisSettings singletons or queries the server through run.call. Screens an activity starts are
 * not run by themselves: nextScreen takes the recorded intent and the test builds the next
 * activity from it. Any check that depends on a server answer goes through AppRun.waitFor with a
 * condition instead of asserting at once.
 */
package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.ui.onboarding.OnboardingContainerActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the app's start: log in (e-mail, Google, Facebook), register, recover the
 * password, skip, log out, delete the account, edit the profile, pick interests and places; then
 * the mistakes the code checks for, and a device that the server no longer knows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Replaced before every test and stopped after it, so tests share no AppRun between them.
     */
    AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the run is stopped in every case.
        run.stop();
    }

    // ---- the user's actions ----

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * The login, recovery and PIN dialogs all use the same R.id.buttonSubmit id, so this one
     * helper sends any of them.
     */
    static void submit(Dialog dialog) {
        dialog.findViewById(R.id.buttonSubmit).performClick();
    }

    /** Waits for a dialog that holds the view; returns it. */
    static Dialog dialogWith(int id) {
        // The latest dialog may still be an earlier one. The condition therefore also requires
        // that it is showing and holds the asked view. This is how the recovery flow tells its
        // e-mail dialog (editEmail) from the following one (editPasswordConfirm).
        AppRun.waitFor("a dialog with its field", () -> ShadowDialog.getLatestDialog() != null
            && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the app's bottom message (Alert.show) with the text. */
    static void waitForToast(String text) {
        AppRun.waitFor("the message " + text, () -> {
            Toast toast = ShadowToast.getLatestToast();
            // The app's message puts its text in R.id.textView inside a custom toast view, so the
            // text is read from there. A toast with other text keeps the wait going instead of
            // failing it.
            return toast != null && text.equals(((TextView) toast.getView().findViewById(R.id.textView)).getText().toString());
        });
    }

    /** Waits until the activity starts the next screen; returns that screen's intent. */
    static Intent nextScreen(Activity activity) {
        // peek leaves the intent queued and get then removes it, so two calls in a row return the
        // first and second started screens in order.
        AppRun.waitFor("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The login dialog of the login screen, with the e-mail and password typed and sent. */
    static void logInWithPassword(Activity login, String email, String password) {
        // buttonLoquis opens the e-mail login dialog; its password field marks that the dialog is
        // up.
        login.findViewById(R.id.buttonLoquis).performClick();
        Dialog dialog = dialogWith(R.id.editPassword);
        type(dialog, R.id.editEmail, email);
        type(dialog, R.id.editPassword, password);
        submit(dialog);
    }

    /** A registered user logs in from the app's start; returns the main screen. */
    MainActivity startLoggedIn(String email, String password) throws Exception {
        run.newUser(email, password);
        Activity login = run.launch();
        logInWithPassword(login, email, password);
        // The started MainActivity is only an intent until it is built here. setup runs it through
        // create, start and resume, and the test then waits until UserManager holds the user's
        // profile.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextScreen(login)).setup().get();
        AppRun.waitFor("the profile", () -> UserManager.getInstance().user != null);
        return main;
    }

    /** The Profile tab of the bottom navigation; returns the Info page's root view. */
    static View openProfile(MainActivity main) {
        main.findViewById(R.id.profileContainerFragment).performClick();
        // The logout button appearing marks that the Info page is laid out. Its root view is the
        // whole window, so the edit, delete, categories and places buttons can be found from it.
        AppRun.waitFor("the profile page", () -> main.findViewById(R.id.buttonLogout) != null);
        return main.findViewById(R.id.buttonLogout).getRootView();
    }

    /** The register screen, from the login screen, with the form filled and sent; returns it. */
    static Activity register(Activity login, String email) {
        return registering(login, email).get();
    }

    /** The register screen opened from the login screen, filled in and sent. */
    static ActivityController<RegisterActivity> registering(Activity login, String email) {
        login.findViewById(R.id.buttonRegister).performClick();
        // The controller is returned, not just the activity, so a caller can drive the lifecycle
        // after the submit. registerLeftBeforeTheServerFailsStaysQuiet does this with pause, stop
        // and destroy.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, nextScreen(login)).setup();
        Activity register = controller.get();
        ((EditText) register.findViewById(R.id.editEmail)).setText(email);
        ((EditText) register.findViewById(R.id.editPassword)).setText("secret1");
        // The password is always "secret1", which registerWithEmailAndPin relies on when it logs
        // in with it afterwards.
        register.findViewById(R.id.buttonRegister).performClick();
        return controller;
    }

    /** Taps the positive button of the confirmation on screen. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets the confirmed action's effects happen before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void logInWithEmailOpensTheMainScreen() throws Exception {
        MainActivity main = startLoggedIn("anna@example.com", "secret1");
        assertTrue(UserManager.getInstance().logged());
        assertEquals("anna@example.com", UserManager.getInstance().email());
        // Checks that the nav graph is on the home destination, not merely that the activity
        // exists.
        assertEquals(R.id.homeFragment,
            Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void logInWithGoogleMakesTheUserOnTheServer() throws Exception {
        // The test account gives the Google sign-in an address to return for this test.
        GoogleSignIn.setTestAccount("gina@example.com");
        Activity login = run.launch();
        login.findViewById(R.id.buttonGoogle).performClick();
        // The sign-in screen is never run. Its recorded intent is fed back to the login screen as
        // a successful result, with that same intent as the data.
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        // The login made the user: the onboarding starts over the main screen.
        assertEquals(OnboardingContainerActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        // The second nextScreen call yields the second started intent, so the main screen was
        // started right after the onboarding.
        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(UserManager.getInstance().userId() > 0);
    }

    @Test
    public void googleLoginWithTheServerOutOfReachSaysSo() throws Exception {
        GoogleSignIn.setTestAccount("gina@example.com");
        Activity login = run.launch();
        // The server stops after launch but before the tap, so the sign-in's call to it fails.
        run.server.stop();
        login.findViewById(R.id.buttonGoogle).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        // The expected text is the app's own message for this failure, compared exactly, leading
        // space included.
        waitForToast(" Google SignIn error (-1)");
    }

    @Test
    public void registerLeftBeforeTheServerFailsStaysQuiet() throws Exception {
        Activity login = run.launch();
        run.server.stop();
        // The screen goes to destroyed right after its form is sent, before the connection error
        // can come back.
        registering(login, "rita@example.com").pause().stop().destroy();
        // The connection error arrives after the screen is gone.
        for (int i = 0; i < 40; i++) {
            // Forty rounds advance the main looper by 100 ms each, 4 s of looper time in all, with
            // 50 ms of real sleep each, about 2 s in all. This gives the failing call time to
            // answer into the destroyed screen; the test passes if nothing throws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void logInWithFacebook() throws Exception {
        LoginManager.setTestAccount("fabio@example.com");
        Activity login = run.launch();
        login.findViewById(R.id.buttonFacebook).performClick();
        Intent facebook = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, facebook);
        assertEquals(OnboardingContainerActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        AppRun.waitFor("the user's profile", () -> UserManager.getInstance().userId() > 0);
    }

    @Test
    public void registerWithEmailAndPin() throws Exception {
        Activity register = register(run.launch(), "rita@example.com");
        Dialog pin = dialogWith(R.id.editPin);
        // lastPin reads the PIN the server made for that address, so the test types the right one
        // without any e-mail.
        type(pin, R.id.editPin, run.server.lastPin("rita@example.com"));
        submit(pin);
        String ok = register.getString(R.string.RegistrationOk);
        // The success text sits in an alert's android.R.id.message; the wait compares it with the
        // RegistrationOk resource.
        AppRun.waitFor("the registration message", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
            && ok.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        confirm();
        assertTrue(register.isFinishing());
        // run.call throws IllegalStateException on an error answer (see the delete test), so this
        // login fails the test if registration did not take.
        run.call("POST", "/v2/login/password", null, new JSONObject().put("email", "rita@example.com").put("password", "secret1"));
    }

    @Test
    public void recoverPasswordWithPin() throws Exception {
        run.newUser("paolo@example.com", "old-one");
        Activity login = run.launch();
        login.findViewById(R.id.buttonPasswordRecover).performClick();
        Dialog email = dialogWith(R.id.editEmail);
        type(email, R.id.editEmail, "paolo@example.com");
        submit(email);

        // Waiting on the confirm field, which only the second dialog has, skips the e-mail dialog
        // still on record.
        Dialog pin = dialogWith(R.id.editPasswordConfirm);
        type(pin, R.id.editPin, run.server.lastPin("paolo@example.com"));
        type(pin, R.id.editPassword, "new-one");
        type(pin, R.id.editPasswordConfirm, "new-one");
        submit(pin);
        waitForToast(login.getString(R.string.PasswordChanged));
        // Logging in through the API with the new password proves the change reached the server.
        run.call("POST", "/v2/login/password", null, new JSONObject().put("email", "paolo@example.com").put("password", "new-one"));
    }

    @Test
    public void skippedLoginIsRememberedAtTheNextStart() {
        run.startAsGuest();
        assertTrue(LoquisSettings.getInstance().getSkipLogin());
        // With the skip stored, launch goes straight to MainActivity instead of the login screen.
        assertTrue(run.launch() instanceof MainActivity);
    }

    @Test
    public void logOutReturnsToTheLoginScreen() throws Exception {
        MainActivity main = startLoggedIn("luca@example.com", "secret1");
        openProfile(main).findViewById(R.id.buttonLogout).performClick();
        confirm();
        assertFalse(UserManager.getInstance().logged());
        // Logging out both clears the user and starts PreLoginActivity from the main screen.
        assertEquals(PreLoginActivity.class.getName(), nextScreen(main).getComponent().getClassName());
    }

    @Test
    public void deleteAccountRemovesTheUserAndLogsOut() throws Exception {
        MainActivity main = startLoggedIn("dora@example.com", "secret1");
        openProfile(main).findViewById(R.id.buttonDelete).performClick();
        confirm();
        assertEquals(PreLoginActivity.class.getName(), nextScreen(main).getComponent().getClassName());
        assertFalse(UserManager.getInstance().logged());
        // The same login that worked before the deletion must now be refused.
        try {
            run.call("POST", "/v2/login/password", null, new JSONObject().put("email", "dora@example.com").put("password", "secret1"));
            throw new AssertionError("the user can still log in");
        } catch (IllegalStateException e) {
            // The error answer's code appears in the exception's message, so BAD_CREDENTIALS there
            // shows the account is gone.
            assertTrue(e.getMessage().contains("BAD_CREDENTIALS"));
        }
    }

    @Test
    public void editProfileSavesTheNewValues() throws Exception {
        MainActivity main = startLoggedIn("elsa@example.com", "secret1");
        openProfile(main).findViewById(R.id.buttonEdit).performClick();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, nextScreen(main)).setup().get();
        // A gallery app is on the phone; the user picks a picture in it.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Registering an activity for an image-pick intent lets the package manager resolve the
        // gallery button's request to an app.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        edit.binding.photoControlView.buttonGallery.performClick();
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The picked photo comes back as a 40×40 bitmap in the "data" extra of a successful
        // result.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", photo));

        edit.binding.username.setText("elsa_m");
        edit.binding.aboutme.setText("I guide walks");
        edit.binding.buttonSave.performClick();
        // Saving goes to the server, so the wait is on UserManager's username. About and
        // picture_280 are then read from the same stored user.
        AppRun.waitFor("the saved profile", () -> "elsa_m".equals(UserManager.getInstance().username()));
        assertEquals("I guide walks", UserManager.getInstance().user.getString("about"));
        // A picture URL on the server's own address shows the photo was uploaded, not just kept
        // locally.
        assertTrue(UserManager.getInstance().user.getString("picture_280").startsWith(run.server.url()));
    }

    @Test
    public void pickedInterestsAndPlacesAreStoredOnTheServer() throws Exception {
        // addCategory returns the new category's id, which is later compared with the stored
        // interest.
        int art = run.server.addCategory("Art", run.server.url() + "/static");
        MainActivity main = startLoggedIn("ivo@example.com", "secret1");
        View profile = openProfile(main);
        profile.findViewById(R.id.buttonMyCategories).performClick();
        OnboardingContainerActivity interests =
            Robolectric.buildActivity(OnboardingContainerActivity.class, nextScreen(main)).setup().visible().get();
        AppRun.waitFor("the categories", () -> interests.findViewById(R.id.buttonLike) != null);
        interests.findViewById(R.id.buttonLike).performClick();
        // stored gives an empty array until the server answers, so the wait is on the length, not
        // on the call.
        AppRun.waitFor("the stored interest", () -> stored("/v1/me/interests").length() == 1);
        assertEquals(art, stored("/v1/me/interests").getJSONObject(0).getInt("id"));

        profile.findViewById(R.id.buttonMyPlaces).performClick();
        OnboardingContainerActivity places =
            Robolectric.buildActivity(OnboardingContainerActivity.class, nextScreen(main)).setup().visible().get();
        ArrayList<View> add = new ArrayList<>();
        // The add-place control is found by its text, R.string.OnboardingAddPlace; the first match
        // is tapped.
        places.getWindow().getDecorView().findViewsWithText(add, places.getString(R.string.OnboardingAddPlace), View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();
        // The name dialog's field is reached by walking its decor view, since the test uses no id
        // for it.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Home");
        confirm();
        AppRun.waitFor("the place's row", () -> places.findViewById(R.id.text_view1) != null);
        assertEquals("Home", ((TextView) places.findViewById(R.id.text_view1)).getText().toString());
        assertEquals("Home", stored("/v1/me/places").getJSONObject(0).getString("name"));
    }

    @Test
    public void aNewUserIsWelcomedThenFollowsASuggestedChannel() throws Exception {
        run.server.addCategory("Art", run.server.url() + "/static");
        JSONObject locale = new JSONObject().put("language", "en_US").put("name", "Frescoes").put("tags", new JSONArray().put("Art"));
        // A second user creates, through the studio API, a channel whose locale is tagged Art, the
        // category the new user will like.
        JSONObject frescoes = (JSONObject) run.call("POST", "/studio/v1/channels", run.newUser("pia@example.com", "secret1"),
            new JSONObject().put("name", "Frescoes").put("color", "3366cc").put("locales", new JSONArray().put(locale)));
        GoogleSignIn.setTestAccount("nina@example.com");
        Activity login = run.launch();
        login.findViewById(R.id.buttonGoogle).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        // A Google login for an unknown address makes a new user, so the onboarding starts first.
        Intent start = nextScreen(login);
        assertEquals(OnboardingContainerActivity.class.getName(), start.getComponent().getClassName());
        OnboardingContainerActivity onboarding = Robolectric.buildActivity(OnboardingContainerActivity.class, start).setup().visible().get();
        // The welcome page shows the name UserManager holds for the new user.
        assertEquals(UserManager.getInstance().username(), ((TextView) shown(onboarding, R.id.textUsername)).getText().toString());

        next(onboarding);
        shown(onboarding, R.id.buttonLike).performClick();
        AppRun.waitFor("the stored interest", () -> stored("/v1/me/interests").length() == 1);
        next(onboarding);
        next(onboarding);
        // button_star is tapped on the first channel row shown; the row's text then names which
        // channel that was.
        shown(onboarding, R.id.button_star).performClick();
        assertEquals("Frescoes", ((TextView) onboarding.findViewById(R.id.text_view1)).getText().toString());
        // Following is checked on the server's list of followed channels, not only on screen.
        AppRun.waitFor("the followed channel", () -> stored("/v1/channels?filter=tabbed_list_followed").length() == 1);
        assertEquals(frescoes.getInt("id"), stored("/v1/channels?filter=tabbed_list_followed").getJSONObject(0).getInt("id"));
        next(onboarding);
        // The last Next ends the onboarding by finishing its activity.
        assertTrue(onboarding.isFinishing());
    }

    /** Waits for the view, letting frames run so that a list filled by an answer is laid out. */
    static View shown(Activity activity, int id) {
        AppRun.waitFor(activity.getResources().getResourceEntryName(id), () -> {
            // Each poll advances the looper clock by 50 ms, so posted layout and frame work runs
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return activity.findViewById(id) != null;
        });
        return activity.findViewById(id);
    }

    /** Taps the onboarding's Next in its action bar. */
    static void next(Activity onboarding) {
        // Queued work runs first, so the page's action bar is current before its Next is searched
        // for by text.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> next = new ArrayList<>();
        onboarding.getWindow().getDecorView().findViewsWithText(next, onboarding.getString(R.string.Next), View.FIND_VIEWS_WITH_TEXT);
        // If no view carries the Next text, get(0) throws IndexOutOfBoundsException.
        next.get(0).performClick();
    }

    /** What the stand-in holds for the logged-in user under the path; empty until it answers. */
    JSONArray stored(String path) {
        try {
            // Asks with the token LoquisSettings holds for the logged-in user.
            return (JSONArray) run.call("GET", path, LoquisSettings.getInstance().getUserToken(), null);
        } catch (Exception e) {
            // Any failure, an error answer or a result that is not an array, reads as empty, so a
            // waitFor around it keeps polling.
            return new JSONArray();
        }
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, otherwise the first
     * EditText among its descendants in child order, or null if there is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    // ---- the mistakes the code checks for ----

    @Test
    public void mistakesShowTheirMessages() throws Exception {
        run.newUser("mara@example.com", "secret1");
        Activity login = run.launch();
        logInWithPassword(login, "mara@example.com", "wrong");
        waitForToast(login.getString(R.string.BAD_CREDENTIALS));
        // The failed login leaves a dialog open; dismissing it keeps the later dialogWith calls
        // from finding it.
        ShadowDialog.getLatestDialog().dismiss();

        login.findViewById(R.id.buttonPasswordRecover).performClick();
        Dialog email = dialogWith(R.id.editEmail);
        type(email, R.id.editEmail, "mara@example.com");
        submit(email);
        Dialog pin = dialogWith(R.id.editPasswordConfirm);
        // The PIN is left empty and the two passwords differ; the mismatch message is the one
        // expected.
        type(pin, R.id.editPassword, "one");
        type(pin, R.id.editPasswordConfirm, "two");
        submit(pin);
        waitForToast(login.getString(R.string.PasswordsDoNotMatch));
        // Dismissing the PIN dialog before registering keeps it from being taken for the register
        // PIN dialog.
        pin.dismiss();

        // The server's error code for a wrong registration PIN names the message.
        Activity register = register(login, "nico@example.com");
        // The PIN dialog is the latest one after dialogWith returns, so submit sends that same
        // dialog.
        type(dialogWith(R.id.editPin), R.id.editPin, "wrong");
        submit(ShadowDialog.getLatestDialog());
        waitForToast(register.getString(R.string.INVALID_PIN));
    }

    /** Leaves a BAD-DEVICE answer to the app: it registers the device again and goes on. */
    @Test
    public void aDeviceTheServerLostIsRegisteredAgain() {
        // A device token is stored before the app starts, so the first calls carry a device the
        // server does not know.
        LoquisSettings.initialize(RuntimeEnvironment.getApplication()).setDeviceToken("lost-device");
        run.startAsGuest();
        AppRun.waitFor("a new device token", () -> {
            String token = LoquisSettings.getInstance().getDeviceToken();
            // Null, empty or still the old token all mean the device has not been registered
            // again.
            return token != null && !token.isEmpty() && !token.equals("lost-device");
        });
    }
}
