/*
 * Gives access to shared preferences: the default store is looked up once and kept in a static
 * field, while named stores are fetched on each call. AsyncEditor opens an editor when built, and
 * commit() runs the edit hook and then hands the editor to asyncCommit, which writes on a new
 * thread.
 */
package com.heyzap.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.heyzap.android.HeyzapApplication;

public class PrefsUtils {
	
	private static SharedPreferences defaultSharedPreferences;
	
	public static class AsyncEditor {
		private Editor editor;
		
		public AsyncEditor() {
			editor = getPrefs().edit();
		}
		
		public AsyncEditor(String name) {
			editor = getPrefs(name).edit();
		}
		
		/**
		 * Empty hook that commit() calls just before the background write; a subclass overrides it
		 * to put values into the editor.
		 */
		public void edit(Editor editor) {
			
		}
		
		public void commit() {
			edit(editor);
			asyncCommit(editor);
		}
	}
	
	public static void asyncCommit(final Editor editor) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				editor.commit();				
			}
		}).start();
	}

	
	public static SharedPreferences getPrefs() {
		if(defaultSharedPreferences == null) 
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(HeyzapApplication.getContext());
		
		return defaultSharedPreferences;		
	}
	
	public static SharedPreferences getPrefs(String name) {
		return HeyzapApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

}
