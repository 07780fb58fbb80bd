/*
 * Lists the received friend requests and sent-request notices that GcmIntentService stores in the
 * "RequestInfo" preferences, each as a card with buttons. Accepting adds the sender to the
 * "contacts" list, removes the request and sends an acceptance to the server with the stored
 * registration id. Declining only removes the request, and sent entries can be deleted. Each
 * removal parses the colon-separated list again, rebuilds it without the matching text and commits
 * it before the card is taken off the screen. The options menu moves to Spellcaster, reopens this
 * screen or logs out.
 */
package com.telrero.spellcaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Messages extends Activity {
	private static final String SERVER_URL = "https://app-server.example/";
	private static final String PREFS_NAME2 = "RequestInfo";
	private Drawable[] backgrounds;
	/**
	 * Requests parsed by the last getRequests call; nor counts them.
	 */
	private String[] r;
	private int nor;
	private LinearLayout ll1;
	private LinearLayout ll2;
	
	
	private static final String PREFS_NAME = "LoginInfo";
	/**
	 * Filled by setRegId just before an acceptance is sent.
	 */
	private String regid;
	private String[] sr; // sent requests
	private int nosr; // number of sent requests
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		AdView adView = (AdView) this.findViewById(R.id.ad);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		ll1 = (LinearLayout) findViewById(R.id.ll1);
		ll2 = (LinearLayout) findViewById(R.id.ll2);
		
		// getRequests also sets nor, which bounds the loop below.
		r = getRequests();
		Log.d("requests: ", "" + nor);
		
		for(int n = 0; n < nor; n++){
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			
			TextView tv = new TextView(this);
			tv.setText(r[n]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.messages_text_size));
            Log.d("requests: ", r[n]);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(new ViewGroup.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setBackground(getResources().getDrawable(R.drawable.button8));
			ll.setGravity(Gravity.CENTER);
			tv.setGravity(Gravity.CENTER);
			Button b = new Button(this);
			b.setText("Accept");
			b.setTextColor(Color.WHITE);
			b.setBackground(getResources().getDrawable(R.drawable.button8));
			b.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The clicked button's parent card holds the request text as its first child.
					TextView tv = (TextView) ((ViewGroup) v.getParent()).getChildAt(0);
					String s = (String) tv.getText();
					// Drops the last 25 characters. The stored text is the username, a space and
					// the message, so the username is recovered only when the message is 24
					// characters long. For example, "bob " plus a 24-character message gives
					// "bob".
					String s2 = s.substring(0, s.length() - 25);
					//add to contacts
					storeContact(s2);
					//remove notification for request
					removeRequest(s);
					//remove view
					ll1.removeView((View) v.getParent());
					//notification of acceptance
					Toast.makeText(getApplicationContext(), s2 + " was added to your contacts.", Toast.LENGTH_SHORT).show();
					//the other person gets a notification of acceptance.
					sendAcceptance(s2);
				}
			});
			Button b2 = new Button(this);
			b2.setText("Decline");
			b2.setTextColor(Color.WHITE);
			b2.setBackground(getResources().getDrawable(R.drawable.button8));
			b2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TextView tv = (TextView) ((ViewGroup) v.getParent()).getChildAt(0);
					// Removal matches the full card text, which is the same string that was parsed
					// from the list.
					String s = (String) tv.getText();
					//remove noti for request
					removeRequest(s);
					//remove view
					ll1.removeView((View) v.getParent());
				}
			});
			b.setLayoutParams(new ViewGroup.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			b2.setLayoutParams(new ViewGroup.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setPadding(30, 45, 30, 45);
			ll.addView(tv);
			ll.addView(b);
			ll.addView(b2);
			// Inserting at index 0 places each later entry above the earlier ones, so the most
			// recently stored request shows first.
			ll1.addView(ll, 0);
		}
		
		// Also sets nosr, which bounds the next loop.
		sr = getSentRequests();
		Log.d("requests: ", "" + nosr);
		
		for(int n = 0; n < nosr; n++){
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(30, 45, 30, 45);
			
			TextView tv = new TextView(this);
			tv.setText(sr[n]);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.messages_text_size));
            Log.d("requests: ", sr[n]);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(new ViewGroup.LayoutParams(
		            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setBackground(getResources().getDrawable(R.drawable.button8));
			ll.setGravity(Gravity.CENTER);
			tv.setGravity(Gravity.CENTER);
			Button b = new Button(this);
			b.setText("Delete");
			b.setTextColor(Color.WHITE);
			b.setBackground(getResources().getDrawable(R.drawable.button8));
			b.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View v) {
					TextView tv = (TextView) ((ViewGroup) v.getParent()).getChildAt(0);
					String s = (String) tv.getText();
					
					//remove sent request locally
					removeSentRequest(s);
					//remove view
					ll2.removeView((View) v.getParent());
				}
			});
			ll.addView(tv);
			ll.addView(b);
			
			ll2.addView(ll, 0);
		}
	}
	
	/**
	 * Uses the same append-and-count as GcmIntentService.storeContact and does not check for
	 * duplicate names.
	 */
	private void storeContact(String contact){
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = logininfo.edit();
        
        String contacts = logininfo.getString("contacts", "");
        editor.putString("contacts", contacts + contact + ":");
        int noc = logininfo.getInt("number-of-contacts", 0) + 1;
        editor.putInt("number-of-contacts", noc);
        editor.commit();
    }
	
	/**
	 * Calls getRequests again so that nor matches the current stored list. It then writes back
	 * every entry except those equal to s, each followed by a colon.
	 */
	public void removeRequest(String s){
    	String[] r = getRequests();
    	String req = "";
    	for(int n = 0; n < nor; n++){
    		if(!r[n].equals(s)){
    			req += r[n] + ":";
    		}
    	}
    	SharedPreferences logininfo = getSharedPreferences(PREFS_NAME2, 0);
        SharedPreferences.Editor e = logininfo.edit();
        e.putString("requests", req);
        e.commit();
    }
    
    /**
     * Splits on colons into at most 100 slots and counts the entries into nor. Text after the
     * final colon is ignored, so "a:b" gives only "a".
     */
    private String[] getRequests(){
    	SharedPreferences logininfo = getSharedPreferences(PREFS_NAME2, 0);
    	String contacts = logininfo.getString("requests", "");
    	String finalcontacts[] = new String[100];
    	
    	int n = 0;
    	int n2 = 0;
    	int lastcolon = 0;
    	this.nor = 0;
    	while(n < contacts.length()){
    		if(String.valueOf(contacts.charAt(n)).equals(":")){
    			finalcontacts[n2] = contacts.substring(lastcolon, n);
    			lastcolon = n + 1;
    			this.nor ++;
    			n2 ++;
    			n += 1;
    		}
    		else{
        		n += 1;
    		}
    	}
    	
    	return finalcontacts;
    }
    
    /**
     * Uses the same rebuild as removeRequest, applied to the sentRequests list and its nosr count.
     */
    public void removeSentRequest(String s){
    	String[] r = getSentRequests();
    	String req = "";
    	for(int n = 0; n < nosr; n++){
    		if(!r[n].equals(s)){
    			req += r[n] + ":";
    		}
    	}
    	SharedPreferences logininfo = getSharedPreferences(PREFS_NAME2, 0);
        SharedPreferences.Editor e = logininfo.edit();
        e.putString("sentRequests", req);
        e.commit();
    }
    
    private String[] getSentRequests(){
    	SharedPreferences logininfo = getSharedPreferences(PREFS_NAME2, 0);
    	String contacts = logininfo.getString("sentRequests", "");
    	String finalcontacts[] = new String[100];
    	
    	int n = 0;
    	int n2 = 0;
    	int lastcolon = 0;
    	this.nosr = 0;
    	while(n < contacts.length()){
    		if(String.valueOf(contacts.charAt(n)).equals(":")){
    			finalcontacts[n2] = contacts.substring(lastcolon, n);
    			lastcolon = n + 1;
    			this.nosr ++;
    			n2 ++;
    			n += 1;
    		}
    		else{
        		n += 1;
    		}
    	}
    	
    	return finalcontacts;
    }
    
    /**
     * Reads the id that GPHelper saved under "regid"; "UNAVAILABLE" is used when no id was stored.
     */
    private void setRegId(){
    	SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
        this.regid = logininfo.getString("regid", "UNAVAILABLE");
    }

	public void sendRequest(View v){
		Intent i = new Intent(this, FriendListDialog.class);
		i.putExtra("title", "Send Request");
		this.startActivity(i);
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
		boolean b = true;
		// Returns true for the three handled items and passes any other item to the base class.
		switch (item.getItemId()) {
		case R.id.action_cast:
			// Cast
			Intent intent = new Intent(this, Spellcaster.class);
			startActivity(intent);

			break;
		// Starts a fresh Messages, which reads both lists again.
		case R.id.action_notifications:
			// Go to Messages
			intent = new Intent(this, Messages.class);
			startActivity(intent);
			break;
		case R.id.action_logout:
			logout();
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}
	
	/**
	 * Marks the user as logged out by storing the literal string "null" under username, then opens
	 * MainActivity; this activity is not finished.
	 */
	public void logout(){
		SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = logininfo.edit();
		editor.putString("username", "null");
		editor.commit();

		//launch MainActivity
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	/**
	 * setRegId must run first so that the server call carries the stored id.
	 */
	public void sendAcceptance(String s){
		setRegId();
		ServerHelper sch = new ServerHelper(SERVER_URL);
		sch.sendAcceptance(s, regid);
	}

	public void invite(View v){
		composeEmail(getResources().getString(R.string.messages_email_subject), getResources().getString(R.string.messages_email_body));
	}
	
	public void composeEmail(String subject, String text) {
	    Intent intent = new Intent(Intent.ACTION_SENDTO);
	    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_TEXT, text);
	    // The email app is started only when one can handle the intent, because startActivity with
	    // no handler throws ActivityNotFoundException.
	    if (intent.resolveActivity(getPackageManager()) != null) {
	        startActivity(intent);
	    }
	}
}
