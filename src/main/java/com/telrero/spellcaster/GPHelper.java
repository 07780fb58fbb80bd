package com.telrero.spellcaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GPHelper {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	protected static final String PREFS_NAME = "LoginInfo";

	/**
	 * GCM sender ID (project number).
	 */
	protected String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static volatile String regid = "";
	private GoogleCloudMessaging gcm = null;
	private Context hostContext;
	private Context context = null;
	private String classname = "Login";
	
	@SuppressLint("NewApi")
	public boolean checkPlayServices(Context c, String classname) {
		context = c.getApplicationContext();
		hostContext = c;
		this.classname = classname;
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices2()) {
            gcm = GoogleCloudMessaging.getInstance(this.hostContext);
            try {
				regid = getRegistrationId(context);
			} catch (IOException e) {
				e.printStackTrace();
			}

            if (regid.isEmpty()) {
                registerInBackground();
            }
            return true;
        } else {
            return false;
        }
    }
	
	public String getRegid(){
		return regid;
	}
	
	private boolean checkPlayServices2() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(hostContext);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) hostContext,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            ((Activity) hostContext).finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return stored registration ID, the current {@code regid} if none is stored,
	 *         or empty string if the app version changed since registration.
	 */
	private String getRegistrationId(Context context) throws IOException {
	    final SharedPreferences prefs = getGCMPreferences();
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() < 1) {
	    	registrationId = regid;
	        return registrationId;
	    }
	    
	    // Check if app was updated; if so, it must clear the registration ID
	    // since the existing regID is not guaranteed to work with the new
	    // app version.
	    
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private void registerInBackground() {
	    new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    regid = gcm.register(SENDER_ID);
                    getGCMPreferences().edit().putString(PROPERTY_REG_ID, regid)
                            .putInt(PROPERTY_APP_VERSION, getAppVersion(context)).commit();
                    
                    SharedPreferences logininfo = hostContext.getSharedPreferences(
        	        		PREFS_NAME, 0);
        	        SharedPreferences.Editor editor = logininfo.edit();
        	        
                    editor.putString("regid", regid);
        	        editor.commit();
                } catch (IOException ex) {
                    // Registration failed; regid is left unchanged.
                }
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
			}
	    }.execute(null, null, null);
	}

	/**
	 * @return {@code SharedPreferences} named after the calling class.
	 */
	private SharedPreferences getGCMPreferences() {
	    return this.hostContext.getSharedPreferences(classname
	            , Context.MODE_PRIVATE);
	}

}
