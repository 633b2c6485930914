/*
 * Walks a user through four steps held in one container view, with the step field as the shared
 * state: showStep sets it, and both the menu and the list loaders' callbacks read it. showStep
 * swaps the welcome fragment for a single RecyclerView, and each step's loader replaces that
 * view's adapter and layout manager once ProfileApi answers. The activity is also the listener for
 * category and place rows, and every edit to interests or places goes through ProfileApi before
 * the screen changes. The channels step registers an observer on the shared ListDataManager, and
 * onDestroy removes it.
 */
package it.melleren.loquis.ui.onboarding;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.CategoriesAdapter;
import it.melleren.loquis.adapter.CategoriesListener;
import it.melleren.loquis.adapter.ChannelOnboardingAdapter;
import it.melleren.loquis.adapter.PlaceAdapter;
import it.melleren.loquis.adapter.PlaceListener;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.databinding.ActivityCategoriesBinding;
import it.melleren.loquis.model.Category;
import it.melleren.loquis.model.GPSManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.LoquisPlace;
import it.melleren.loquis.model.ServiceCompletionHandler;

import java.util.Observer;

import org.json.JSONArray;

/**
 * Onboarding steps in one container: the welcome page, the user's interests (categories), the
 * user's places and channels to follow. The "presentMode" extra ("categories" or "places") shows
 * that step alone, as ProfileFragment asks; without it (after a login that made the user) the
 * steps run in order, moved on by the Next menu item.
 */
public class OnboardingContainerActivity extends AppCompatActivity implements CategoriesListener, PlaceListener {

    /**
     * Step numbers are consecutive so that Next can go to step + 1; STEP_CHANNELS is the last one,
     * and Next there closes the activity instead.
     */
    private static final int STEP_WELCOME = 0;
    private static final int STEP_CATEGORIES = 1;
    private static final int STEP_PLACES = 2;
    private static final int STEP_CHANNELS = 3;
    /**
     * Item ids given to menu.add; onOptionsItemSelected tells the two items apart by these values.
     */
    private static final int MENU_NEXT = 1;
    private static final int MENU_ADD = 2;

    ActivityCategoriesBinding binding;
    String presentMode;
    /**
     * Current step, read by onCreateOptionsMenu and by the loader callbacks to drop answers that
     * arrive after the user has moved on.
     */
    int step;
    /**
     * One view shared by the categories, places and channels steps, each of which swaps in its own
     * adapter and layout manager.
     */
    RecyclerView recyclerView;
    /**
     * Kept in a field so toggleInterest can refresh the grid after the server accepts a change.
     */
    CategoriesAdapter categoriesAdapter;
    Fragment welcomeFragment;
    /**
     * Created by loadChannels before channelsLoaded is registered, so the observer always finds it
     * set.
     */
    ChannelOnboardingAdapter channelsAdapter;
    /** Each page of suggested channels that ListDataManager loads fills the channels step. */
    final Observer channelsLoaded = (o, event) -> {
        // Other events from the shared ListDataManager are ignored, and each matching event resets
        // the adapter's whole list.
        if ("onSuggestedChannelsDataAvailable".equals(event))
            channelsAdapter.setList(ListDataManager.getInstance().suggestedChannels);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCategoriesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        Bundle extras = getIntent().getExtras();
        // No extras, or no "presentMode" key, gives null; null means the full sequence with the
        // Next item.
        presentMode = extras != null ? extras.getString("presentMode") : null;
        // Built in code rather than in the layout; showStep attaches it to the container the first
        // time a list step is shown.
        recyclerView = new RecyclerView(this);

        // Any other value, including null, starts from the welcome page.
        if ("categories".equals(presentMode)) {
            showStep(STEP_CATEGORIES);
        } else if ("places".equals(presentMode)) {
            showStep(STEP_PLACES);
        } else {
            showStep(STEP_WELCOME);
        }
    }

    /**
     * The welcome step is a fragment in the container; the list steps put the RecyclerView there
     * instead.
     */
    void showStep(int step) {
        // Set before anything loads, so callbacks still pending from the step being left see a
        // different value and return.
        this.step = step;
        if (step == STEP_WELCOME) {
            welcomeFragment = new WelcomeFragment();
            getSupportFragmentManager().beginTransaction().replace(binding.container.getId(), welcomeFragment).commit();
        } else {
            if (welcomeFragment != null) {
                // commitNow removes the fragment at once, so it is gone before the RecyclerView is
                // added to the same container.
                getSupportFragmentManager().beginTransaction().remove(welcomeFragment).commitNow();
                welcomeFragment = null;
            }
            // addView throws for a child that already has a parent, so the view is added only on
            // the first list step and reused in place after that.
            if (recyclerView.getParent() == null) binding.container.addView(recyclerView);
            // Clears the previous step's rows so they are not shown, or tapped, while the new list
            // loads.
            recyclerView.setAdapter(null);
            // Any step past places, which here is only STEP_CHANNELS, loads channels.
            if (step == STEP_CATEGORIES) loadCategories(); else if (step == STEP_PLACES) loadPlaces(); else loadChannels();
        }
        // Rebuilds the menu, because Add belongs only to the places step.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Starts from an empty menu so the items always match the current step and none are added
        // twice.
        menu.clear();
        if (step == STEP_PLACES) {
            menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.OnboardingAddPlace)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // A single step opened from the profile is left with Back.
        if (presentMode == null) {
            menu.add(Menu.NONE, MENU_NEXT, Menu.NONE, R.string.Next)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEXT) {
            // Next goes from welcome (0) to categories (1), to places (2), to channels (3);
            // pressed on channels, it finishes the activity.
            if (step == STEP_CHANNELS) finish(); else showStep(step + 1);
            return true;
        }
        if (item.getItemId() == MENU_ADD) {
            askNewPlace();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All categories, with the user's interests marked, two per row.
     */
    void loadCategories() {
        // The two calls are chained so both answers are at hand when the adapter is built; if
        // either fails, the generic error shows and the list stays empty.
        ProfileApi.getInstance().listCategories(this, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String categories) {
                ProfileApi.getInstance().getInterests(OnboardingContainerActivity.this, new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String interests) {
                        // An answer that comes after Next would fill the next step's list.
                        if (step != STEP_CATEGORIES) return;
                        try {
                            // A body that isn't a JSON array throws here and ends in showError.
                            categoriesAdapter = new CategoriesAdapter(OnboardingContainerActivity.this, new JSONArray(categories));
                            categoriesAdapter.listener = OnboardingContainerActivity.this;
                            categoriesAdapter.setUserInterest(new JSONArray(interests));
                            // Two columns, so the categories fill the grid two per row.
                            recyclerView.setLayoutManager(new GridLayoutManager(OnboardingContainerActivity.this, 2));
                            recyclerView.setAdapter(categoriesAdapter);
                        } catch (Exception e) {
                            showError();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        showError();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {
                showError();
            }
        });
    }

    /**
     * A tap on the like button or on the picture adds the category to the user's interests, or
     * removes it when it is already one (an interest's id is its category id).
     */
    void toggleInterest(final Category category) {
        // The selected flag flips only after the server accepts the change, so on an error the
        // mark stays as it was.
        ServiceCompletionHandler handler = new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
                category.selected = !category.selected;
                categoriesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String error) {
                showError();
            }
        };
        // The current mark picks the call: a marked category is deleted as an interest, an
        // unmarked one is added.
        if (category.selected) {
            ProfileApi.getInstance().deleteInterest(this, category.id, handler);
        } else {
            ProfileApi.getInstance().addInterest(this, category.id, handler);
        }
    }

    @Override
    public void onClick(Category category, AppCompatImageButton btn) {
        toggleInterest(category);
    }

    @Override
    public void onImageClick(Category category) {
        toggleInterest(category);
    }

    void loadPlaces() {
        ProfileApi.getInstance().getPlaces(this, new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String places) {
                if (step != STEP_PLACES) return;
                try {
                    // A new adapter on each load, so a reload after an add or a delete shows the
                    // server's full list again.
                    PlaceAdapter placeAdapter = new PlaceAdapter(OnboardingContainerActivity.this, new JSONArray(places));
                    placeAdapter.listener = OnboardingContainerActivity.this;
                    recyclerView.setLayoutManager(new LinearLayoutManager(OnboardingContainerActivity.this));
                    recyclerView.setAdapter(placeAdapter);
                } catch (Exception e) {
                    showError();
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                showError();
            }
        });
    }

    /**
     * A new place is the current position under the name the user gives.
     */
    void askNewPlace() {
        final EditText name = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.OnboardingAddPlace)
                .setView(name)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name of only spaces counts as empty and the dialog just
                        // closes without adding anything.
                        String placeName = name.getText().toString().trim();
                        if (placeName.length() == 0) return;
                        // The position is read when OK is pressed; the list reloads only after the
                        // server stores the place.
                        ProfileApi.getInstance().addPlace(OnboardingContainerActivity.this, placeName,
                                GPSManager.getInstance().getLatLng(), reloadPlaces());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * The place row's arrow asks to remove that place.
     */
    @Override
    public void onClickPlace(final LoquisPlace place) {
        new AlertDialog.Builder(this)
                .setTitle(place.name)
                .setMessage(R.string.WarningCannotUndo)
                .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removed by id once the user confirms; the list refreshes from the server
                        // on success.
                        ProfileApi.getInstance().deletePlace(OnboardingContainerActivity.this, place.id, reloadPlaces());
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Shared completion for adding and deleting a place: success fetches the whole list again
     * instead of editing rows locally.
     */
    ServiceCompletionHandler reloadPlaces() {
        return new ServiceCompletionHandler() {
            @Override
            public void onSuccess(String result) {
                // loadPlaces checks step itself, so if the user has already pressed Next the
                // reload changes nothing on screen.
                loadPlaces();
            }

            @Override
            public void onError(int errorCode, String error) {
                showError();
            }
        };
    }

    /**
     * The channels that the server suggests from the interests and places just picked, 20 at a
     * time as the list scrolls; a card's star follows its channel.
     */
    void loadChannels() {
        // Starts with no list; rows arrive through channelsLoaded as pages load.
        channelsAdapter = new ChannelOnboardingAdapter(this, null);
        // Names the server list; the same value is passed to loadChannelsByListName below.
        channelsAdapter.identifier = "suggested_interests_places";
        channelsAdapter.setRecyclerView(recyclerView, RecyclerView.VERTICAL);
        channelsAdapter.enablePrefetch();
        // Registered before the load starts so the first page's event is not missed.
        ListDataManager.getInstance().addObserver(channelsLoaded);
        // Page numbers start at 1; this asks only for the first page.
        ListDataManager.getInstance().loadChannelsByListName(this, channelsAdapter.identifier, 1);
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the shared singleton stops holding this activity; if the channels step
        // was never reached, deleting an observer that was never added does nothing.
        ListDataManager.getInstance().deleteObserver(channelsLoaded);
        super.onDestroy();
    }

    void showError() {
        // Every failure shows this same message; the error code and text are not shown.
        Alert.show(this, getString(R.string.somethingWrong));
    }
}
