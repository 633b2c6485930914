/*
 * An empty final class with no members, so its instances carry no data.
 */
package com.calravik.retail.android.internal.platform;

public final class Token {

}
