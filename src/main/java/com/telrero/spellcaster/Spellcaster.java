/*
 * Main contact screen: it reads the contact list that storeContact keeps in the LoginInfo
 * preferences and adds one full-width button per contact in a randomly chosen color scheme.
 * Tapping a button opens FriendSettingsDialog for that name. The options menu reopens this screen,
 * opens Messages, or logs out. cast and validateUsername go through ServerHelper, which blocks
 * until the server replies. The contacts string and the number-of-contacts count are written
 * together, and onCreate trusts the count when indexing the parsed names.
 */
package com.telrero.spellcaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class Spellcaster extends Activity {
	
	private static final String PREFS_NAME = "LoginInfo";
	//URL for server
	private static final String SERVER_URL = "http://app-server.example/";
	/**
	 * randomIndex selects the same slot in backgrounds and background, so the layout banner and
	 * every contact button share one color pair.
	 */
	private int randomIndex, buttonIndex;
	/**
	 * This field also carries the label for the next createButton call, so it must be set before
	 * each call.
	 */
	private String username;
	private Button firstButton, secondButton, thirdButton;
	private LinearLayout relLayout, contactLayout;
	private EditText editText;
	private TextView instructions;
	private String regid;
	
	//to select the color for the buttons and contacts buttons at random
	private Drawable[] backgrounds = new Drawable[4];
	private Drawable[] background = new Drawable[4];
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spellcaster);
		contactLayout = (LinearLayout)findViewById(R.id.rl);
		relLayout = (LinearLayout)findViewById(R.id.rel);
		editText = (EditText)findViewById(R.id.button2);
		backgrounds[0] = getResources().getDrawable(R.drawable.banner);
		backgrounds[1] = getResources().getDrawable(R.drawable.banner2);
		backgrounds[2] = getResources().getDrawable(R.drawable.banner3);
		backgrounds[3] = getResources().getDrawable(R.drawable.banner4);
		background[0] = getResources().getDrawable(R.drawable.button6);
		background[1] = getResources().getDrawable(R.drawable.button7);
		background[2] = getResources().getDrawable(R.drawable.button8);
		background[3] = getResources().getDrawable(R.drawable.button9);
		//choose a random index to determine the color of the layout.
		Random rand = new Random();
		randomIndex = rand.nextInt(4);
		contactLayout.setBackground(backgrounds[randomIndex]);
		String[] usernames = getContacts();
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
		if(logininfo.getInt("number-of-contacts", 0) > 0){
			instructions = (TextView)findViewById(R.id.instructions);
			instructions.setVisibility(View.GONE);
		}
		// Relies on number-of-contacts not exceeding the names parsed by getContacts, which holds
		// at most 100.
		for(int n=0; n<logininfo.getInt("number-of-contacts", 0); n++){
			username = usernames[n];
			createButton();
		}
		// Bottom padding grows by 50 raw pixels per contact; for example, 3 contacts give 150.
		contactLayout.setPadding(contactLayout.getPaddingLeft(), contactLayout.getPaddingTop(), contactLayout.getPaddingRight(), logininfo.getInt("number-of-contacts", 0)*50);
		// Look up the AdView as a resource and load a request.
	    AdView adView = (AdView)this.findViewById(R.id.ad);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.spellcaster, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_cast:
	        	Intent intent = new Intent(this, Spellcaster.class);
	    		startActivity(intent); 
	            return true;
	        case R.id.action_notifications:
	        	Intent intent2 = new Intent(this, Messages.class);
	    		startActivity(intent2); 
	            return true;
	        case R.id.action_logout:
	            logout();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	public void logout(){
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = logininfo.edit();
		// Stores the literal four-character string "null" as the logged-out username, not a
		// removed key.
		editor.putString("username", "null");
		editor.commit();
		
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent); 
	}
	//returns a list of all the contact's usernames
	private String[] getContacts(){
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
		String contacts = logininfo.getString("contacts", "");
		// Each name is terminated by a colon, so "amy:bob:" gives amy, bob and 98 null slots. Text
		// after the last colon is dropped, and an empty string yields all nulls.
		String[] usernames = new String[100];
		int last = 0;
		int index = 0;
		for(int n=0; n<contacts.length(); n++){
			if(String.valueOf(contacts.charAt(n)).equals(":")){
				usernames[index] = contacts.substring(last, n);
				last = n+1;
				index++;
			}
		}
		return usernames;
	}
	public void cast(String username, String spell) throws ClientProtocolException, IOException, JSONException{
		setRegId();
		ServerHelper serverHelper = new ServerHelper(SERVER_URL);
		String result = serverHelper.sendSpell(spell, username, regid);
		// Success means only a reply beginning with "id". Anything else, including the "error"
		// string ServerHelper returns on failure, is logged under the GCM tag and reported as
		// failed.
		if(result.substring(0,2).equals("id")){
			Toast.makeText(getApplicationContext(), "Message sent to " + username, Toast.LENGTH_SHORT).show();
		}
		else{
			Log.e("GCM", result);
			Context context = getApplicationContext();
			CharSequence text = "Message failed.";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}
	}
	@SuppressLint("NewApi")
	private void createButton(){
		final Button button = new Button(this);
		button.setBackground(background[randomIndex]);
		button.setText(username);
		button.setTextColor(Color.WHITE);
		button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, this.getResources().getDisplayMetrics()))));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reads the label before showing "sending...", then restores it. chooseSpell only
				// starts an activity, so the label is restored within the same click.
				String sendTo = (String) button.getText();
				button.setText("sending...");
				chooseSpell(sendTo);
				button.setText(sendTo);
			}
		});
		contactLayout.addView(button);
	}
	
	@SuppressLint("NewApi")
	public void chooseSpell(String username){
		Intent intent = new Intent(this, FriendSettingsDialog.class);
		intent.putExtra("username", username);
		startActivity(intent);
	}
	/**
	 * Uses a server helper class to check if the username entered is in the system or not
	 * @return true if the username is in the system false if not found
	 */
	public boolean validateUsername(String username){
		ServerHelper serverHelper = new ServerHelper(SERVER_URL);
		String result = serverHelper.verify(username);
		// A reply shorter than two characters, or one not starting with "v:", counts as not found.
		// Non-debug replies are logged with an empty tag.
		if(result.length()>=2){
			if(result.substring(0,2).equals(ServerHelper.USERNAME_VALIDATED)){
				return true;
			}
			else if(!result.substring(0,2).equals(ServerHelper.DEBUG)){
				Log.e("", result);
			}
		}
		return false;
	}
	public void setRegId(){
		// Falls back to "UNAVAILABLE" when no regid has been stored.
		regid = getSharedPreferences(PREFS_NAME, 0).getString("regid", "UNAVAILABLE");
	}
	private void storeContact(String username){
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = logininfo.edit();
		String previous = logininfo.getString("contacts", "");
		// Appends the name with its terminating colon and increments the count in the same commit,
		// keeping the two in step; for example, "amy:" with count 1 becomes "amy:bob:" with count
		// 2.
		String value = previous+username+":";
		editor.putString("contacts", value);
		int noc = logininfo.getInt("number-of-contacts", 0);
		noc++;
		editor.putInt("number-of-contacts", noc);
		editor.commit();
	}
}
