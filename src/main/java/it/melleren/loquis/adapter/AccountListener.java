/*
 * Callback interface with one method, fired when an invite is tapped.
 */
package it.melleren.loquis.adapter;

public interface AccountListener {
    void onInviteTapped();
}
