/*
 * Holds a mutable public status string that is set to OK on construction.
 */
package com.calravik.retail.android.internal.background;

public class UpdateStatus {
    public String status;
    public UpdateStatus(){
        status = "OK";
    }
}
