/*
 * Activity base that adds the send-feedback option to the parent's menu, and returns false for
 * Back without calling the parent's key handler.
 */
package com.heyzap.android.activity;

import android.view.KeyEvent;

public class TabChildActivity extends HeyzapActivity {
	
	@Override
	public int getMenuOptions(){
		return MENU_SEND_FEEDBACK | super.getMenuOptions();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
