/*
 * Callbacks for a map tap and for a yes-or-no connectivity check.
 */
package it.melleren.loquis.adapter;

public interface HomeListener  {
    void onMapTapped();
    boolean onCheckConnectivity();
}
