/*
 * Shows the signed-in user's drafts and published items in two horizontal lists, and lets the user
 * start a new recording or edit, play or delete an existing item. onCreateView sends a user who is
 * not logged in to PreLoginActivity. Otherwise it asks ListDataManager to fetch both lists,
 * observes ListDataManager and MellerenManager, and builds adapters over whatever the lists hold
 * at that moment. update rebuilds the matching adapter when ListDataManager announces fresh data,
 * and refetches both lists when MellerenManager sends "reloadMyLoquis". Before opening
 * NewLoquisActivity, the fragment sets shared fields on SocialPoi and MellerenManager that
 * distinguish creating from editing; onDestroyView removes both observers.
 */
package it.melleren.loquis.ui.addloquis;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.PreLoginActivity;
import it.melleren.loquis.R;
import it.melleren.loquis.adapter.PoiAdapter;
import it.melleren.loquis.adapter.PoiListener;
import it.melleren.loquis.api.LoquisApi;
import it.melleren.loquis.components.Alert;
import it.melleren.loquis.components.AudioPlayerView;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.Poi;
import it.melleren.loquis.model.ServiceCompletionHandler;
import it.melleren.loquis.model.SocialPoi;
import it.melleren.loquis.model.UserManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Screen for the user's own content: a horizontal list of drafts, a horizontal list of published
 * loquis, and two buttons that start a new recording. It observes ListDataManager for list data
 * and MellerenManager for reload requests.
 */
public class AddLoquisFragment extends Fragment implements PoiListener, Observer {
    /**
     * Assigned only after the login check passes, so it stays null when the fragment redirects to
     * login; onDestroyView relies on that null check.
     */
    private MellerenManager geoManager;

    /**
     * Latest my Loquis, private, in progress
     */
    private PoiAdapter myLoquisAdapter;
    private RecyclerView recyclerView;
    /**
     * Shared singleton whose myDraft and myLoquis lists are handed directly to the adapters; fetch
     * results reach this fragment only through observer notifications.
     */
    ListDataManager listDataManager = ListDataManager.getInstance();
    /**
     * Adapter for the published list in recyclerView2, replaced by a new instance on every
     * "onMyLoquisDataAvailable" notification.
     */
    private PoiAdapter myLoquisAdapter2;
    private ImageButton buttonMicrophone;
    private AppCompatButton buttonRecord;
    private RecyclerView recyclerView2;
    TextView textBecomeAuthor,textCreateFirstLoquis;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_addloquis, container, false);
        recyclerView = root.findViewById(R.id.recycle_view_myloquis);
        recyclerView2 = root.findViewById(R.id.recycle_view_myloquis2);
        buttonMicrophone = root.findViewById(R.id.buttonMicrophone);
        buttonRecord =  root.findViewById(R.id.buttonRecord);
        textBecomeAuthor =  root.findViewById(R.id.textBecomeAuthor);
        textCreateFirstLoquis =  root.findViewById(R.id.textCreateFirstLoquis);
        setHasOptionsMenu(true);
        // Without a logged-in user, this opens the pre-login screen, finishes the host activity
        // and returns early, so no listeners, observers or adapters are set up.
        if (!UserManager.getInstance().logged()) {
            Intent login = new Intent(getActivity().getApplicationContext(), PreLoginActivity.class);
            startActivity(login);
            getActivity().finish();
            return root;
        }
        buttonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecord();
            }
        });
        buttonMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecord();
            }
        });
        geoManager = MellerenManager.getInstance();

        // Both fetches pass a null handler; their results arrive later as "onMyDraftDataAvailable"
        // and "onMyLoquisDataAvailable" notifications handled in update.
        listDataManager.getMyDraft(getActivity(), null);
        listDataManager.getMyLoquis(getActivity(), null);
        listDataManager.addObserver(this);
        geoManager.addObserver(this);

        // The adapters are built now over the current list contents, then rebuilt when the fetches
        // complete.
        setAdapter();
        setAdapterMyLoquis();
        try {
            // A positive "loquis" count on the user switches the texts and button to the
            // existing-author wording; any exception here leaves the default first-time wording.
            if (UserManager.getInstance().user.optInt("loquis") > 0) {
                textBecomeAuthor.setText(R.string.AlreadyAuthor);
                textCreateFirstLoquis.setText(R.string.CreateAnotherLoquis);
                buttonRecord.setText(R.string.Create);
            }
        } catch(Exception ignored) {
        }
        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the search and notification items of the host's menu while this screen shows; this
        // callback runs because onCreateView called setHasOptionsMenu(true).
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.notifications).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Start recording
     */
    void openRecord() {
        // Clears every shared reference read by the next screen, so NewLoquisActivity starts with
        // no current, edited or listed item, which is what marks a new recording.
        SocialPoi.instance=null;
        geoManager.currentPoi = null;
        geoManager.editPoi=null;
        geoManager.currentPoiList = null;
        Intent i = new Intent(getActivity(), NewLoquisActivity.class);
        startActivity(i);
    }

    /**
     * Display my drafts
     */
    public void setAdapter() {
        // Draft list, with editMode turned on; called again on each draft notification, so each
        // call swaps in a fresh adapter over listDataManager.myDraft.
        myLoquisAdapter = new PoiAdapter(getActivity(), listDataManager.myDraft, this, recyclerView,RecyclerView.HORIZONTAL);
        myLoquisAdapter.editMode=true;
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(myLoquisAdapter);
    }

    /**
     * Display my loquis (published)
     */
    public void setAdapterMyLoquis() {
        // Same setup as setAdapter, but over listDataManager.myLoquis and recyclerView2.
        myLoquisAdapter2 = new PoiAdapter(getActivity(), listDataManager.myLoquis, this, recyclerView2,RecyclerView.HORIZONTAL);
        myLoquisAdapter2.editMode=true;
        recyclerView2.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView2.setLayoutManager(layoutManager);
        recyclerView2.setAdapter(myLoquisAdapter2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // hide custom view and back arrow on toolbar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onDestroyView() {
        listDataManager.deleteObserver(this);
        // geoManager is null when onCreateView returned early for the login redirect, so only the
        // list manager is always removed.
        if (geoManager != null) {
            geoManager.deleteObserver(this);
        }
        super.onDestroyView();
    }

    /**
     * Play current  loquis
     *
     * @param loquis play current loquis
     */
    @Override
    public void onPlayLoquisRequired(Poi loquis, ArrayList<Poi> mLoquisList, int index) {
        // Only the tapped item goes to the shared static player; the list and index arguments are
        // ignored.
        AudioPlayerView.player.setModel(loquis);
    }

    @Override
    public void onShowLoquisRequired(Poi loquis, ArrayList<Poi> mLoquisList, int index) {
        // Edit path: currentPoi and editPoi both point at the tapped item while SocialPoi.instance
        // and the list are cleared, which is the opposite of openRecord for the edit fields.
        SocialPoi.instance = null;
        geoManager.currentPoi = loquis;
        geoManager.editPoi = loquis;
        geoManager.currentPoiList = null;
        Intent i = new Intent(getActivity(), NewLoquisActivity.class);
        startActivity(i);
    }

    /**
     * Delete  loquis
     */
    @Override
    public void onDeleteLoquisRequired(Poi loquis) {
        // Asks for confirmation first; only the OK button sends the delete request, identified by
        // the item's poiId as a string.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.AskDeleteDraft)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LoquisApi.getInstance().delete(getActivity(), String.valueOf(loquis.poiId), new ServiceCompletionHandler() {
                            @Override
                            public void onSuccess(String JsonResponse) {
                                // Both lists are refetched because the deleted item may have been
                                // a draft or a published one; the observer notifications then
                                // rebuild the adapters.
                                ListDataManager.getInstance().getMyDraft(getActivity(), null);
                                ListDataManager.getInstance().getMyLoquis(getActivity(), null);
                            }

                            @Override
                            public void onError(int statusCode, String message) {
                                // The server message is appended in parentheses below the generic
                                // error text.
                                Alert.show(getActivity(), getString(R.string.somethingWrong) + "\n (" + message + ")");
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Both observed managers are expected to pass a String action name as the notification
        // argument.
        String action = (String) arg;
        if (o == listDataManager) {
            if (action.equalsIgnoreCase("onMyDraftDataAvailable")) {
                setAdapter();
            }
            if (action.equalsIgnoreCase("onMyLoquisDataAvailable")) {
                // A non-empty published list switches to the existing-author wording; an empty one
                // leaves the texts as they are, so they never switch back.
                if (ListDataManager.getInstance().myLoquis.size()>0) {
                    textBecomeAuthor.setText(R.string.AlreadyAuthor);
                    textCreateFirstLoquis.setText(R.string.CreateAnotherLoquis);
                    buttonRecord.setText(R.string.Create);
                }
                setAdapterMyLoquis();
            }
        }
        // A reload request from MellerenManager refetches both lists; any exception from the fetch
        // is swallowed.
        if (o == geoManager && action.equalsIgnoreCase("reloadMyLoquis")) {
        try
        	{
        	listDataManager.getMyDraft(getActivity(), null); 
	        listDataManager.getMyLoquis(getActivity(), null);
        	}
        catch (Exception e) {	
        }
        }
    }
}
