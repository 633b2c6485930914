/*
 * Shows a channel-browsing screen with a search box, six fixed shortcut buttons and a two-column
 * grid of categories. Every route goes to the same channel-list destination with a Bundle whose
 * "identifier" key tells it what to load: "search" with the typed query, one of six list tags from
 * a button, or "category" with a category id from a grid tap. The grid is built only after two
 * chained requests succeed, first the full category list and then the user's interests. The
 * adapter gets both before it is attached, and it reports image taps back to this fragment, which
 * is its listener.
 */
package it.melleren.loquis.ui.channels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.CategoriesAdapter;
import it.melleren.loquis.adapter.CategoriesListener;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.model.Category;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;

import javax.annotation.Nullable;

import org.json.JSONArray;

public class ChannelCategoriesFragment extends Fragment implements CategoriesListener {
    SearchView searchView;
    TextView textByCategory;
    /**
     * Each button passes its 1-based position to onButton, which uses it to pick a tag and a title
     * from two parallel arrays.
     */
    AppCompatButton buttonView1, buttonView2, buttonView3, buttonView4, buttonView5, buttonView6;
    RecyclerView recyclerView;
    /**
     * Stays null until both requests in onViewCreated succeed; it is created only there.
     */
    CategoriesAdapter categoriesAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The false argument leaves attaching to the fragment machinery, which adds the returned
        // view to the container itself.
        View v = inflater.inflate(R.layout.fragment_channelcategories, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = view.findViewById(R.id.search);
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                NavController n;
                // The destination picks its loader from "identifier"; "search" makes it load by
                // "query", and the typed text also serves as the screen title.
                Bundle args = new Bundle();
                args.putString("title", query);
                args.putString("identifier", "search");
                args.putString("query", query);
                n = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                n.navigate(R.id.channelsFragment, args);
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; only a submit navigates.
                return false;
            }
        });

        textByCategory = view.findViewById(R.id.textByCategory);
        // Only the heading is hidden for users who are not logged in; the category grid below
        // still loads.
        if(!UserManager.getInstance().logged())
            textByCategory.setVisibility(View.GONE);

        buttonView1 = view.findViewById(R.id.buttonView1);
        buttonView2 = view.findViewById(R.id.buttonView2);
        buttonView3 = view.findViewById(R.id.buttonView3);
        buttonView4 = view.findViewById(R.id.buttonView4);
        buttonView5 = view.findViewById(R.id.buttonView5);
        buttonView6 = view.findViewById(R.id.buttonView6);

        buttonView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton(1);
            }
        });
        buttonView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton(2);
            }
        });
        buttonView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton(3);
            }
        });
        buttonView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton(4);
            }
        });
        buttonView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton(5);
            }
        });
        buttonView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButton(6);
            }
        });

        recyclerView = view.findViewById(R.id.recycle_view);
        // Stops touches from being dispatched to more than one grid item at the same time.
        recyclerView.setMotionEventSplittingEnabled(false);

        // Load all categories, then the user's interests, before building the grid
        ProfileApi.getInstance().listCategories(getActivity(), new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    // If parsing throws, the exception is swallowed, the interests request is
                    // never sent and no adapter is attached.
                    JSONArray categories = new JSONArray(response);

                    // The interests request starts only after the categories arrive, and its
                    // callback captures the parsed categories, so both lists are available when
                    // the adapter is built.
                    ProfileApi.getInstance().getInterests(getActivity(), new ServiceCompletionHandler() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONArray userInterest = new JSONArray(response);

                                categoriesAdapter = new CategoriesAdapter( getActivity(),categories );
                                categoriesAdapter.listener = ChannelCategoriesFragment.this;
                                categoriesAdapter.setUserInterest( userInterest );
                                // Set before the adapter is attached, so the first bind already
                                // sees it.
                                categoriesAdapter.isLikeHidden = true;

                                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(categoriesAdapter);
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onError(int errorcode, String errorMessage) {

                        }
                    });
                } catch (Exception ignored) {}
            }

            // Errors from either request are not acted on, so the recycler view stays without an
            // adapter.
            @Override
            public void onError(int errorcode, String errorMessage) {

            }
        });

    }

    /**
     * Index is 1-based: 1 maps to "suggested_interests_places" with R.string.SuggestedChannels,
     * and 6 maps to "tabbed_list_other" with R.string.UnverifiedChannels. Any value outside 1 to 6
     * throws ArrayIndexOutOfBoundsException. The two arrays must stay in the same order, and
     * ChannelsFragment.update matches the same six tags.
     */
    void onButton(int index) {
        String[] tagList = new String[]{"suggested_interests_places","tabbed_list_followed","topic:longform","nearby","tabbed_list_premium","tabbed_list_other" };
        int[] titleList = new int[]{R.string.SuggestedChannels, R.string.SubscribedChannels, R.string.Longform, R.string.NearYouChannels, R.string.PremiumChannel, R.string.UnverifiedChannels };

        Bundle args = new Bundle();
        FragmentActivity activity = getActivity();
        // The title is resolved to text here because the bundle carries a string, not a resource
        // id.
        args.putString("title", activity.getString(titleList[index-1]));
        args.putString("identifier", tagList[index-1]);
        NavController n = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        n.navigate(R.id.channelsFragment, args);
    }

    /**
     * Turns off the action bar's custom view and up arrow for this screen; the cast assumes the
     * host activity is an AppCompatActivity with a support action bar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * A category tap sends "category" as the identifier and the category's id, which the
     * destination uses to load that category's channels.
     */
    @Override
    public void onImageClick(Category category) {
        Bundle args = new Bundle();
        args.putString("title", category.name);
        args.putString("identifier", "category");
        args.putString("category_id", category.id);
        NavController n = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        n.navigate(R.id.channelsFragment, args);
    }

    /**
     * Required by CategoriesListener; a click on the category button does nothing on this screen.
     */
    @Override
    public void onClick(Category category, AppCompatImageButton b) {
    }


}
