/*
 * Callbacks reporting how an in-app purchase ended: success, cancel, already owned or error.
 */
package it.melleren.loquis.adapter;

public interface IapListener {
    void onPurchaseOk();
    void onPurchaseCanceled();
    void onItemAlreadyOwned();
    void onPurchaseError();
}
