/*
 * Holds one custom action name string used by the app.
 */
package com.melvonex.cloudclipboard;

public class Constants {

	public static final String ACTION_NEW_CLIP = "com.melvonex.cloudclipboard.ACTION_NEW_CLIP";
}
