package com.calravik.retail.android;

/**
 * The SDK instance handed to the app by the interface factory.
 */
public interface PlotInterface {
}
