/*
 * Drives GCM delivery end to end. push broadcasts a RECEIVE intent, lets GcmBroadcastReceiver
 * start GcmIntentService under a wake lock, runs the service's handler by hand, and checks that
 * the lock was released. Each test then reads the notifications from the shadow
 * NotificationManager and the state that the service leaves in the LoginInfo and RequestInfo
 * preferences. The cases are friend requests, acceptances and spells, plus the device registration
 * that opening Login starts.
 */
package com.telrero.spellcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences loginInfo = app.getSharedPreferences("LoginInfo", 0);
	private final SharedPreferences requestInfo = app.getSharedPreferences("RequestInfo", 0);

	/** Broadcasts a message as GCM delivers it and runs the service that the receiver starts. */
	private void push(String messagetype, String username, String key, String value) {
		// The extras carry the message type, the sender and one payload field named by key:
		// message for requests and acceptances, spell for spells.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("messagetype", messagetype).putExtra("username", username).putExtra(key, value));
		// Idling the main looper delivers the broadcast, so the receiver has already started the
		// service when its intent is read below.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// startWakefulService takes the wake lock, so it must be held before the service runs;
		// once the handler ends it must be released, which shows the service completed the wakeful
		// intent.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Robolectric only records the started service, so the test builds it from that intent and
		// calls onHandleIntent itself on this thread.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void openingLoginRegistersTheDevice() throws Exception {
		// Clearing the static regid forces a fresh registration; the loop waits up to 250 × 20 ms
		// = 5 s because the id is stored after open returns.
		GPHelper.regid = "";
		App.open(Login.class, new Intent());
		for (int i = 0; i < 250 && !loginInfo.contains("regid"); i++) {
			Thread.sleep(20);
		}
		assertTrue(loginInfo.getString("regid", "").startsWith(app.getPackageName() + ":"));
		assertEquals(GPHelper.regid, loginInfo.getString("regid", ""));
		// On a second open with regid cleared, GPHelper.regid is expected to come back equal to
		// the id already stored.
		String registered = GPHelper.regid;
		GPHelper.regid = "";
		App.open(Login.class, new Intent());
		assertEquals(registered, GPHelper.regid);
	}

	@Test
	public void friendRequestsAreNotifiedAndListed() {
		push("request", "ann", "message", "wants to be your friend.");
		push("request", "bob", "message", "wants to be your friend.");
		// Each request posts its own notification, so two pushes give two, and index 1 is bob's,
		// the later one.
		assertEquals(2, notifications().size());
		Notification bob = notifications().get(1);
		assertEquals("bob wants to be your friend.", bob.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.owl_head, bob.getSmallIcon().getResId());
		assertEquals(Messages.class.getName(), opens(bob));
		// number-of-yolos is kept as a string and counts notified messages: 2 after two requests.
		assertEquals("2", loginInfo.getString("number-of-yolos", ""));
		// Messages lists the newest request first, each followed by its Accept and Decline
		// buttons.
		assertEquals(Arrays.asList("bob wants to be your friend.", "Accept", "Decline", "ann wants to be your friend.", "Accept", "Decline"),
				App.texts(App.open(Messages.class, new Intent()).findViewById(R.id.ll1)));
	}

	@Test
	public void acceptancesAddTheContactsAndReplaceTheirSentRequests() {
		// Sent requests live in one string, each entry ended by a colon.
		requestInfo.edit().putString("sentRequests", "Waiting for ann to accept or decline.:Waiting for bob to accept or decline.:Waiting for cat to accept or decline.:").commit();
		push("acceptance", "ann", "message", "accepted your friend request.");
		push("acceptance", "cat", "message", "accepted your friend request.");
		// Each acceptance appends the sender to contacts and raises number-of-contacts. It also
		// drops that sender's waiting entry from sentRequests and appends an accepted entry at the
		// end, which leaves bob's untouched entry first.
		assertEquals("ann:cat:", loginInfo.getString("contacts", ""));
		assertEquals(2, loginInfo.getInt("number-of-contacts", 0));
		assertEquals("Waiting for bob to accept or decline.:ann accepted your request.:cat accepted your request.:", requestInfo.getString("sentRequests", ""));
		assertEquals("cat accepted your friend request.", notifications().get(1).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Messages.class.getName(), opens(notifications().get(1)));
	}

	@Test
	public void spellsAreNotifiedUnlessTheSenderIsBlocked() {
		// bob is on the blocklist, so his spell posts nothing and leaves the counter unset; cat's
		// spell then becomes notification 0, with the spell name as title and the sender in the
		// text, and the counter reads 1.
		loginInfo.edit().putString("blocklist", "ann:bob:").putInt("number-of-blocked-contacts", 2).commit();
		push("spell", "bob", "spell", "Fireball");
		assertEquals(0, notifications().size());
		push("spell", "cat", "spell", "Frost Bolt");
		Notification cat = notifications().get(0);
		assertEquals("Frost Bolt", cat.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("From cat", cat.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.spell_notification, cat.getSmallIcon().getResId());
		assertEquals(Spellcaster.class.getName(), opens(cat));
		assertEquals("1", loginInfo.getString("number-of-yolos", ""));
	}
}
