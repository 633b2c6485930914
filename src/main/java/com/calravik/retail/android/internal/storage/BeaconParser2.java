package com.calravik.retail.android.internal.storage;

public interface BeaconParser2 {
}
