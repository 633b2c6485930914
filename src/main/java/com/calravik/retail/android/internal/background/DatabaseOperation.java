/*
 * A unit of work that DatabaseThreadRunner runs on its worker thread.
 */
package com.calravik.retail.android.internal.background;

@FunctionalInterface
public interface DatabaseOperation {

	void execute();
}
