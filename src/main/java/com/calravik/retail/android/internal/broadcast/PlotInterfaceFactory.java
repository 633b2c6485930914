package com.calravik.retail.android.internal.broadcast;

import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.PlotInterface;

/**
 * Base methods to register for a PlotInterface.
 */
public abstract class PlotInterfaceFactory {


    /**
     * Provides the PlotInterface for the given configuration.
     *
     * @param configuration The configuration to use.
     * @return The requested plot instance.
     */
    public abstract PlotInterface createPlotInterface(
            PlotConfiguration configuration);
}
