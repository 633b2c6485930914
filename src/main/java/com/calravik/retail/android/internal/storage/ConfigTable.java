package com.calravik.retail.android.internal.storage;

public class ConfigTable implements BeaconParser2 {
}
