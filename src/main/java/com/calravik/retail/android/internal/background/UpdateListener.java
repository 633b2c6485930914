/*
 * Declares an interface with no methods, so implementing it adds no behaviour.
 */
package com.calravik.retail.android.internal.background;

public interface UpdateListener
{
}
