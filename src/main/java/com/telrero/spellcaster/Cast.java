package com.telrero.spellcaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen that sends one spell to a friend when the device is jerked, and plays a short wand
 * animation; it registers itself as the accelerometer listener.
 */
public class Cast extends Activity implements SensorEventListener {
	private String username,regid;
	private final static String SERVER_URL = "http://game-backend.example/";
	private final static String PREFS_NAME = "LoginInfo";
	private TextView spell,spellinfo;
	private ImageView wand;
	private String[] spellInfo;
	private Timer spellTimer;
	private int spellFrame;
	private Drawable[] spells = new Drawable[10];
	private float accelX,accelY,accelZ;
	private SensorManager mSensorManager;
	private SensorEventListener mSensorListener = this;
	/**
	 * True from the start of an animation until the timer task resets it; while true, further
	 * readings are ignored.
	 */
	private boolean cast=false;
	/**
	 * Threshold in m/s² for linear acceleration, which excludes gravity, so a device at rest reads
	 * near 0 on every axis.
	 */
	private float acc=5;
	private Task task;
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_cast);
			Intent i = getIntent();
			username=i.getStringExtra("username");
			spell = (TextView)findViewById(R.id.spell);
			spellinfo = (TextView)findViewById(R.id.spellInfo);
			wand = (ImageView)findViewById(R.id.wand);
			spellInfo = getResources().getStringArray(R.array.spell_info);
			spell.setText(getIntent().getStringExtra("spell"));
			// With no "spellnumber" extra the index is 0, the first entry of spell_info.
			spellinfo.setText(spellInfo[getIntent().getIntExtra("spellnumber", 0)]);
			//getAccel
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// Same registration as onResume, which also runs right after onCreate.
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
			//for wand animations
			spells[0] = getResources().getDrawable(R.drawable.spell1);
			spells[1] = getResources().getDrawable(R.drawable.spell2);
			spells[2] = getResources().getDrawable(R.drawable.spell3);
			spells[3] = getResources().getDrawable(R.drawable.spell4);
			spells[4] = getResources().getDrawable(R.drawable.spell5);
			spells[5] = getResources().getDrawable(R.drawable.spell5);
			spells[6] = getResources().getDrawable(R.drawable.spell5);
			spells[7] = getResources().getDrawable(R.drawable.spell5);
			spells[8] = getResources().getDrawable(R.drawable.spell5);
			spells[9] = getResources().getDrawable(R.drawable.spell5);
			
		}
		
		//create action bar menu
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.spellcaster, menu);
			return true;
		}
		
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
			switch (item.getItemId()) {
			case R.id.action_cast:
				//go to spellcaster screen
				Intent c = new Intent(this, Spellcaster.class);
				startActivity(c);
			return true;
			case R.id.action_notifications:
				//go to notifications screen
				Intent n = new Intent (this,Messages.class);
				startActivity(n);
			return true;
			case R.id.action_logout:
				//logout user and go back into the app
				logout();
			return true;
			default:
			return super.onOptionsItemSelected(item);
			}
		}
			
		//clears shared pref value so the app knows the user logged out
		public void logout (){
			SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor e = logininfo.edit();
			//set to null so we know the user logged out
			e.putString("username", "null");
			e.commit();
			//go to mainactivity
			Intent log = new Intent (this,MainActivity.class);
			startActivity(log);
		}
		
		//check accel on change
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] acceleration =null;
			// Only linear acceleration events are used; any other sensor leaves acceleration null and
			// the event is ignored.
			if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
		         acceleration = event.values.clone();
			}
		    if(acceleration!=null){
		    	accelX = acceleration[0];
		    	accelY = acceleration[1];
		    	accelZ = acceleration[2];
			   // Axes are tested in order X, Y, Z and only in the positive direction: a reading of
			   // 8 on X casts, a reading of -8 does not.
			   if(accelX>acc){
		    	   //if true then it is a cast
		    	if(!cast){		    		
		    		// The "username" extra is the recipient, taken from the friend name in
		    		// FriendSettingsDialog.
		    		cast(username,getIntent().getStringExtra("spell"));
		    		spellAnimation();
		    		Log.e("acc",accelX+"");
		    	}
		    }else if(accelY>acc){
		    	//if true then it is a cast
		    	if(!cast){	
		    		cast(username,getIntent().getStringExtra("spell"));
		    		spellAnimation();
		    		Log.e("acc",accelY+"");
		    	}
		    }else if(accelZ>acc){
		    	//if true then it is a cast
		    	if(!cast){	
		    		cast(username,getIntent().getStringExtra("spell"));
		    		spellAnimation();
		    		Log.e("acc",accelZ+"");
		    	}
		    }else if(!cast){
		    	//set wand to stopped position
		    	wand.setImageDrawable(getResources().getDrawable(R.drawable.wand));
		    }
		    }
		}

		//animates the imageview 
		private void spellAnimation(){
			// Frames restart from 0 on every cast.
			spellFrame=0;
			task = new Task();
	    	spellTimer = new Timer();
			// With a 100 ms delay and period over the 10 slots of spells, the reset tick comes at
			// about 1100 ms.
			spellTimer.schedule(task, 100,100);
	    	// Both this flag and its reset in Task only change on the UI thread.
	    	cast=true;
		}
		
		//timertask for the thread
		class Task extends TimerTask {
			
		    @Override
		    public void run() {
		        // Timer runs on its own thread, so view changes go through runOnUiThread.
		        runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	if(spellFrame<spells.length){
		            	wand.setImageDrawable(spells[spellFrame]);
		            	spellFrame++;
		            	}else{
		            		// A new Timer is made per cast, so this one is cancelled once its
		            		// frames are shown.
		            		spellTimer.cancel();
		            		//reset to stopped position
		            		wand.setImageDrawable(getResources().getDrawable(R.drawable.wand));
		    		    	cast=false;
		            	}
		            }
		        });
		    }
		};
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
		public void setRegId (){
			SharedPreferences logininfo= getSharedPreferences(PREFS_NAME, 0);
			// Falls back to "UNAVAILABLE" when no regid has been stored.
			regid = logininfo.getString("regid", "UNAVAILABLE");
		}
		
		//send the spell method
		public void cast(String names, String spell){
			setRegId();
			Context context = getApplicationContext();
			  ServerHelper helper = new ServerHelper(SERVER_URL);
			  String result = helper.sendSpell(spell, names,regid);
			  Log.d("",spell);
			    // Success means the reply starts with "id"; a reply shorter than 2 characters
			    // makes substring throw StringIndexOutOfBoundsException.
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
		
		public void onDestroy () {
			super.onDestroy();
			mSensorManager.unregisterListener(mSensorListener);
	    }
		   
		public void onPause() {
			super.onPause();
			mSensorManager.unregisterListener(mSensorListener);
		}
		
		public void onStop () {
			super.onStop ();
			mSensorManager.unregisterListener(mSensorListener);
	    }
		   
	    /**
	     * The sensor is unregistered in onPause, onStop and onDestroy, so it is registered again
	     * here.
	     */
	    public void onResume() {
	          super.onResume();
	          mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	          mSensorManager.registerListener(mSensorListener,mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_UI);
	    }
}
