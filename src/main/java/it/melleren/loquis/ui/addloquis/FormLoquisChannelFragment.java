/*
 * Lets the user choose a channel for the item being composed, either from a popup menu opened when
 * the keyboard-less channel field gains focus or by tapping a horizontal list of the user's own
 * channels. Each path writes the choice into channelId and shows its localized name in the field.
 * On view creation it asks the ListDataManager singleton for the user's channels, builds the list
 * adapter at once, and listens for "onMyChannelsDataAvailable" to rebuild it and, outside edit
 * mode, default to the first channel. Publish and draft taps are forwarded as named notifications
 * to MellerenManager, and the observer is removed in onDestroyView.
 */
package it.melleren.loquis.ui.addloquis;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.adapter.ChannelAdapter;
import it.melleren.loquis.adapter.ChannelListener;
import it.melleren.loquis.model.Channel;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LLog;
import it.melleren.loquis.model.ListDataManager;
import it.melleren.loquis.model.SocialPoi;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;


public class FormLoquisChannelFragment extends Fragment
        implements Observer, ChannelListener
{
    /**
     * Elapsed-realtime of the last accepted publish or draft tap, shared by both buttons so either
     * one blocks the other for 3 s.
     */
    private long lastClickTime = 0;
    private AppCompatButton publishForm;
    private AppCompatButton draftForm;


    private ChannelAdapter myChannelsAdapter;
    private RecyclerView recyclerView;

    ArrayList<Channel> channelList;
    ArrayList<Channel> ugcChannelList;
    ListDataManager listDataManager = ListDataManager.getInstance();

    SocialPoi socialPoi;
    EditText channelEditText;
    /**
     * Id of the selected channel, set by the popup menu, a list tap, edit-mode setup or the
     * first-channel default.
     */
    public int channelId;
    /**
     * Selected channel object, set only by a list tap or the first-channel default; the popup menu
     * and edit mode leave it unchanged.
     */
    public Channel channel = null;

    public FormLoquisChannelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_form_loquis_channel, container, false);

        channelEditText = v.findViewById(R.id.channelEditText);
        // Without the soft keyboard, focusing the field acts only as a trigger for the channel
        // popup.
        channelEditText.setShowSoftInputOnFocus(false);
        channelEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // Clearing focus lets the next tap on the field gain focus again and
                            // reopen the popup.
                            channelEditText.clearFocus();
                            // Menu ids are positions: ids below the own-channel count index
                            // channelList, and the next ugcChannelList.size() ids index
                            // ugcChannelList. Example: with 3 own and 2 public channels, id 4 maps
                            // to ugcChannelList index 4 - 3 = 1.
                            if (itemId < channelList.size()) {
                                // Cerco il canale corrispondente all'elemento del menu selezionato
                                Channel channel = channelList.get(itemId);
                                channelId = channel.channelId;
                                channelEditText.setText(channel.localized_name);
                            }

                            // Canali pubblici
                            if ((itemId >= channelList.size()) &&
                                    (itemId < (channelList.size()+ugcChannelList.size()))) {
                                // Cerco il canale corrispondente all'elemento del menu selezionato
                                int i = itemId - channelList.size();
                                Channel channel = ugcChannelList.get(i);
                                channelId = channel.channelId;
                                channelEditText.setText(channel.localized_name);
                            }
                            return false;
                        }
                    });

                    // These fields are assigned here, before show(), so they are set by the time
                    // the click listener above reads them.
                    channelList = ListDataManager.getInstance().myChannels;
                    ugcChannelList = ListDataManager.getInstance().publicChannels;
                    CharSequence[] cs = new CharSequence [channelList.size()];
                    int i=0;
                    for(Channel channel : channelList) {
                        // The loop position is used as both item id and order, which keeps the
                        // id-to-index mapping in the click listener valid.
                        popup.getMenu().add(Menu.NONE, i, i, channel.localized_name);
                        i++;
                    }

                    popup.show();

                }
            }
        }
        );

        // Listener del publish button
        publishForm = v.findViewById(R.id.publishForm);
        publishForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                long actualTime = SystemClock.elapsedRealtime();
                // Debounce: a tap counts only if more than 3000 ms passed since the last accepted
                // publish or draft tap. Example: publish accepted at 10000, draft at 12500 gives
                // 2500, so the draft tap is ignored.
                if(actualTime-lastClickTime>3000) {
                    lastClickTime = actualTime;
                    MellerenManager.getInstance().proxyNotify("publishLoquis");
                    LLog.log("proxyNotify publishLoquis");
                }
            }
        });

        // Listener del draft button
        draftForm = v.findViewById(R.id.draftForm);
        draftForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long actualTime = SystemClock.elapsedRealtime();
                if(actualTime-lastClickTime>3000) {
                    lastClickTime = actualTime;
                    MellerenManager.getInstance().proxyNotify("saveAsDraft");
                }
            }
        });

        // Gestione dei canali correnti dell'utente
        recyclerView = v.findViewById(R.id.recycle_view_mychannels);
        // The adapter is built right away from whatever myChannels holds now, then rebuilt in
        // update when the data-available message arrives.
        listDataManager.getMyChannels(getActivity());
        listDataManager.addObserver(this);
        setAdapter();

        // Sblocca lo scroll del recyclerview
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // On a move, the parent is told not to steal the gesture so the horizontal
                        // list can scroll inside a scrolling container; returning false leaves
                        // event handling to the RecyclerView.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Se sono in edit (solo formLoquis)
        socialPoi = SocialPoi.instance;
        // In edit mode, the name and id come from the item being edited, and the first-channel
        // default below is skipped.
        if(socialPoi.editMode()==true) {
            channelEditText.setText(socialPoi.getChannelName());
            channelId = socialPoi.channelId;
        }
        // Se non sono in edit, setto il default al primo canale in lista
        else {
            if(ListDataManager.getInstance().myChannels.size()>0) {
                Channel channel = ListDataManager.getInstance().myChannels.get(0);
                channelEditText.setText(channel.localized_name);
                channelId = channel.channelId;
                this.channel = channel;
            }
        }


        return v;
    }

    @Override
    public void onDestroyView() {
        // The manager is a singleton that outlives this view, so the observer must be removed
        // before the views that update touches go away.
        listDataManager.deleteObserver(this);
        super.onDestroyView();
    }

    //////////////////////////////////////////////
    // Observable
    //////////////////////////////////////////////
    @Override
    public void update(Observable o, Object arg) {
        if(o==listDataManager) {
            // Notifications from listDataManager are expected to carry a String message.
            String msg = (String)arg;
            if(msg.equalsIgnoreCase("onMyChannelsDataAvailable"))
            {
                setAdapter();
                // Se non sono in edit e la lista dei miei canali è pieno,
                // setto il default al primo canale in lista
                if(socialPoi.editMode()==false) {
                    if(ListDataManager.getInstance().myChannels.size()>0) {
                        Channel channel = ListDataManager.getInstance().myChannels.get(0);
                        channelEditText.setText(channel.localized_name);
                        channelId = channel.channelId;
                        this.channel = channel;
                    }
                }
            }
        }
    }

    // Setup dell'adapter (solo myChannels)
    public void setAdapter(){
        // A new adapter is created on each call, so it always reflects the current myChannels
        // list; follow controls are turned off.
        myChannelsAdapter = new ChannelAdapter(getActivity(), listDataManager.myChannels);
        myChannelsAdapter.enableFollow = false;
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(myChannelsAdapter);
        // Routes list taps to onChannelClicked below.
        myChannelsAdapter.channelListener = this;
    }

    //////////////////////////////////////////////
    // Listener: ChannelListener
    //////////////////////////////////////////////
    @Override
    public void onChannelClicked(Channel channel, String action) {
        // Updates the object, the id and the shown name together so all three stay consistent.
        this.channel = channel;
        channelId = channel.channelId;
        channelEditText.setText(channel.localized_name);
    }

    @Override
    public void onLoadLoquisRequired(Channel channel, String action, int channelId) {
        // Nop in questa view
    }

}
