/*
 * Shows the manager's current user list in a searchable RecyclerView and opens a profile when a
 * row is tapped. onViewCreated points both users and fullUsers at the manager's array. Each query
 * change or submit, and each onResume, reruns updateUserList, which rebuilds users from fullUsers.
 * A fresh UsersAdapter is then built over the result and set on the RecyclerView. Each bound row
 * stores its position as a view tag, so openView can map a click back to the adapter's array, set
 * currentUserId and navigate.
 */
package it.melleren.loquis.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.melleren.loquis.R;
import it.melleren.loquis.model.MellerenManager;
import it.melleren.loquis.model.LoquisSettings;
import it.melleren.loquis.model.User;
import it.melleren.loquis.volley.DownloadImageTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserListFragment extends Fragment {
    // Components
    private SearchView searchView;

    private RecyclerView recyclerView;
    private UsersAdapter mAdapter;

    private final LoquisSettings settings = LoquisSettings.getInstance();
    private final MellerenManager geoManager = MellerenManager.getInstance();

    /**
     * users is the list being shown and fullUsers is the unfiltered source; filtering builds a new
     * JSONArray and never mutates fullUsers.
     */
    JSONArray users;
    JSONArray fullUsers;
    /**
     * Starts empty, so the first updateUserList call shows the full list.
     */
    private String queryString="";

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {


        View root = inflater.inflate(R.layout.fragment_users, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Both fields keep the array the manager references right now; if the manager later
        // assigns a different array, this fragment keeps the old one until its view is recreated.
        this.users = geoManager.currentUserList;
        this.fullUsers = geoManager.currentUserList;

        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setMotionEventSplittingEnabled(false);

        searchView = root.findViewById(R.id.search);

        // Built over the unfiltered list and attached at the end of this method, after the layout
        // manager is set.
        mAdapter = new UsersAdapter(users);

        // Both callbacks replace the adapter instead of updating it, and return false so
        // SearchView still runs its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                queryString = query;
                updateUserList();
                mAdapter = new UsersAdapter(users);
                mAdapter.notifyDataSetChanged();
                recyclerView.setAdapter(mAdapter);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                queryString = newText;
                updateUserList();
                mAdapter = new UsersAdapter(users);
                mAdapter.notifyDataSetChanged();
                recyclerView.setAdapter(mAdapter);
                return false;
            }
        });


        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * users is reset to fullUsers first, so each query filters the whole list rather than the
     * previous result. For example, query "An" over names "Anna", "Dante" and "Bob" is lowercased
     * to "an", which matches "anna" and "dante", giving two rows in their original order.
     * optString returns "" for a missing name, so such a user never matches a non-empty query.
     */
    void updateUserList() {
        users = fullUsers;
        if (!queryString.equals("")) {
            //recompose filtered user list
            JSONArray filteredUserList = new JSONArray();
            for (int i = 0; i < this.fullUsers.length(); i++) {
                JSONObject user = this.fullUsers.optJSONObject(i);
                if (user.optString("name").toLowerCase().contains(queryString.toLowerCase())) {
                    filteredUserList.put(user);
                }
            }
            users = filteredUserList;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only recomputes users; the adapter is swapped in onResume, which follows onStart.
        updateUserList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding here reapplies the current query whenever the fragment returns to the
        // foreground.
        updateUserList();
        mAdapter = new UsersAdapter(users);
        mAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Holds one fixed array reference, so showing a different list means constructing a new
     * adapter.
     */
    public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.MyViewHolder> {

        private final JSONArray userList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView author;
            ImageView icon;
            ImageButton arrow;
            TextView shortname;

            public MyViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                author = view.findViewById(R.id.author);
                icon = view.findViewById(R.id.icon);
                arrow = view.findViewById(R.id.buttonArrow);
                shortname = view.findViewById(R.id.shortname);
            }
        }

        public UsersAdapter(JSONArray userList) {
            this.userList = userList;
        }

        @Override
        public UsersAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_list_row, parent, false);

            return new UsersAdapter.MyViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(UsersAdapter.MyViewHolder holder, final int position) {

            // Tags are set on every bind because holders are recycled for other positions;
            // openView unboxes them with an int cast.
            holder.arrow.setTag(Integer.valueOf(position));
            holder.name.setTag(Integer.valueOf(position));
            holder.author.setTag(Integer.valueOf(position));

            JSONObject obj = userList.optJSONObject(position);
            User user = new User(obj);

            holder.name.setText(user.name);
            // Hidden by default on each bind, so a recycled holder that showed an initial is
            // reset.
            holder.shortname.setVisibility(View.GONE);

            try {
                // The initial is shown only when constructing or starting this task throws here.
                DownloadImageTask setimage = new DownloadImageTask(holder.icon);
                setimage.execute(user.picture);
            } catch (Exception e) {
                // fall back to the name's initial when the picture can't be loaded
                holder.shortname.setVisibility(View.VISIBLE);
                try {
                    // An empty name makes substring throw, and the inner catch then leaves the
                    // text unchanged.
                    String initial = user.name.substring(0, 1).toUpperCase();
                    holder.shortname.setText(initial);
                } catch (Exception ignored) {}
            }

            // All three views share openView, which reads the tag of whichever view was clicked.
            holder.arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openView(v);
                }
            });

            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openView(v);
                }
            });

            holder.author.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openView(v);
                }
            });
        }

        void openView(View v) {
            int pos = (int) v.getTag();
            JSONObject obj = userList.optJSONObject(pos);
            User user = new User(obj);
            // Only ids greater than 1 navigate; a user with id 0 or 1 does nothing when tapped.
            // The id is stored on the shared manager because navigate passes no arguments.
            if (user.userId>1) {
                geoManager.currentUserId = user.userId;
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.profile_user_navigation);
            }
        }

        @Override
        public int getItemCount() {
            // Follows the adapter's own array, so a query with no matches gives zero rows.
            return userList.length();
        }
    }

}
