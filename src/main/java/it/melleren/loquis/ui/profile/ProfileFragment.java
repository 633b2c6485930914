/*
 * Shows the signed-in user's profile from the JSON held by the UserManager singleton and offers
 * account actions: logout, delete, edit, the lists of followers and followed users, saved places
 * and categories, plus a menu with settings, FAQ, terms, privacy and invite actions. onCreateView
 * binds the views, wires the click listeners, registers the fragment as an Observer of UserManager
 * and MellerenManager, and calls updateUI. onResume, the onProfileAvailable notification and an
 * EDITPROFILE result each call updateUI again. The followers and following buttons fetch a user
 * list through UserApi, store it in MellerenManager.currentUserList and then navigate, so the list
 * reaches the next screen through shared state rather than arguments. The host activity must
 * implement LoginListener and be an AppCompatActivity.
 */
package it.melleren.loquis.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import it.melleren.loquis.EditProfileActivity;
import it.melleren.loquis.LanguageActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.SettingMenuActivity;
import it.melleren.loquis.WebActivity;
import it.melleren.loquis.adapter.LoginListener;
import it.melleren.loquis.api.ProfileApi;
import it.melleren.loquis.api.UserApi;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.UserManager;
import it.melleren.loquis.ui.onboarding.OnboardingContainerActivity;
import it.melleren.loquis.volley.DownloadImageTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements java.util.Observer so the singletons can push update calls. Registration lasts from
 * onCreateView to onDestroyView.
 */
public class ProfileFragment extends Fragment implements Observer {
    /**
     * Request code checked in onActivityResult; a result carrying this code triggers a refresh of
     * the screen.
     */
    public static final int EDITPROFILE = 84;
    public static final int PROFILE_CAMERA_PIC_REQUEST = 82;
    public static final int PROFILE_EDIT_PIC_REQUEST = 83;
    public static final int PROFILE_SELECT_PHOTO = 81;
    TextView textUsername;
    TextView textShortname;
    AppCompatButton buttonDelete;
    TextView buttonFacebook;
    TextView buttonTwitter;
    TextView buttonInstagram;
    TextView textEmail;
    TextView textWebsite;
    TextView textFollowedChannelsCount;
    TextView textAbout;
    private TextView textDate;
    private ImageButton buttonMore;
    private AppCompatButton buttonLogout;

    private AppCompatButton buttonMyPlaces;
    private AppCompatButton buttonMyCategories;
    private AppCompatButton buttonMyLoquis;
    private AppCompatButton buttonLoquis;
    private AppCompatButton buttonFollowing;
    private AppCompatButton buttonFollowers;
    private AppCompatButton buttonEdit;
    private ImageView imageAvatar;
    /**
     * The host activity, cast in onAttach. It is told after a logout so it can react to the
     * signed-out state.
     */
    private LoginListener loginCallback;
    /**
     * Singleton shared with other screens. It also carries the user list handed to the list
     * screen.
     */
    private final MellerenManager geoManager = MellerenManager.getInstance();

    /**
     * Set in onCreateView. The menu handlers read language values from it, so they rely on
     * onCreateView having run.
     */
    private LoquisSettings settings;

    public ProfileFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_profile, container, false);

        settings = LoquisSettings.getInstance();
        // Settings, FAQ, terms and privacy are reached from this screen's options menu: with
        // buttonMore hidden, profile_menu is reached from there only.
        setHasOptionsMenu(true);
        textUsername = root.findViewById(R.id.username);
        textDate = root.findViewById(R.id.date_added);
        imageAvatar = root.findViewById(R.id.avatar);
        textShortname = root.findViewById(R.id.shortname);

        textFollowedChannelsCount = root.findViewById(R.id.followedchannels);

        textAbout = root.findViewById(R.id.about);

        textEmail = root.findViewById(R.id.email);
        textWebsite = root.findViewById(R.id.website);

        buttonFacebook = root.findViewById(R.id.buttonFacebook);
        buttonTwitter = root.findViewById(R.id.buttonTwitter);
        buttonInstagram = root.findViewById(R.id.buttonInstagram);

        // These views start disabled or hidden here, and updateUI never changes them, so they stay
        // out of the layout for the life of the view.
        textFollowedChannelsCount.setEnabled(false);

        textFollowedChannelsCount.setVisibility(View.GONE);
        textEmail.setVisibility(View.GONE);
        buttonFacebook.setVisibility(View.GONE);
        buttonInstagram.setVisibility(View.GONE);
        buttonTwitter.setVisibility(View.GONE);

        LoquisSettings set = LoquisSettings.getInstance();
        TextView release = root.findViewById(R.id.release);
        // Builds the label from LoquisSettings as the word Release, then the version, a dot and
        // the build number.
        release.setText("Release " + set.version + "." + set.build);


        final UserManager userManager = UserManager.getInstance();
        // Observable.addObserver skips an observer that is already registered, so a recreated view
        // does not register twice. onDestroyView removes the registration.
        userManager.addObserver(this);

        buttonLogout = root.findViewById(R.id.buttonLogout);

        buttonLogout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which){
                                                            case DialogInterface.BUTTON_POSITIVE:
                                                                // Local logout runs first, then the host is told
                                                                // through loginCallback. No request is sent on this
                                                                // path.
                                                                UserManager.getInstance().logout();
                                                                loginCallback.onLoggedOut();
                                                                break;

                                                            case DialogInterface.BUTTON_NEGATIVE:
                                                                break;
                                                        }
                                                    }
                                                };

                                                // The dialog uses the host activity as its context.
                                                // Nothing happens until the user confirms with the
                                                // positive button.
                                                FragmentActivity fragmentActivity = getActivity();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);

                                                builder.setMessage(R.string.sure).setPositiveButton(R.string.Yes, dialogClickListener)
                                                        .setNegativeButton(R.string.No, dialogClickListener).show();
                                            }
                                        });

        buttonDelete = root.findViewById(R.id.buttonDelete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog, int which) {
                                                         switch (which){
                                                             case DialogInterface.BUTTON_POSITIVE:
                                                                 UserManager userManager = UserManager.getInstance();
                                                                 // The request body has the two fields user_id and
                                                                 // op. The numeric id is sent as text because the
                                                                 // body is built from a String map.
                                                                 Map<String, String> params = new HashMap<>();
                                                                 params.put("user_id", String.valueOf(userManager.userId()));
                                                                 params.put("op", "delete user");
                                                                 // The server drops the user and its token, so the
                                                                 // profile reload meets BAD-TOKEN, on which the host
                                                                 // logs out.
                                                                 ProfileApi.getInstance().update(getActivity(), new JSONObject(params), new ServiceCompletionHandler() {
                                                                     @Override
                                                                     public void onSuccess(String json) {
                                                                         userManager.getProfile();
                                                                     }

                                                                     @Override
                                                                     public void onError(int error, String json) {
                                                                     }
                                                                 });

                                                                 break;

                                                             case DialogInterface.BUTTON_NEGATIVE:
                                                                 break;
                                                         }
                                                     }
                                                 };
                                                 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                 // Delete gets its own warning text and button
                                                 // labels, distinct from the logout dialog, because
                                                 // it cannot be undone.
                                                 builder.setMessage(R.string.WarningCannotUndo).setPositiveButton(R.string.Delete, dialogClickListener)
                                                         .setNegativeButton(R.string.Cancel, dialogClickListener).show();
                                             }
                                         });

        buttonLoquis = root.findViewById(R.id.buttonLoquis);
        buttonFollowers = root.findViewById(R.id.buttonFollowers);
        buttonFollowing = root.findViewById(R.id.buttonFollowing);

        buttonFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                JSONObject user = UserManager.getInstance().user;
                // optInt yields 0 for a missing field, so the request is skipped both when there
                // are no followers and when the count is absent.
                final int followers = user.optInt("followers_user");
                if (followers == 0){
                    return;
                }
                UserApi userApi = UserApi.getInstance();

                // This button passes false to getUsers; the following button passes true to the
                // same call.
                userApi.getUsers(getActivity(), String.valueOf(userManager.userId()), false, new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray list = new JSONArray(response);
                            // The navigation below carries no arguments, so the fetched list
                            // reaches the next screen only through this shared field. It must
                            // therefore be set before navigate is called.
                            geoManager.currentUserList = list;
                            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                            navController.navigate(R.id.userListFragment2);

                        } catch (Exception e) {
                            // A reply that does not parse as a JSON array is logged, and the
                            // screen stays where it is.
                            LLog.log(e.getLocalizedMessage());
                        }

                    }

                    @Override
                    public void onError(int code, String error) {

                    }
                });
            }
        });

        buttonFollowing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject user = UserManager.getInstance().user;
                // Same guard as for followers, read from the followed_users count instead.
                final int followed = user.optInt("followed_users");
                if (followed == 0){
                    return;
                }
                UserApi userApi = UserApi.getInstance();

                // Passes true where the followers button passes false, with the same user id.
                userApi.getUsers(getActivity(), String.valueOf(userManager.userId()), true, new ServiceCompletionHandler() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONArray list = new JSONArray(response);
                            geoManager.currentUserList = list;
                            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                            navController.navigate(R.id.userListFragment2);

                        } catch (Exception e) {
                            LLog.log(e.getLocalizedMessage());
                        }

                    }

                    @Override
                    public void onError(int code, String error) {

                    }
                });
            }
        });


        buttonLoquis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        buttonEdit = root.findViewById(R.id.buttonEdit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                startActivity(intent);
            }
        });

        buttonMyLoquis = root.findViewById(R.id.buttonMyLoquis);
        buttonMyLoquis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty Bundle is passed, so the destination receives no arguments.
                Bundle bundle = new Bundle();
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.myLoquisFragment, bundle);

            }
        });

        buttonMyCategories = root.findViewById(R.id.buttonMyCategories);
        buttonMyCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), OnboardingContainerActivity.class);
                Bundle bundle = new Bundle();
                // presentMode tells OnboardingContainerActivity what to present. The places button
                // opens the same activity with the value places.
                bundle.putString("presentMode", "categories");
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });

        buttonMyPlaces = root.findViewById(R.id.buttonMyPlaces);
        buttonMyPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), OnboardingContainerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("presentMode", "places");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        buttonMore = root.findViewById(R.id.buttonMore);
        // Hidden as soon as it is bound; the same profile_menu items are offered through the
        // options menu.
        buttonMore.setVisibility(View.GONE);

        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onMenuItemClicked(item);
                        // Returning false leaves the click unconsumed, whatever onMenuItemClicked
                        // returns.
                        return false;
                    }
                });

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.profile_menu, popup.getMenu());
                popup.show();
            }
        });

        // Observed as well, although update() acts only on notifications from UserManager.
        geoManager.addObserver(this);
        // First fill of the views from whatever profile UserManager holds at this moment. A later
        // onProfileAvailable notification fills them again.
        updateUI();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the screen when returning from any screen, including activities started with
        // startActivity, which never reach onActivityResult.
        updateUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that the activity or other fragments added, so only
        // profile_menu items show on this screen.
        menu.clear();
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case starts an activity and then falls through to super, whose result is returned.
        // For a Fragment that result is false by default, so no item is reported as handled here.
        switch (item.getItemId()){


            case R.id.menu_languagesetting:
                Intent lIntent = new Intent(getActivity(), LanguageActivity.class);
                startActivity(lIntent);
                break;

            case R.id.nav_faq:
                // The path segment is the device's short language code followed by faq, so each
                // device language maps to its own FAQ page.
                final String faqUrl = "https://www.audioguide.example/" + settings.getDeviceLanguageShort() + "/faq";
                Intent intentFaq = new Intent(getActivity(), WebActivity.class);
                Bundle faqBundle = new Bundle();
                faqBundle.putString("url", faqUrl);
                intentFaq.putExtras(faqBundle);
                startActivity(intentFaq);
                break;

            case R.id.nav_inviteFriendsEmail:
                // The message/rfc822 type narrows the chooser to apps that handle email. The body
                // is the site address from MellerenManager.
                ShareCompat.IntentBuilder.from(getActivity()).setType("message/rfc822").setSubject("LOQUIS").setText(MellerenManager.mellerenWWWUrl).setChooserTitle(getString(R.string.SendEmail)).startChooser();
                break;

            case R.id.nav_inviteFriendsSMS:
                // The sms: URI has no number, so the messaging app opens with an empty recipient
                // and with the text prefilled through sms_body.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", MellerenManager.mellerenWWWUrl);
                startActivity(sendIntent);
                break;

            case R.id.nav_inviteFriendsSocial:
                Intent inviteIntent = new Intent(Intent.ACTION_SEND);
                inviteIntent.setType("text/plain");
                inviteIntent.putExtra(Intent.EXTRA_SUBJECT, "LOQUIS");
                inviteIntent.putExtra(Intent.EXTRA_TEXT, MellerenManager.mellerenWWWUrl);
                // A null chooser title leaves the system's default heading.
                startActivity(Intent.createChooser(inviteIntent,null));
                break;

            case R.id.nav_terms:
                // Only the short device code it selects the Italian terms page. Every other
                // language gets the English page.
                final String termsUrl = (!settings.getDeviceLanguageShort().equals("it")) ? "https://www.audioguide.example/en/tos" : "https://www.audioguide.example/it/tos";
                Intent intentTerms = new Intent(getActivity(), WebActivity.class);
                Bundle bundleTerms = new Bundle();
                bundleTerms.putString("url", termsUrl);
                intentTerms.putExtras(bundleTerms);
                startActivity(intentTerms);
                break;

            case R.id.nav_privacy:
                // Same two-way choice for the privacy policy, using the same device language test.
                final String privacyUrl = (!settings.getDeviceLanguageShort().equals("it")) ? "https://www.iubenda.com/privacy-policy/48268876" : "https://www.iubenda.com/privacy-policy/69857419";
                Intent intentPrivacy = new Intent(getActivity(), WebActivity.class);
                Bundle bundlePrivacy = new Bundle();
                bundlePrivacy.putString("url", privacyUrl);
                intentPrivacy.putExtras(bundlePrivacy);
                startActivity(intentPrivacy);
                break;


            case R.id.nav_settings:
                final Intent intent = new Intent(getActivity(), SettingMenuActivity.class);
                // REQUESTCODE has no case in onActivityResult. The refresh after settings comes
                // from onResume.
                startActivityForResult(intent, SettingMenuActivity.REQUESTCODE);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles items from the popup inflated from profile_menu. It has no case for the language
     * setting, which only the options menu handles.
     */
    public boolean onMenuItemClicked(MenuItem item) {

        switch (item.getItemId()){

            case R.id.nav_faq:
                // The FAQ page here depends on the full language value: exactly it_IT gives the
                // Italian page, and any other value gives the English one. The options menu
                // instead builds the path from the device's short code.
                final String faqUrl = (settings.getLanguage().equals("it_IT")) ? "https://www.audioguide.example/it/faq" : "https://www.audioguide.example/en/faq";
                Intent intentFaq = new Intent(getActivity(), WebActivity.class);
                Bundle faqBundle = new Bundle();
                faqBundle.putString("url", faqUrl);
                intentFaq.putExtras(faqBundle);
                startActivity(intentFaq);
                break;

            case R.id.nav_inviteFriendsEmail:
                ShareCompat.IntentBuilder.from(getActivity()).setType("message/rfc822").setSubject("LOQUIS").setText(MellerenManager.mellerenWWWUrl).setChooserTitle(getString(R.string.SendEmail)).startChooser();
                break;

            case R.id.nav_inviteFriendsSMS:
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", MellerenManager.mellerenWWWUrl);
                startActivity(sendIntent);
                break;

            case R.id.nav_inviteFriendsSocial:
                Intent inviteIntent = new Intent(Intent.ACTION_SEND);
                inviteIntent.setType("text/plain");
                inviteIntent.putExtra(Intent.EXTRA_SUBJECT, "LOQUIS");
                inviteIntent.putExtra(Intent.EXTRA_TEXT, MellerenManager.mellerenWWWUrl);
                startActivity(Intent.createChooser(inviteIntent,null));
                break;

            case R.id.nav_terms:
                // Reads getLanguageShort, whereas the options menu reads getDeviceLanguageShort
                // for the same choice.
                final String termsUrl = (!settings.getLanguageShort().equals("it")) ? "https://www.audioguide.example/en/tos" : "https://www.audioguide.example/it/tos";
                Intent intentTerms = new Intent(getActivity(), WebActivity.class);
                Bundle bundleTerms = new Bundle();
                bundleTerms.putString("url", termsUrl);
                intentTerms.putExtras(bundleTerms);
                startActivity(intentTerms);
                break;

            case R.id.nav_privacy:
                final String privacyUrl = (!settings.getLanguageShort().equals("it")) ? "https://www.iubenda.com/privacy-policy/48268876" : "https://www.iubenda.com/privacy-policy/69857419";
                Intent intentPrivacy = new Intent(getActivity(), WebActivity.class);
                Bundle bundlePrivacy = new Bundle();
                bundlePrivacy.putString("url", privacyUrl);
                intentPrivacy.putExtras(bundlePrivacy);
                startActivity(intentPrivacy);
                break;

            case R.id.nav_settings:
                final Intent intent = new Intent(getActivity(), SettingMenuActivity.class);
                startActivityForResult(intent, SettingMenuActivity.REQUESTCODE);
                break;
        }

        // Always true, although the popup listener returns false regardless.
        return true;
    }

    void openPoiList(String title, ArrayList<Poi> list){

        Bundle bundle = new Bundle();

        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
        navController.navigate(R.id.myLoquisFragment, bundle);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // hides the up button from actionbar
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Casts the host to AppCompatActivity and assumes it has a support action bar. A different
        // host, or a missing bar, would throw here.
        activity.getSupportActionBar().setDisplayShowCustomEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast fails at once when the host does not implement LoginListener. The rethrown
            // exception's message names the host.
            loginCallback = (LoginListener) context;
        }
        catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " LoginListener");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UserManager's "onProfileAvailable" notification refreshes the screen. Other
        // notifications from UserManager, and anything sent by the MellerenManager this fragment
        // also observes, are ignored here.
        if (o == UserManager.getInstance() && arg.equals("onProfileAvailable")){
            updateUI();
        }
    }

    public void updateUI(){

        // The outer try catches anything the steps below throw, such as a null user JSON. The
        // views are then left partly filled and no crash occurs.
        try {
            UserManager userManager = UserManager.getInstance();
            JSONObject user = userManager.user;
            final String name = userManager.username();
            textUsername.setText(name);
            // Timestamps from the server are parsed in this pattern, then shown as day/month/year
            // after the since text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                // getInt throws when a count is missing. That skips the remaining counts and the
                // date, and the catch below blanks textDate.
                buttonLoquis.setText(String.valueOf(user.getInt("loquis")));
                buttonFollowers.setText(String.valueOf(user.getInt("followers_user")));
                buttonFollowing.setText(String.valueOf(user.getInt("followed_users")));

                // optString gives an empty string for a missing field. parse rejects it, so the
                // date line is cleared.
                Date date = dateFormat.parse(user.optString("date_created"));
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                String dateString = sdf.format(date);
                dateString = getString(R.string.since) + " " + dateString;
                textDate.setText(dateString);
            }
            catch (Exception e){
                textDate.setText("");
            }

            String about =  user.optString("about");

            // Both an empty value and the text null hide the about block.
            if (!about.equals("null") && about.length() > 0){
                textAbout.setText(about);
                textAbout.setVisibility(View.VISIBLE);
            }
            else {
                textAbout.setText("");
                textAbout.setVisibility(View.GONE);
            }

            try {
                // Reset first so that a missing website key, which makes getString throw, leaves
                // the link hidden and without a listener left over from an earlier refresh.
                textWebsite.setVisibility(View.GONE);
                textWebsite.setOnClickListener(null);
                final String website = user.getString("website");
                textWebsite.setText(website);
                textWebsite.setVisibility(website.equals("null") || website.isEmpty() ? View.GONE : View.VISIBLE);
                textWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            String url;
                            if (website.startsWith("www")){
                                url = "http://" + website;
                            }
                            else {
                                url = website;
                            }

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            Uri siteUri = Uri.parse(url);
                            browserIntent.setData(siteUri);
                            // Any failure here, such as no app being able to open the link, is
                            // swallowed by the catch below.
                            startActivity(browserIntent);

                        }
                        catch (Exception e){

                        }
                    }
                });
            }
            catch (Exception e){

            }

            try {
                // When picture_280 is present, the avatar image is shown in place of the initial
                // and loaded asynchronously by DownloadImageTask. A missing key throws, and the
                // catch shows the initial instead.
                String pictureUrl = user.getString("picture_280");
                textShortname.setVisibility(View.GONE);
                imageAvatar.setVisibility(View.VISIBLE);
                DownloadImageTask task = new DownloadImageTask(imageAvatar);
                task.execute(pictureUrl);
                }
                catch (Exception e){
                try {
                    // Clearing the image first keeps an earlier avatar from showing behind the
                    // initial.
                    imageAvatar.setImageResource(0);
                    imageAvatar.setVisibility(View.GONE);
                    textShortname.setVisibility(View.VISIBLE);

                    // The first character of the username, uppercased. An empty name makes
                    // substring throw, and the initial keeps its previous text.
                    String initial = name.substring(0,1).toUpperCase();
                    textShortname.setText(initial);

                    }
                    catch (Exception ex){

                    }
                }

            }
        catch (Exception e){
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the two registrations in onCreateView, so the singletons stop calling updateUI
        // once the views are gone.
        UserManager.getInstance().deleteObserver(this);
        geoManager.deleteObserver(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only EDITPROFILE triggers a refresh here. Other request codes are ignored.
        if (requestCode == EDITPROFILE){
            updateUI();
        }
    }
}
