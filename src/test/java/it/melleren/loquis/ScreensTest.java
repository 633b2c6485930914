package it.melleren.loquis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import it.melleren.loquis.api.PlaylistApi;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.Playlist;
import it.melleren.loquis.model.Poi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    AppRun run;
    List<String> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() {
        run.stop();
    }

    void open(MainActivity main, int id, Bundle args, Class<?> type) {
        try {
            NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
            nav.navigate(id, args);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
            if (!type.isInstance(f) || f.getView() == null)
                failures.add(type.getSimpleName() + ": not shown " + f);
        } catch (Throwable e) {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            failures.add(type.getSimpleName() + ": " + w.toString().substring(0, Math.min(3000, w.toString().length())));
        }
    }

    @Test
    public void fragments() throws Exception {
        String author = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(author, "Old town");
        JSONObject loquis = run.newLoquis(author, channel, "The clock tower", 45.07, 7.68);
        JSONObject playlist = (JSONObject) run.call("POST", "/v1/playlists", author, new JSONObject().put("title", "Walk"));
        LoquisSettings.initialize(RuntimeEnvironment.getApplication()).setUserToken(author);
        MainActivity main = (MainActivity) run.launch();
        shadowOf(Looper.getMainLooper()).idle();
        MellerenManager m = MellerenManager.getInstance();
        Bundle b = new Bundle();
        open(main, R.id.search_navigation, null, it.melleren.loquis.ui.search.SearchFragment.class);
        m.currentPoi = new Poi(loquis);
        open(main, R.id.poi_navigation, null, it.melleren.loquis.ui.poi.PoiFragment.class);
        m.currentChannel = new Channel(channel);
        open(main, R.id.channel_navigation, null, it.melleren.loquis.ui.channel.ChannelFragment.class);
        b.putString("identifier", "suggested_interests_places");
        b.putString("title", "Suggested");
        open(main, R.id.channelsFragment, b, it.melleren.loquis.ui.channels.ChannelsFragment.class);
        open(main, R.id.channelCategoriesFragment, null, it.melleren.loquis.ui.channels.ChannelCategoriesFragment.class);
        open(main, R.id.playlists_navigation, null, it.melleren.loquis.ui.playlists.PlaylistsFragment.class);
        PlaylistApi.getInstance().playlist = new Playlist(playlist);
        open(main, R.id.playlist_navigation, null, it.melleren.loquis.ui.playlist.PlaylistFragment.class);
        open(main, R.id.map_navigation, null, it.melleren.loquis.ui.map.MapFragment.class);
        m.searchList = new ArrayList<>();
        m.searchList.add(new Poi(loquis));
        Bundle t = new Bundle();
        t.putString("title", "Trend");
        open(main, R.id.poilist_navigation, t, it.melleren.loquis.ui.poilist.PoiListFragment.class);
        open(main, R.id.profileContainerFragment, null, it.melleren.loquis.ui.profile.ProfileContainerFragment.class);
        m.currentUserId = 1;
        open(main, R.id.profile_user_navigation, null, it.melleren.loquis.ui.profile.ProfileUserFragment.class);
        m.currentUserList = new JSONArray();
        open(main, R.id.userListFragment, null, it.melleren.loquis.ui.profile.UserListFragment.class);
        open(main, R.id.myLoquisFragment, new Bundle(), it.melleren.loquis.ui.profile.MyLoquisFragment.class);
        open(main, R.id.notificationsFragment, null, it.melleren.loquis.ui.notifications.NotificationsFragment.class);
        open(main, R.id.offlineChannelsFragment, null, it.melleren.loquis.ui.offline.OfflineChannelsFragment.class);
        open(main, R.id.homeFragment, null, it.melleren.loquis.ui.home.HomeFragment.class);
        assertEquals(String.join("\n\n", failures), 0, failures.size());
    }

    static <T extends Fragment> T find(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f))
                return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null)
                return inner;
        }
        return null;
    }

    android.app.Activity started(android.app.Activity from, String name) {
        try {
            android.content.Intent next = shadowOf(from).getNextStartedActivity();
            if (next == null) {
                failures.add(name + ": nothing started");
                return null;
            }
            Class<? extends android.app.Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class);
            android.app.Activity a = org.robolectric.Robolectric.buildActivity(c, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (!a.getClass().getSimpleName().equals(name) || a.isFinishing())
                failures.add(name + ": got " + a + " finishing " + a.isFinishing());
            return a;
        } catch (Throwable e) {
            StringWriter w = new StringWriter();
            e.printStackTrace(new PrintWriter(w));
            failures.add(name + ": " + w.toString().substring(0, Math.min(3000, w.toString().length())));
            return null;
        }
    }

    void tap(android.view.View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activities() throws Exception {
        android.app.Activity login = run.launch();
        tap(find(((androidx.fragment.app.FragmentActivity) login).getSupportFragmentManager(),
            it.melleren.loquis.ui.prelogin.PreloginFragment.class).getView().findViewById(R.id.buttonRegister));
        started(login, "RegisterActivity");

        String author = run.newUser("author@example.com", "secret1");
        JSONObject channel = run.newChannel(author, "Old town");
        JSONObject loquis = run.newLoquis(author, channel, "The clock tower", 45.07, 7.68);
        LoquisSettings.getInstance().setUserToken(author);
        MainActivity main = (MainActivity) run.launch();
        shadowOf(Looper.getMainLooper()).idle();
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        nav.navigate(R.id.profileContainerFragment);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment profile = find(main.getSupportFragmentManager(), it.melleren.loquis.ui.profile.ProfileFragment.class);
        tap(profile.getView().findViewById(R.id.buttonEdit));
        started(main, "EditProfileActivity");
        tap(profile.getView().findViewById(R.id.buttonMyCategories));
        started(main, "OnboardingContainerActivity");
        shadowOf(main).clickMenuItem(R.id.nav_faq);
        started(main, "WebActivity");
        shadowOf(main).clickMenuItem(R.id.nav_settings);
        android.app.Activity settings = started(main, "SettingMenuActivity");
        if (settings != null) {
            Fragment menu = find(((androidx.fragment.app.FragmentActivity) settings).getSupportFragmentManager(),
                it.melleren.loquis.ui.settingmenu.SettingMenuFragment.class);
            tap(menu.getView().findViewById(R.id.settingLanguage));
            started(settings, "LanguageActivity");
            tap(menu.getView().findViewById(R.id.settingNotifications));
            started(settings, "NotificationSettingsActivity");
            tap(menu.getView().findViewById(R.id.settingMap));
            started(settings, "SettingMapActivity");
        }
        androidx.viewpager2.widget.ViewPager2 pages = main.findViewById(R.id.viewpager);
        pages.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(find(main.getSupportFragmentManager(), it.melleren.loquis.ui.profile.ProfileChannelsFragment.class)
            .getView().findViewById(R.id.buttonEdit));
        started(main, "NewChannelActivity");
        pages.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(find(main.getSupportFragmentManager(), it.melleren.loquis.ui.profile.ProfilePlaylistsFragment.class)
            .getView().findViewById(R.id.buttonEdit));
        started(main, "NewPlaylistActivity");

        MellerenManager.getInstance().currentPoi = new Poi(loquis);
        nav.navigate(R.id.poi_navigation);
        shadowOf(Looper.getMainLooper()).idle();
        tap(main.findViewById(R.id.buttonReport));
        started(main, "PoiReportActivity");

        nav.navigate(R.id.addLoquisFragment);
        shadowOf(Looper.getMainLooper()).idle();
        tap(main.findViewById(R.id.buttonRecord));
        android.app.Activity newLoquis = started(main, "NewLoquisActivity");
        if (newLoquis != null) {
            androidx.viewpager2.widget.ViewPager2 forms = newLoquis.findViewById(R.id.viewpager);
            forms.setCurrentItem(3, false);
            shadowOf(Looper.getMainLooper()).idle();
            tap(newLoquis.findViewById(R.id.buttonShowStreetView));
            started(newLoquis, "SocialPoiPanoramaActivity");
            newLoquis.startActivity(new android.content.Intent(newLoquis, SocialPoiMapActivity.class));
            started(newLoquis, "SocialPoiMapActivity");
        }

        MellerenManager.getInstance().proxyNotify("onShowFullPlayerRequired");
        shadowOf(Looper.getMainLooper()).idle();
        started(main, "FullPlayerActivity");
        MellerenManager.getInstance().proxyNotify("onShowADVRequired");
        shadowOf(Looper.getMainLooper()).idle();
        started(main, "AdvActivity");
        assertEquals(String.join("\n\n", failures), 0, failures.size());
    }
}
