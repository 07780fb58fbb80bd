/*
 * Shows the actions for one friend, whose name arrives in the "username" extra and becomes the
 * title. onCreate builds three buttons in ll. Send Spell replaces them with one button per entry
 * of the spells array, and each of those opens Cast with the spell name, the friend and the spell
 * index. Block or Unblock toggles the friend in a ':'-separated blocklist in LoginInfo, and Remove
 * drops the friend from the ':'-separated contacts list. getBlockedContacts and getContacts parse
 * these lists, which are rewritten together with their stored counts. Block, Unblock and Remove
 * then return to the Spellcaster screen.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class FriendSettingsDialog extends Activity {
	private Button cancel;
	private TextView tv;
	private String regid;
	private final static String SERVER_URL = "http://game-backend.example/";
	private Drawable[] background = new Drawable[4];
	private Drawable[] backgrounds = new Drawable[4];
	private String PREFS_NAME = "LoginInfo";
	/**
	 * spellIndex is shared between the Send Spell loop and createButton, which copies its current
	 * value as that spell's number.
	 */
	private int randomIndex,spellIndex;
	private LinearLayout rl,ll;
	private boolean blocked;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_settings_dialog);
		//get username
		String title = getIntent().getStringExtra("username");
		
		
		//initalize both arrays of backgrounds/button background
		background[0] = getResources().getDrawable(R.drawable.banner);
		background[1] = getResources().getDrawable(R.drawable.banner2);
		background[2] = getResources().getDrawable(R.drawable.banner3);
		background[3] = getResources().getDrawable(R.drawable.banner4);
		backgrounds[0] = getResources().getDrawable(R.drawable.button6);
		backgrounds[1] = getResources().getDrawable(R.drawable.button7);
		backgrounds[2] = getResources().getDrawable(R.drawable.button8);
		backgrounds[3] = getResources().getDrawable(R.drawable.button9);
		
		//set up the linear layouts
		rl = (LinearLayout)findViewById(R.id.rl);
		ll = (LinearLayout)findViewById(R.id.ll);
		
		//sets
		tv = (TextView)findViewById(R.id.title);
		cancel = (Button)findViewById(R.id.cancel);
		tv.setText(title);
		
		//generate random number
		Random r = new Random();
		// The value, 0 to 3, picks the banner and the matching button background used by every
		// button built here.
		randomIndex = r.nextInt(4);
		
		//chooses random background for the activity
		rl.setBackground(background[randomIndex]);
		
		
		//create send a spell button
		final Button spellButton = new Button(this);
		spellButton.setBackground(backgrounds[randomIndex]);
		spellButton.setText("Send Spell");
		spellButton.setTextColor(Color.WHITE);
		// Height is 75 density-independent pixels converted to pixels; at a density of 2.0 that is
		// 150 px.
		spellButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics())));
		spellButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		spellButton.setOnClickListener(new View.OnClickListener() {
			private String spells[];
			public void onClick(View v) {
				String temp = (String) spellButton.getText();
				spellButton.setText("sending...");
				spells = getResources().getStringArray(R.array.spells);
				spellIndex = 0;
				// Clears the Block and Remove buttons and this button too, so afterward the layout
				// shows only the spell buttons.
				ll.removeAllViews();
				while(spellIndex<spells.length){
					// createButton reads spellIndex, so the increment must come after the call;
					// the first spell gets index 0.
					createButton(spells[spellIndex]);
					spellIndex++;
				}
				spellButton.setText(temp);
			}
		});
		ll.addView(spellButton);
		
		//create add a block button
		final Button blockButton = new Button(this);
		blockButton.setBackground(backgrounds[randomIndex]);
		//check if blocked, set blocked/!blocked, set text
		if(blocked((String) tv.getText())){
			//blocked = true
			blocked = true;
			blockButton.setText("Unblock");
		}
		else{
			//blocked = false
			blocked = false;
			blockButton.setText("Block");
		}
		blockButton.setTextColor(Color.WHITE);
		blockButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics())));
		spellButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		blockButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String temp = (String) blockButton.getText();
				// blocked was set in onCreate and is flipped after each click, so it tells which
				// list change to make.
				if(blocked){					
					unblockContacts((String) tv.getText());
					blocked=false;
				}
				//else add to block list
				else{					
					blockContacts((String) tv.getText());
					blocked=true;
				}
				// Leaves for Spellcaster straight after the change; the label is then restored
				// from temp, not switched to the new state.
				cancel(v);
				blockButton.setText(temp);
			}
		});
		ll.addView(blockButton);
		
		//create remove button
		final Button removeButton = new Button(this);
		removeButton.setBackground(backgrounds[randomIndex]);
		removeButton.setText("Remove");
		removeButton.setTextColor(Color.WHITE);
		removeButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics())));
		spellButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		removeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String temp = (String) removeButton.getText();
				// Removes the friend named in the title from the contacts list, then returns to
				// Spellcaster.
				removeContacts((String) tv.getText());
				cancel(v);
				removeButton.setText(temp);
			}
		});
		ll.addView(removeButton);
		cancel.setBackground(backgrounds[randomIndex]);
	}
	
	/*
	 * ////Check if blocked/////
	 */
	private boolean blocked(String name){
		boolean blocked=false;
		String[] blockList = getBlockedContacts();
		if(blockList!=null){
			// Stops at the first empty slot, because getBlockedContacts fills the array from the
			// start and leaves later slots null.
			for(int i=0;i<blockList.length && blockList[i]!=null;i++){
				if(blockList[i].equals(name))
					blocked = true;
			}
		}
		return blocked;
	}
	
	/*
	 * ////block list///////
	 */	
	private void blockContacts(String name){
		SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
		String blockString = logininfo.getString("blocklist","");
		SharedPreferences.Editor e = logininfo.edit();
		// The stored count rises by one per call, in step with the one entry appended below.
		int nobc = logininfo.getInt("number-of-blocked-contacts", 0)+1;
		e.putInt("number-of-blocked-contacts",nobc);
		//update local preferences
		Log.d("",name+","+blockString);
		// Each name is stored followed by ':'; blocking bob when the list is "ann:" gives
		// "ann:bob:".
		e.putString("blocklist", blockString + name + ":");
		e.commit();
	}
	
	private String[] getBlockedContacts(){
		SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
		String blockString = logininfo.getString("blocklist","");
		// Holds up to 100 names; slots after the last parsed name stay null.
		String[] blockedContacts = new String[100];
		//start of the resource
		int start=0;
		//end of the resource
		int end=0;
		//counter
		int j=0;
		for(int i=0;i<blockString.length();i++){
			//we found the end point
			if(String.valueOf(blockString.charAt(i)).equals(":")){
				end=i;
				blockedContacts[j] = blockString.substring(start,end);
				start=i+1;
				j++;
			}
		}
		return blockedContacts;
	}
	
	private void unblockContacts(String name){
		SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = logininfo.edit();
		String[] blockedContacts=getBlockedContacts();
		int j=0;
		//find the user in the block list
		for(int i=0;i<logininfo.getInt("number-of-blocked-contacts", 0);i++){
			if(name.equals(blockedContacts[i])){
				//remove users from list
				blockedContacts[i]="";
			}
		}
		//reset
		String blockedContact="";
		//update block list and number of blocked contacts
		for(int i=0;i<logininfo.getInt("number-of-blocked-contacts", 0);i++){
			// The remaining names are rejoined and counted again. Unblocking ann from
			// "ann:bob:ann:" with a count of 3 stores "bob:" and a count of 1.
			if(!blockedContacts[i].equals("")){
				blockedContact += blockedContacts[i]+":";
				j++;
			}
		}
		//update the users prefs 
		e.putString("blocklist", blockedContact);
		e.putInt("number-of-blocked-contacts", j);
		e.commit();
	}
	
	/*
	 * ////contacts list///////
	 */
	public void removeContacts(String name){
		SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor e = logininfo.edit();
		String[] temp=getContacts();
		int j=0;
		//find the user in contacts
		for(int i=0;i<logininfo.getInt("number-of-contacts", 0);i++){
			// Every matching slot within the stored contact count is blanked, so duplicates are
			// all removed.
			if(name.equals(temp[i])){
				//remove users from list
				temp[i]="";
			}
		}
		//reset
		String contactString="";
		//update contacts and the number of contacts
		for(int i=0;i<logininfo.getInt("number-of-contacts", 0);i++){
			// Rebuilds the list from non-blank slots and stores their number; removing bob from
			// "ann:bob:" with a count of 2 stores "ann:" and 1.
			if(!temp[i].equals("")){
				contactString += temp[i]+":";
				j++;
			}
		}
		//update the users prefs 
		e.putString("contacts", contactString);
		e.putInt("number-of-contacts", j);
		e.commit();
	}
		
	private String[] getContacts(){
		SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
		String contactsString = logininfo.getString("contacts","");
		// Parsed the same way as the blocklist: up to 100 names, one per ':', with later slots
		// null.
		String[] contacts = new String[100];
		//start of the resource
		int start=0;
		//end of the resource
		int end=0;
		//counter
		int j=0;
		for(int i=0;i<contactsString.length();i++){
			//we found the end point
			if(String.valueOf(contactsString.charAt(i)).equals(":")){
				end=i;
				contacts[j] = contactsString.substring(start,end);
				start=i+1;
				j++;
			}
		}
		return contacts;
	}
	
	
	/*
	 * /////BUTTONS/////
	 */	
	//create new button and set it up and position
	@SuppressLint("NewApi")
	private void createButton(String name){
		final Button spellButton = new Button(this);
		spellButton.setBackground(backgrounds[randomIndex]);
		spellButton.setText(name);
		spellButton.setTextColor(Color.WHITE);
		spellButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics())));
		spellButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		// Copied into a final local because the listener runs later, when spellIndex has already
		// moved to the end of the list.
		final int index = spellIndex;
		spellButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String temp = (String) spellButton.getText();
				spellButton.setText("sending...");
				Intent i = new Intent(getBaseContext(),Cast.class);
				i.putExtra("spell", temp);
				i.putExtra("username", (String) tv.getText());
				// Cast uses spellnumber to pick the matching entry of its spell_info array, so the
				// order of spells and spell_info must agree.
				i.putExtra("spellnumber", index);
				startActivity(i);
				spellButton.setText(temp);
			}
		});
		ll.addView(spellButton);
	}
	
	/*
	 * /////MESSAGE SENDING/////
	 */

	public void setRegId (){
		SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
		regid = logininfo.getString("regid", "UNAVAILABLE");
	}
	
	/**
	 * Reads regid first, sends the spell through ServerHelper, and treats a reply starting with
	 * "id" as delivered.
	 */
	public void cast(String names, String spell) throws ClientProtocolException, IOException, JSONException{
		setRegId();
		Context context = getApplicationContext();
		  ServerHelper helper = new ServerHelper(SERVER_URL);
		  String result = helper.sendSpell(spell, names,regid);
		    if(result.substring(0,2).equals("id"))
			Toast.makeText(getApplicationContext(), "Message sent to " + names, Toast.LENGTH_SHORT).show();
		    else{
		    	Log.e("GCM", result);
				CharSequence text = "Message failed.";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				}
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.friend_settings_dialog, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void cancel(View v){
		// Returns to the Spellcaster screen; called after block, unblock and remove.
		Intent i = new Intent(this,Spellcaster.class);
		startActivity(i);	
	}
}
