package it.melleren.loquis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager2.widget.ViewPager2;

import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.ui.channel.ChannelFragment;
import it.melleren.loquis.ui.channels.ChannelCategoriesFragment;
import it.melleren.loquis.ui.channels.ChannelsFragment;
import it.melleren.loquis.ui.home.HomeFragment;
import it.melleren.loquis.ui.map.MapFragment;
import it.melleren.loquis.ui.notifications.NotificationsFragment;
import it.melleren.loquis.ui.offline.OfflineChannelsFragment;
import it.melleren.loquis.ui.playlist.PlaylistFragment;
import it.melleren.loquis.ui.playlists.PlaylistsFragment;
import it.melleren.loquis.ui.poi.PoiFragment;
import it.melleren.loquis.ui.poilist.PoiListFragment;
import it.melleren.loquis.ui.prelogin.PreloginFragment;
import it.melleren.loquis.ui.profile.MyLoquisFragment;
import it.melleren.loquis.ui.profile.ProfileChannelsFragment;
import it.melleren.loquis.ui.profile.ProfileContainerFragment;
import it.melleren.loquis.ui.profile.ProfileFragment;
import it.melleren.loquis.ui.profile.ProfilePlaylistsFragment;
import it.melleren.loquis.ui.profile.ProfileUserFragment;
import it.melleren.loquis.ui.profile.UserListFragment;
import it.melleren.loquis.ui.search.SearchFragment;
import it.melleren.loquis.ui.settingmenu.SettingMenuFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every screen opens from the app's start without a missing view or resource: the fragments by
 * the app's NavController with the state their callers set first, the activities from the
 * buttons and events that start them, with the intent those build.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    AppRun run;
    String author;
    JSONObject channel;
    JSONObject loquis;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        author = run.newUser("author@example.com", "secret1");
        channel = run.newChannel(author, "Old town");
        loquis = run.newLoquis(author, channel, "The clock tower", 45.07, 7.68);
    }

    @After
    public void tearDown() {
        run.stop();
    }

    /** A user who logged in earlier starts the app: the home screen. */
    MainActivity startLoggedIn(String token) {
        LoquisSettings.initialize(RuntimeEnvironment.getApplication()).setUserToken(token);
        MainActivity main = (MainActivity) run.launch();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : find(f.getChildFragmentManager(), type);
            if (found != null)
                return found;
        }
        return null;
    }

    static void open(MainActivity main, int destination, Bundle args, Class<? extends Fragment> type) {
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(destination, args);
        idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
            .getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(type.getSimpleName() + " shown", type.isInstance(shown) && shown.getView() != null);
    }

    static void tap(View button) {
        button.performClick();
        idle();
    }

    /** Builds the activity that the caller last started, from the intent it started. */
    static Activity started(Activity caller, Class<? extends Activity> type) {
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertNotNull(type.getSimpleName() + " started", next);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        Activity shown = Robolectric.buildActivity(type, next).setup().get();
        idle();
        assertFalse(type.getSimpleName() + " stays open", shown.isFinishing());
        return shown;
    }

    @Test
    public void everyFragmentOpensFromHome() throws Exception {
        JSONObject playlist = (JSONObject) run.call("POST", "/v1/playlists", author, new JSONObject().put("title", "Walk"));
        JSONObject authorProfile = (JSONObject) run.call("GET", "/v1/me", author, null);
        MainActivity main = startLoggedIn(run.newUser("reader@example.com", "secret2"));
        MellerenManager m = MellerenManager.getInstance();

        open(main, R.id.search_navigation, null, SearchFragment.class);
        m.currentPoi = new Poi(loquis);
        open(main, R.id.poi_navigation, null, PoiFragment.class);
        m.currentChannel = new Channel(channel);
        open(main, R.id.channel_navigation, null, ChannelFragment.class);
        open(main, R.id.channelCategoriesFragment, null, ChannelCategoriesFragment.class);
        Bundle suggested = new Bundle();
        suggested.putString("identifier", "suggested_interests_places");
        suggested.putString("title", "Suggested");
        open(main, R.id.channelsFragment, suggested, ChannelsFragment.class);
        open(main, R.id.playlists_navigation, null, PlaylistsFragment.class);
        PlaylistApi.getInstance().playlist = new Playlist(playlist);
        open(main, R.id.playlist_navigation, null, PlaylistFragment.class);
        open(main, R.id.map_navigation, null, MapFragment.class);
        m.searchList.add(new Poi(loquis));
        Bundle trend = new Bundle();
        trend.putString("title", "Trend");
        open(main, R.id.poilist_navigation, trend, PoiListFragment.class);
        open(main, R.id.profileContainerFragment, null, ProfileContainerFragment.class);
        assertNotNull(find(main.getSupportFragmentManager(), ProfileFragment.class).getView());
        m.currentUserId = authorProfile.getInt("id");
        open(main, R.id.profile_user_navigation, null, ProfileUserFragment.class);
        m.currentUserList = new JSONArray().put(authorProfile);
        open(main, R.id.userListFragment, null, UserListFragment.class);
        open(main, R.id.myLoquisFragment, new Bundle(), MyLoquisFragment.class);
        open(main, R.id.notificationsFragment, null, NotificationsFragment.class);
        open(main, R.id.offlineChannelsFragment, null, OfflineChannelsFragment.class);
        open(main, R.id.homeFragment, null, HomeFragment.class);
    }

    @Test
    public void everyActivityOpensFromItsButton() throws Exception {
        FragmentActivity login = (FragmentActivity) run.launch();
        tap(find(login.getSupportFragmentManager(), PreloginFragment.class).getView().findViewById(R.id.buttonRegister));
        started(login, RegisterActivity.class);

        MainActivity main = startLoggedIn(author);
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        nav.navigate(R.id.profileContainerFragment);
        idle();
        View profile = find(main.getSupportFragmentManager(), ProfileFragment.class).getView();
        tap(profile.findViewById(R.id.buttonEdit));
        started(main, EditProfileActivity.class);
        tap(profile.findViewById(R.id.buttonMyCategories));
        started(main, it.melleren.loquis.ui.onboarding.OnboardingContainerActivity.class);
        shadowOf(main).clickMenuItem(R.id.nav_faq);
        started(main, WebActivity.class);
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        FragmentActivity settings = (FragmentActivity) started(main, SettingMenuActivity.class);
        View menu = find(settings.getSupportFragmentManager(), SettingMenuFragment.class).getView();
        tap(menu.findViewById(R.id.settingLanguage));
        started(settings, LanguageActivity.class);
        tap(menu.findViewById(R.id.settingNotifications));
        started(settings, NotificationSettingsActivity.class);
        tap(menu.findViewById(R.id.settingMap));
        started(settings, SettingMapActivity.class);

        ViewPager2 tabs = main.findViewById(R.id.viewpager);
        tabs.setCurrentItem(1, false);
        idle();
        tap(find(main.getSupportFragmentManager(), ProfileChannelsFragment.class).getView().findViewById(R.id.buttonEdit));
        started(main, NewChannelActivity.class);
        tabs.setCurrentItem(2, false);
        idle();
        tap(find(main.getSupportFragmentManager(), ProfilePlaylistsFragment.class).getView().findViewById(R.id.buttonEdit));
        started(main, NewPlaylistActivity.class);

        MellerenManager.getInstance().currentPoi = new Poi(loquis);
        nav.navigate(R.id.poi_navigation);
        idle();
        tap(main.findViewById(R.id.buttonReport));
        started(main, PoiReportActivity.class);

        nav.navigate(R.id.addLoquisFragment);
        idle();
        tap(main.findViewById(R.id.buttonRecord));
        Activity newLoquis = started(main, it.melleren.loquis.ui.addloquis.NewLoquisActivity.class);
        ((ViewPager2) newLoquis.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        idle();
        tap(newLoquis.findViewById(R.id.buttonShowStreetView));
        started(newLoquis, SocialPoiPanoramaActivity.class);
        // The location page starts the social map on a tap on its map's marker, which has no view.
        newLoquis.startActivity(new Intent(newLoquis, SocialPoiMapActivity.class));
        started(newLoquis, SocialPoiMapActivity.class);

        MellerenManager.getInstance().proxyNotify("onShowFullPlayerRequired");
        idle();
        started(main, FullPlayerActivity.class);
        MellerenManager.getInstance().proxyNotify("onShowADVRequired");
        idle();
        started(main, AdvActivity.class);
    }
}
