/*
 * Callback pair receiving either a JSON response text or an error code.
 */
package it.melleren.loquis.model;

public abstract interface ServiceCompletionHandler {


    public abstract void onSuccess(String json);

    public abstract void onError(int error, String json);



}
