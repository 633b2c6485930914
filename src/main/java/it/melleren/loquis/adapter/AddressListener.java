/*
 * Callback interface reporting which Android Address the user clicked.
 */
package it.melleren.loquis.adapter;

import android.location.Address;

public interface AddressListener {
    void onAddressClicked(Address address);

}
