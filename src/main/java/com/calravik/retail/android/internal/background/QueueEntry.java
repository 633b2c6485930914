/*
 * A database operation that can also report a name.
 */
package com.calravik.retail.android.internal.background;

public interface QueueEntry extends DatabaseOperation {

	String name();
}
