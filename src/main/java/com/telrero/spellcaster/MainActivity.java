package com.telrero.spellcaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher: opens Spellcaster for a logged in user, else offers Log in and Sign up.
 */
public class MainActivity extends Activity {
	private static final String PREFS_NAME = "LoginInfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// logout stores "null" as the username
		if(!getSharedPreferences(PREFS_NAME, 0).getString("username", "null").equals("null")){
			startActivity(new Intent(this, Spellcaster.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
	}

	public void login(View v){
		startActivity(new Intent(this, Login.class));
	}

	public void signUp(View v){
		startActivity(new Intent(this, SignUp.class));
	}
}
