/*
 * Shows a themed dialog where the user types a name and sends that person a friend request through
 * ServerHelper. onCreate picks one of four matching banner and button backgrounds at random. The
 * ok handler calls request, which reads the stored registration id and sends the request. On a
 * reply starting with "id", request shows a toast and appends a pending entry to the RequestInfo
 * preferences. After an IOException, a JSONException or a completed request, ok moves on to the
 * Messages screen.
 */
package com.telrero.spellcaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class FriendListDialog extends Activity {

	private Button cancel,ok;
	private TextView tv;
	private EditText et;
	private final static String SERVER_URL = "http://game-backend.example/";
	private String regid;
	private int randomIndex,nor;
	private LinearLayout rl,ll;
	private boolean blocked;
	/**
	 * Banner and button backgrounds are paired by index, so one random index gives a layout and
	 * buttons that match.
	 */
	private Drawable[] background = new Drawable[4];
	private Drawable[] backgrounds = new Drawable[4];
	private String PREFS_NAME = "LoginInfo";
	private static final String PREFS_NAME2 = "RequestInfo";
	

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list_dialog);
		//pass in the title
		String title = getIntent().getStringExtra("title");
		//initialize array of backgrounds
		background[0] = getResources().getDrawable(R.drawable.banner);
		background[1] = getResources().getDrawable(R.drawable.banner2);
		background[2] = getResources().getDrawable(R.drawable.banner3);
		background[3] = getResources().getDrawable(R.drawable.banner4);
		backgrounds[0] = getResources().getDrawable(R.drawable.button6);
		backgrounds[1] = getResources().getDrawable(R.drawable.button7);
		backgrounds[2] = getResources().getDrawable(R.drawable.button8);
		backgrounds[3] = getResources().getDrawable(R.drawable.button9);
		
		//assign linear layouts
		rl = (LinearLayout)findViewById(R.id.rl);
		ll = (LinearLayout)findViewById(R.id.ll);
		
		tv = (TextView)findViewById(R.id.title);
		et = (EditText) findViewById(R.id.et);
		cancel = (Button)findViewById(R.id.cancel);
		ok = (Button)findViewById(R.id.ok);
		
		tv.setText(title);
		//grab random background from the array
		Random r = new Random();
		// nextInt(4) yields 0 to 3, a valid index into both four-element arrays.
		randomIndex = r.nextInt(4);
		
		//set up the buttons with a random custom background type
		rl.setBackground(background[randomIndex]);
		cancel.setBackground(backgrounds[randomIndex]);
		ok.setBackground(backgrounds[randomIndex]);
	}
	
	//add friend method
	public void ok(View v){
		try {
			// The typed text is the recipient's name; the second argument is the message text sent
			// with the request.
			request(et.getText().toString(), "wants to be your friend.");
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		// Runs after the try block whether or not an IOException or JSONException was caught, so
		// the user leaves for Messages in both cases.
		cancel(v);
	}
	
	//creates a string and has serverpage send the request, update the shared pref for session
	public void request(String names, String spell) throws ClientProtocolException, IOException, JSONException{
		// Must run first: it loads regid from LoginInfo, with "UNAVAILABLE" as the fallback, and
		// sendRequest uses that field.
		setRegId();
		Context context = getApplicationContext();
		  ServerHelper helper = new ServerHelper(SERVER_URL);
		  String result = helper.sendRequest(spell, names,regid);
		  Log.d("","username: "+names);
		    // A reply beginning with "id" counts as success; any other reply is logged and
		    // reported with a failure toast.
		    if(result.substring(0,2).equals("id")){
			Toast.makeText(getApplicationContext(), "Request sent to " + names, Toast.LENGTH_SHORT).show();
			SharedPreferences requestinfo= getSharedPreferences(PREFS_NAME2, 0);
			SharedPreferences.Editor e = requestinfo.edit();
			//update local preferences as well
			String sentRequests = requestinfo.getString("sentRequests","");
			// Entries are kept in one string, each ended by ':'. Starting from empty, a request to
			// bob gives "Waiting for bob to accept or decline.:".
			sentRequests+="Waiting for "+names+" to accept or decline."+":";
			e.putString("sentRequests",sentRequests);
			e.commit();
		    }
		    else{
		    	Log.e("GCM", result);
				CharSequence text = "Message failed.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				}
	}
	
	public void setRegId (){
		SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
		regid = logininfo.getString("regid", "UNAVAILABLE");
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.friend_settings_dialog, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything; other items get the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void cancel(View v){
		Intent i = new Intent(this,Messages.class);
		startActivity(i);	
	}
}
