/*
 * Callback interface used to request that a User be shown.
 */
package it.melleren.loquis.adapter;

import it.melleren.loquis.model.User;

public interface UserListener {
    void onShowUserRequired(User item);
}
