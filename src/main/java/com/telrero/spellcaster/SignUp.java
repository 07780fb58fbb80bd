package com.telrero.spellcaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SignUp extends Activity {
	public final static String EXTRA_MESSAGE = "message";
	private static final String PREFS_NAME = "LoginInfo";
	private static final String SERVER_URL = "https://app-server.example/";

	public static String username;//first username entered
	public static String password;//first password entered
	
	private EditText usernameEdit;
	private EditText passwordEdit;

	public String regid;//the key used to send gcm's to the device
	public static final String PROPERTY_REG_ID = "registration_id";
	protected String SENDER_ID = "YOUR_SENDER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);

		usernameEdit = (EditText)findViewById(R.id.button1);
		passwordEdit = (EditText)findViewById(R.id.button2);

		// check that google play services is available and connected to the users device
		GPHelper gph = new GPHelper();
		gph.checkPlayServices(this, SignUp.class.getSimpleName());
		regid = gph.getRegid();
	}

	/**
	 * method called when the user taps on the next button in SignUp.java
	 */
	public void tapToSignUp(View v){
		//check for internet connection
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			//connected tot the internet
			username = usernameEdit.getText().toString();
			password = passwordEdit.getText().toString();
			//if the length is zero, the password and username has not been entered
			if(usernameEdit.length()>0 && passwordEdit.length()>0){
				//createUsername returns boolean if username works (true) or is taken (false)
				if(createUsername(username, password)){
					//successfully created a username and password
					//switch to spellcaster
					Intent intent = new Intent(this, Spellcaster.class);
					startActivity(intent);
				}
				else{
					//username could not be created
					Context context = getApplicationContext();
					CharSequence text = "Username taken. choose another.";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}
			else{
				Context context = getApplicationContext();
				CharSequence text = "Username and password must be longer than zero characters.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
		} 
		else {
			//not connected to the internet
			Context context = getApplicationContext();
			CharSequence text = "Couldn't connect to the internet. Try again when connected to the internet.";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} 
	}

	/**
	 * Checks play services and gets the registration id of the app,
	 * then sends username, password and regid to the server to sign up.
	 * 
	 * @param newUsername
	 * @param newPassword
	 * @return true if the username has been created.
	 */
	@SuppressLint("NewApi")
	private boolean createUsername(String newUsername, String newPassword){
		//check google play services and get the registration id

		GPHelper gph = new GPHelper();
		gph.checkPlayServices(this, SignUp.class.getSimpleName());
		regid = gph.getRegid();

		ServerHelper serverHelper = new ServerHelper(SERVER_URL);
		String result = serverHelper.signUp(username, password, regid);
		if(result.length()>=2){
			if(result.equals(ServerHelper.USERNAME_TAKEN)){
				return false;
			}
			else if(result.substring(0,2).equals(ServerHelper.USERNAME_CREATED)){
				//username created
				//store the username in shared preferences
				storeUsername(username, regid);
				return true;
			}
			else if(!result.substring(0,2).equals(ServerHelper.DEBUG)){
				Log.e("", result);
			}
		}
		return false;
	}

	/**
	 * stores the username in shared preferences.
	 * 
	 * @param username to be stored
	 */
	private void storeUsername(String username, String regid){
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = logininfo.edit();
		editor.putString("username", username);
		editor.commit();
	}
}
