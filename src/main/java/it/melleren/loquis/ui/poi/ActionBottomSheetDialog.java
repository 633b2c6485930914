package it.melleren.loquis.ui.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import it.melleren.loquis.R;

/**
 * PoiFragment's "more" sheet: report or share the loquis. A tap hands the row's view id to
 * mListener and closes the sheet.
 */
public class ActionBottomSheetDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Set by the caller right after newInstance; a null listener makes taps only close the sheet.
     */
    public ItemClickListener mListener;

    public static ActionBottomSheetDialog newInstance() {
        return new ActionBottomSheetDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_actions, container, false);
        view.findViewById(R.id.itemReport).setOnClickListener(this);
        view.findViewById(R.id.itemShare).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onItemClick(view.getId());
        }
        dismiss();
    }

    /**
     * Receives R.id.itemReport or R.id.itemShare.
     */
    public interface ItemClickListener {
        void onItemClick(int itemId);
    }
}
