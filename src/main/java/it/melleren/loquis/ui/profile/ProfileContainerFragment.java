/*
 * Hosts the profile screen as three tabs (info, channels and playlists) in a ViewPager2 with
 * swiping turned off. onCreate sends a user who is not logged in to PreLoginActivity and finishes
 * the host activity. onViewCreated builds the pager adapter and adds three pages, which makes the
 * page count three. A TabLayoutMediator then labels each tab by its position from string
 * resources.
 */
package it.melleren.loquis.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import it.melleren.loquis.PreLoginActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.model.UserManager;

import java.util.ArrayList;
import java.util.List;

public class ProfileContainerFragment extends Fragment{

        public ProfileContainerFragment() {
        // required empty constructor
        }
        /**
         * Assigned in onViewCreated, so it stays null until the view exists.
         */
        ViewPager2 viewPager;

        /**
         * These hold the latest page instance of each kind. createFragment overwrites them
         * whenever the pager builds a page.
         */
        ProfileFragment profileFragment;
        ProfileChannelsFragment channelsFragment;
        ProfilePlaylistsFragment playlistsFragment;

        @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // se non loggato uscire, avviare prelogin
          if (!UserManager.getInstance().logged()) {
            // The intent is built from the application context. Finishing the activity means the
            // back button cannot return to the profile screen.
            Intent intent = new Intent (this.getActivity().getApplicationContext(), PreLoginActivity.class);
            startActivity(intent);
            getActivity().finish();
         }
        }
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
                final View root = inflater.inflate(R.layout.fragment_profile_container,container,false);
                return root;

        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            viewPager = view.findViewById(R.id.viewpager);
            TabLayout tabLayout = view.findViewById(R.id.tabs);

            // New page instances are made each time the view is created. The adapter makes a
            // fresh page of the same kind in createFragment for each position it is asked for.
            profileFragment = new ProfileFragment();
            channelsFragment = new ProfileChannelsFragment();
            playlistsFragment = new ProfilePlaylistsFragment();

            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(ProfileContainerFragment.this);
            viewPagerAdapter.addFrag(profileFragment);
            viewPagerAdapter.addFrag(channelsFragment);
            viewPagerAdapter.addFrag(playlistsFragment);
            viewPager.setAdapter(viewPagerAdapter);
            // With swiping off, pages change only when a tab is selected, which the mediator
            // passes on to the pager.
            viewPager.setUserInputEnabled(false);

            // Passing true turns on auto-refresh, so the mediator rebuilds the tabs when the
            // adapter reports data changes.
            new TabLayoutMediator(tabLayout, viewPager, true, new TabLayoutMediator.TabConfigurationStrategy() {
                @Override
                public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    // Indices 0 to 2 match the three pages added above. A page count above three
                    // would read past the end of this array.
                    final int[] icons = {R.string.Info, R.string.Channels, R.string.Playlist};
                    tab.setText(icons[position]);
                }
            }).attach();

        }



        /**
         * Creates a new fragment for each requested position, in the order pages were added.
         * getItemCount equals the number added.
         */
        private class ViewPagerAdapter extends FragmentStateAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter (Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 0 gives the profile page and position 1 the channels page. Every other
            // position, including 2, gives a playlists page.
            switch (position) {
                case 0:
                    profileFragment = new ProfileFragment();
                    return profileFragment;
                case 1:
                    channelsFragment = new ProfileChannelsFragment();
                    return channelsFragment;
                default:
                    playlistsFragment = new ProfilePlaylistsFragment();
                    return playlistsFragment;
            }
        }

        @Override
        public int getItemCount() {
            // Three addFrag calls give a count of 3, so the pager asks createFragment for
            // positions 0, 1 and 2.
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment) {
            // Only the size of this list is read. The stored instances are never returned as
            // pages.
            mFragmentList.add(fragment);
        }

        }



}
