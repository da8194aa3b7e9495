/*
 * Stores settings in the app's private SharedPreferences file, named after the package, through
 * static string and boolean getters and setters plus reset. The key constants name the entries
 * that callers read and write, such as APP_TOKEN, which CloudClipboardWS loads before its
 * requests. Writes use commit, so they finish synchronously before a setter returns.
 */
package com.melvonex.cloudclipboard.managers;

import android.content.Context;
import android.content.SharedPreferences;

public class CloudClipboardConfig {
	
	public static final String IS_PASTED_FROM_GCM = "IS_PASTED_FROM_GCM";		
	public static final String SHOW_HELP = "SHOW_HELP";
	public static final String SHOW_SM = "SHOW_SM";
	
	public static String USERNAME = "USERNAME";
	public static String PASS = "PASS";
	public static String APP_TOKEN = "APP_TOKEN";
	public static String PUSH_TOKEN = "PUSH_TOKEN";
	
	public static String PREV_TEXT = "PREV_TEXT";
	public static String ENABLE_ON_BOOT = "ENABLE_ON_BOOT";
	public static String ENABLE_AUTO_COPY = "ENABLE_AUTO_COPY";
	
	public static void setStringPreference(Context cont, String key, String val)
	{
		SharedPreferences prefs = cont.getSharedPreferences(
				cont.getPackageName(),
				cont.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, val);
		editor.commit();
	}
	
	public static String getStringPreference(Context cont, String key, String defVal)
	{
		SharedPreferences prefs = cont.getSharedPreferences(
				cont.getPackageName(), 
				cont.MODE_PRIVATE);
		return prefs.getString(key, defVal);
	}
	
	/**
	 * val is unboxed for putBoolean, so passing null throws NullPointerException.
	 */
	public static void setBooleanPreference(Context cont, String key, Boolean val)
	{
		SharedPreferences prefs = cont.getSharedPreferences(
				cont.getPackageName(),
				cont.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}
	
	/**
	 * defVal is unboxed before the lookup, so a null default throws NullPointerException even when
	 * the key exists. A key stored as a string throws ClassCastException.
	 */
	public static Boolean getBooleanPreference(Context cont, String key, Boolean defVal)
	{
		SharedPreferences prefs = cont.getSharedPreferences(
				cont.getPackageName(), 
				cont.MODE_PRIVATE);
		return prefs.getBoolean(key, defVal);
	}
	
	/**
	 * Removes every key at once, APP_TOKEN included, so later reads return their defaults.
	 */
	public static void reset(Context cont)
	{
		SharedPreferences prefs = cont.getSharedPreferences(
				cont.getPackageName(), 
				cont.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
