/*
 * Callback receiving the place whose arrow was tapped in PlaceAdapter.
 */
package it.melleren.loquis.adapter;

import it.melleren.loquis.model.LoquisPlace;

public interface PlaceListener {
    void onClickPlace(LoquisPlace place);
}
