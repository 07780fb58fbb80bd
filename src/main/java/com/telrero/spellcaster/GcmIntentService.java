/*
 * Handles each incoming GCM message passed on by GcmBroadcastReceiver and sorts regular messages
 * by their "messagetype" extra into friend requests, acceptances and spells. Requests and
 * acceptances are appended to colon-separated strings in the "RequestInfo" preferences, and an
 * acceptance also adds the sender to the "contacts" list in "LoginInfo". A spell is shown only
 * when the sender's username is not in the "blocklist". Each shown message goes through
 * sendNotification, which reads the messageType and contentIntent fields, so onHandleIntent must
 * set them first. The wake lock is released after the message is handled.
 */
package com.telrero.spellcaster;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Incremented after each post, so every notification gets a new id and earlier ones stay
     * visible. Being static, the count lasts only as long as the process.
     */
    public static int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    /**
     * Reset before each blocklist scan and set true once the sender matches a blocked name.
     */
    private boolean blocked = false;
    /**
     * Set by onHandleIntent before sendNotification reads it: Messages for requests and
     * acceptances, Spellcaster for spells.
     */
    private PendingIntent contentIntent;
    private int icon;
    /**
     * Copy of the message's "messagetype" extra, which sendNotification reads to pick the icon.
     */
    private String messageType;
    /**
     * Count of entries found by the last getSentRequests call; removeSentRequest relies on it to
     * bound its loop.
     */
    private int nosr;
    /**
     * LoginInfo holds the contacts, the blocklist and the counters; RequestInfo holds the received
     * and sent request lists.
     */
    private static final String PREFS_NAME = "LoginInfo";
    private static final String PREFS_NAME2 = "RequestInfo";
    

    /**
     * IntentService uses this name for its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The spell branch reads the stored blocklist size from these preferences.
        SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
    	Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Only regular GCM messages are handled; send errors and deleted
            // messages are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// Stored before any sendNotification call, because that method reads this field.
            	this.messageType = (String) extras.get("messagetype");
            	
            	if(((String) extras.get("messagetype")).equals("request")){
            		// Tapping a request or acceptance notification opens Messages.
            		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Messages.class), 0);
                	sendNotification(extras.getString("username") + " " + extras.get("message"), "From " + extras.get("username"));
                	
                	//store the request on the phone
                	SharedPreferences requestinfo = getSharedPreferences(PREFS_NAME2, 0);
        	        SharedPreferences.Editor rie = requestinfo.edit();
        	        // Appends "username message:" to the colon-separated list. For example, an
        	        // empty list with user bob and message m becomes "bob m:", which
        	        // Messages.getRequests splits back on the colons.
        	        rie.putString("requests", requestinfo.getString("requests", "") + extras.getString("username") + " " + extras.get("message") + ":");
        	        rie.commit();
        	        
        	        icon = R.drawable.owl_head;
            	}
            	else if(((String) extras.get("messagetype")).equals("acceptance")){
            		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Messages.class), 0);
                	// An acceptance notifies, adds the sender to contacts, drops the matching
                	// "Waiting for ..." sent-request entry, and then appends an "accepted" entry
                	// to the same sentRequests list.
                	sendNotification(extras.getString("username") + " " + extras.get("message"), "From " + extras.get("username"));
                	
                	//put the new contact into phone memory
                	storeContact(extras.getString("username"));
        	        
        	        icon = R.drawable.owl_head;
        	        
        	        //remove entry from phone memory
        	        removeSentRequest("Waiting for " + extras.getString("username") + " to accept or decline.");
        	        
        	        //store sent request for notification viewing
        	        
        	        SharedPreferences requestinfo = getSharedPreferences(PREFS_NAME2, 0);
        	        SharedPreferences.Editor rie = requestinfo.edit();
        	        // This runs after removeSentRequest has committed, so the read here sees the
        	        // shortened list and the new entry is kept.
        	        rie.putString("sentRequests", requestinfo.getString("sentRequests", "") + extras.getString("username") + " accepted your request." + ":");
        	        rie.commit();
        	        
            	}
            	else{
            		// Any other message type is treated as a spell, and the sender is checked
            		// against the blocklist before a notification is posted.
            		String[] bcs = getBlockedContacts();

                    blocked = false;
                    // The loop is bounded by the stored count rather than the parsed array and
                    // stops at the first match. With no count stored it runs zero times and
                    // nothing is blocked.
                    for(int n = 0; (n < logininfo.getInt("number-of-blocked-contacts", 0)) && !blocked; n++){
                    	if(extras.get("username").equals(bcs[n])){
                    		blocked = true;
                    	}
                    }
                    
                    //if not blocked, send a notification of the spell
                    if(!blocked){
                		// Spell notifications open Spellcaster instead.
                		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Spellcaster.class), 0);
                    	sendNotification((String) extras.get("spell"), "From " + extras.get("username"));
                    	
                    	icon = R.drawable.spell;
                    }
            	}
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it, then increase the
    // stored "number-of-yolos" counter.
    private void sendNotification(String title, String msg) {
    	SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.spell_notification)
        .setContentIntent(contentIntent)
        .setContentTitle(title)
        .setStyle(new NotificationCompat.BigTextStyle()
        .bigText(msg))
        .setVibrate(new long [] {1000, 1000, 1000, 1000, 1000})
        .setLights(Color.RED, 3000, 3000)
    	.setDefaults(Notification.DEFAULT_ALL)
        .setContentText(msg);
        
        // Requests and acceptances replace the spell icon with the owl head; messageType must
        // already be set by onHandleIntent.
        if(messageType.equals("request") || messageType.equals("acceptance")) mBuilder.setSmallIcon(R.drawable.owl_head);

        String s = "https://docs.example/file/d/sample-file/";
        Log.d("", s);
        
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        // Incremented so the next message is posted as a separate notification instead of
        // replacing this one.
        NOTIFICATION_ID ++;
        // The counter is stored as a string, so it is parsed, increased and written back; for
        // example "4" becomes "5".
        String noy = logininfo.getString("number-of-yolos", "0");
        int noy2 = Integer.valueOf(noy);
        SharedPreferences.Editor editor = logininfo.edit();
        editor.putString("number-of-yolos", String.valueOf(noy2 + 1));
        editor.commit();
    }
    private NotificationManager mNotificationManager;
    
    /**
     * Splits the "blocklist" string on colons into a fixed 100-slot array, and unused slots stay
     * null. Text after the last colon is not included, so "ann:bob:" gives ann and bob in slots 0
     * and 1.
     */
    private String[] getBlockedContacts(){
    	SharedPreferences logininfo = getSharedPreferences(PREFS_NAME, 0);
    	String usernames = logininfo.getString("blocklist", "");
    	String finalusernames[] = new String[100];
    	
    	int n = 0;
    	int n2 = 0;
    	int lastcolon = 0;
    	while(n < usernames.length()){
    		if(String.valueOf(usernames.charAt(n)).equals(":")){
    			finalusernames[n2] = usernames.substring(lastcolon, n);
    			lastcolon = n + 1;
    			n2 ++;
    			n ++;
    		}
    		else{
        		n ++;
    		}
    	}
    	
    	return finalusernames;
    }
    
    /**
     * Appends the name with a colon terminator and keeps the separate "number-of-contacts" count
     * in step. Duplicates are not checked, so the same name can be added twice.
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
     * Rebuilds the sentRequests string without any entry equal to s. getSentRequests runs first
     * because it resets nosr, which bounds the loop. For example, "a:b:a:" with s = "a" becomes
     * "b:".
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
    
    /**
     * Uses the same colon split as getBlockedContacts and also counts the entries into nosr; an
     * empty string leaves nosr at 0.
     */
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
    			n ++;
    		}
    		else{
        		n ++;
    		}
    	}
    	
    	return finalcontacts;
    }
}
