/*
 * Callbacks the Poi list adapters use to open, delete or play an item.
 */
package it.melleren.loquis.adapter;

import it.melleren.loquis.model.Poi;

import java.util.ArrayList;

public interface PoiListener {
    void onShowLoquisRequired(Poi item, ArrayList<Poi> poiList, int position);
    void onDeleteLoquisRequired(Poi item);
    void onPlayLoquisRequired(Poi item, ArrayList<Poi> poiList, int position);
}
