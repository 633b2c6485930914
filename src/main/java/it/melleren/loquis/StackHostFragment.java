/*
 * A fragment that only inflates the stack_host_fragment layout as its view; attachToRoot is false
 * because the fragment manager adds the returned view to the container.
 */
package it.melleren.loquis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;

public class StackHostFragment extends Fragment {
    private NavController navController;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stack_host_fragment, container, false);
        return view;
    }

}
