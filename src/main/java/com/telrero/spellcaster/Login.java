/*
 * Shows the login screen and starts GCM registration through GPHelper when the activity is
 * created. On tap, it sends the typed username and password, together with the registration id, to
 * the server through ServerHelper. A reply equal to ServerHelper.PASSWORD_VALIDATED stores the
 * username in the "LoginInfo" preferences and opens Spellcaster; any other outcome shows a toast.
 */
package com.telrero.spellcaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Activity which displays a login screen to the user.
 */
public class Login extends Activity{
	
	/**
	 * GCM sender ID (project number).
	 */
	protected String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Copied from GPHelper in onCreate. When GPHelper registers in the background, this copy may
	 * still be empty, because the call returns before registration finishes.
	 */
	public String regid = null;
	private EditText et1;
	private EditText et2;
	/**
	 * Static, so the last entered credentials remain readable from other classes after this
	 * activity.
	 */
	public static String username;
	public static String password;
	private static final String SERVER_URL = "https://app-server.example/";
	private static final String PREFS_NAME = "LoginInfo";
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		et1 = (EditText) findViewById(R.id.button1);
        et2 = (EditText) findViewById(R.id.button2);
        
        // start up GPHelper
        GPHelper gph = new GPHelper();
        // The class name also names the preferences file in which GPHelper keeps the registration.
        gph.checkPlayServices(this, Login.class.getSimpleName());
        
        regid = gph.getRegid();
	}

	public void tapToLogin(View v){
		
		ConnectivityManager connMgr = (ConnectivityManager) 
	        getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	// The network is checked first, so no login request is made while offline.
	if (networkInfo != null && networkInfo.isConnected()) {
		username = et1.getText().toString();
		password = et2.getText().toString();
		// Both fields must be non-empty; an empty field gets the same toast as a wrong password.
		if(et1.length() > 0 && et2.length() > 0){
			boolean b = login(username, password);
			if(b){
				//launch spellcaster
				Intent intent = new Intent(this, Spellcaster.class);
				startActivity(intent);
			}else{
		    	Context context = getApplicationContext();
		    	CharSequence text = "Username and password are incorrect.";
		    	int duration = Toast.LENGTH_SHORT;
		
		    	Toast toast = Toast.makeText(context, text, duration);
		    	toast.show();
			}
		}else{
	        	Context context = getApplicationContext();
	        	CharSequence text = "Username and password are incorrect.";
	        	int duration = Toast.LENGTH_SHORT;

	        	Toast toast = Toast.makeText(context, text, duration);
	        	toast.show();
		}
	} else {
		Context context = getApplicationContext();
    	CharSequence text = "Couldn't connect to the internet. Try again when connected to the internet.";
    	int duration = Toast.LENGTH_SHORT;

    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
	}
	}
	
	
	private boolean login(String username, String password) {
		ServerHelper sh = new ServerHelper(SERVER_URL);
		// A null reply is treated as a failed login, the same as any reply other than
		// PASSWORD_VALIDATED.
		String s = sh.login(username, password, regid);
		
		boolean b = false;
	        	
        if(s != null){
        	if(s.equals(ServerHelper.PASSWORD_VALIDATED)){
        		b = true;
		        	
        		storeUsername(username, regid);
        	}else{
        		if(s.substring(0, 2).equals(ServerHelper.DEBUG)){
        			// "d:" replies are not handled.
        		}
        	}
        }
        
        return b;
        	
	}
	
	/**
	 * Only the username is written here; GPHelper stores the registration id under "regid" in the
	 * same preferences.
	 */
	private void storeUsername(String username, String regid){
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = logininfo.edit();
        
        editor.putString("username", username);
        editor.commit();
	}
}
