/*
 * Walks the app's screens as a user would, through the App helpers. Before each test the game
 * server is in use and a user "me" with three contacts is stored. The tests cover the Spellcaster
 * friends list, the FriendSettingsDialog options, and Cast's shake-driven casting, fed by linear
 * acceleration readings through the shadow SensorManager. They also cover the received and sent
 * lists in Messages and the menus the screens share. Results are read from what shows on screen
 * via App.texts, or from what was started via App.next, so each check follows a tap rather than a
 * direct call.
 */
package com.telrero.spellcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences loginInfo = app.getSharedPreferences("LoginInfo", 0);
	private final SharedPreferences requestInfo = app.getSharedPreferences("RequestInfo", 0);

	@Before
	public void start() throws Exception {
		// The stored username makes MainActivity go straight to Spellcaster; the contacts string
		// and its count are stored under separate keys.
		App.useGameServer();
		loginInfo.edit().putString("username", "me").putString("contacts", "ann:bob:cat:").putInt("number-of-contacts", 3).commit();
	}

	@Test
	public void friendsListShowsEachContactAndOpensItsOptions() {
		loginInfo.edit().putString("contacts", "ann:bob:cat:dan:eve:fay:gus:").putInt("number-of-contacts", 7).commit();
		App.open(MainActivity.class, new Intent());
		Activity spellcaster = App.next();
		LinearLayout contacts = (LinearLayout) spellcaster.findViewById(R.id.rl);
		assertEquals(Arrays.asList("ann", "bob", "cat", "dan", "eve", "fay", "gus"), App.texts(contacts));
		// With contacts stored, the instructions view is gone; at the end of the test both contact
		// keys are removed and it must show.
		assertEquals(View.GONE, spellcaster.findViewById(R.id.instructions).getVisibility());
		// The list's background is one of four banners, and the background of the child at index 1
		// is one of four buttons. getCreatedFromResId maps each back to its resource, and the two
		// positions must match, for example banner3 with button8.
		int banner = Arrays.asList(R.drawable.banner, R.drawable.banner2, R.drawable.banner3, R.drawable.banner4)
				.indexOf(shadowOf(contacts.getBackground()).getCreatedFromResId());
		int button = Arrays.asList(R.drawable.button6, R.drawable.button7, R.drawable.button8, R.drawable.button9)
				.indexOf(shadowOf(contacts.getChildAt(1).getBackground()).getCreatedFromResId());
		assertTrue(banner >= 0 && banner == button);
		// Tapping a name opens the options screen, titled with that name.
		App.tap(contacts, "bob");
		assertEquals("bob", App.texts(App.next().findViewById(R.id.title)).get(0));

		loginInfo.edit().remove("contacts").remove("number-of-contacts").commit();
		assertTrue(App.open(Spellcaster.class, new Intent()).findViewById(R.id.instructions).isShown());
	}

	private Activity options(String friend) {
		return App.open(FriendSettingsDialog.class, new Intent().putExtra("username", friend));
	}

	@Test
	public void friendOptionsSendASpellToTheFriend() {
		Activity options = options("bob");
		// The options screen reads the friend's name and then its four actions, in layout order.
		assertEquals(Arrays.asList("bob", "Send Spell", "Block", "Remove", "Cancel"), App.texts(options.findViewById(R.id.rl)));
		App.tap(options, "Send Spell");
		String[] spells = app.getResources().getStringArray(R.array.spells);
		assertEquals(Arrays.asList(spells), App.texts(options.findViewById(R.id.ll)));
		// Picking the third spell is expected to start Cast with that spell, the friend, and
		// spellnumber 2, its index in R.array.spells.
		App.tap(options, spells[2]);
		Intent cast = shadowOf(app).getNextStartedActivity();
		assertEquals(Cast.class.getName(), cast.getComponent().getClassName());
		assertEquals(spells[2], cast.getStringExtra("spell"));
		assertEquals("bob", cast.getStringExtra("username"));
		assertEquals(2, cast.getIntExtra("spellnumber", -1));
	}

	@Test
	public void friendOptionsBlockUnblockRemoveAndCancelReturnToSpellcaster() {
		// ann is already blocked, so Block appends bob. The same button then reads Unblock and
		// removes him, bringing the count back to 1. Each action returns to Spellcaster.
		loginInfo.edit().putString("blocklist", "ann:").putInt("number-of-blocked-contacts", 1).commit();
		App.tap(options("bob"), "Block");
		assertEquals("ann:bob:", loginInfo.getString("blocklist", ""));
		assertTrue(App.next() instanceof Spellcaster);
		App.tap(options("bob"), "Unblock");
		assertEquals("ann:", loginInfo.getString("blocklist", ""));
		assertEquals(1, loginInfo.getInt("number-of-blocked-contacts", 0));
		assertTrue(App.next() instanceof Spellcaster);
		App.tap(options("bob"), "Remove");
		// Removing bob keeps the remaining contacts in their order and lowers the count from 3 to
		// 2.
		assertEquals("ann:cat:", loginInfo.getString("contacts", ""));
		assertEquals(2, loginInfo.getInt("number-of-contacts", 0));
		assertEquals(Arrays.asList("ann", "cat"), App.texts(App.next().findViewById(R.id.rl)));
		App.tap(options("bob"), "Cancel");
		assertTrue(App.next() instanceof Spellcaster);
	}

	private static int shown(ImageView wand) {
		// Returns 0 when the wand holds no drawable, else the drawable's resource id, so frames
		// compare by resource.
		return wand.getDrawable() == null ? 0 : shadowOf(wand.getDrawable()).getCreatedFromResId();
	}

	/** Sends one linear acceleration reading, in m/s² on X, Y and Z, to the sensor's listeners. */
	private static void send(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build());
	}

	@Test
	public void castShowsTheSpellAndCastsOncePerJerk() throws Exception {
		// bob is signed up on the server so that a cast to him succeeds and toasts "Message sent
		// to bob".
		new ServerHelper("").signUp("bob", "pass", "");
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
		sensors.addSensor(sensor);
		ActivityController<Cast> controller = Robolectric.buildActivity(Cast.class,
				new Intent().putExtra("spell", "Lightning").putExtra("username", "bob").putExtra("spellnumber", 2)).setup();
		Cast cast = controller.get();
		// The first two texts on Cast's screen are the spell name and the spell_info entry at
		// spellnumber 2.
		assertEquals(Arrays.asList("Lightning", app.getResources().getStringArray(R.array.spell_info)[2]), App.texts(cast.findViewById(R.id.spell).getRootView()).subList(0, 2));
		// The activity itself is the registered sensor listener.
		assertTrue(sensors.hasListener(cast));
		ImageView wand = (ImageView) cast.findViewById(R.id.wand);

		// A reading of 4 on Z alone casts nothing and keeps the plain wand. The following 8 on Y
		// and 9 on Z cast exactly once, which shows as a single toast.
		send(sensors, sensor, 0, 0, 4);
		assertEquals(R.drawable.wand, shown(wand));
		send(sensors, sensor, 0, 8, 0);
		send(sensors, sensor, 0, 0, 9);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Message sent to bob", ShadowToast.getTextOfLatestToast());
		Set<Integer> frames = new HashSet<Integer>();
		// Polls up to 150 × 20 ms = 3 s, idling the looper and sending a calm reading each round.
		// It collects every frame other than the wand until the animation has started and returned
		// to the wand; spell1 and spell5 must be among the frames.
		for (int i = 0; i < 150 && (frames.isEmpty() || shown(wand) != R.drawable.wand); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			send(sensors, sensor, 0, 0, 4);
			if (shown(wand) != R.drawable.wand) {
				frames.add(shown(wand));
			}
		}
		assertTrue(frames.toString(), frames.containsAll(Arrays.asList(R.drawable.spell1, R.drawable.spell5)));
		assertEquals(R.drawable.wand, shown(wand));
		// After the animation a jerk of 7 on X casts again, so a second toast shows that casting
		// is ready once more.
		send(sensors, sensor, 7, 0, 0);
		assertEquals(2, ShadowToast.shownToastCount());

		// Cast holds its sensor listener only while resumed: pause removes it, resume adds it
		// back, and a full teardown leaves none.
		controller.pause();
		assertFalse(sensors.hasListener(cast));
		controller.resume();
		assertTrue(sensors.hasListener(cast));
		controller.pause().stop().destroy();
		assertFalse(sensors.hasListener(cast));
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void messagesAcceptDeclineAndDelete() {
		// eve is stored after dan but shows first, since both lists put the newest entry on top.
		requestInfo.edit().putString("requests", "dan wants to be your friend.:eve wants to be your friend.:")
				.putString("sentRequests", "Waiting for fay to accept or decline.:gus accepted your request.:").commit();
		// With contacts cleared, accepting eve yields exactly "eve:" and a count of 1.
		loginInfo.edit().remove("contacts").remove("number-of-contacts").commit();
		Activity messages = App.open(Messages.class, new Intent());
		View received = messages.findViewById(R.id.ll1);
		View sent = messages.findViewById(R.id.ll2);
		assertEquals(Arrays.asList("eve wants to be your friend.", "Accept", "Decline", "dan wants to be your friend.", "Accept", "Decline"), App.texts(received));
		assertEquals(Arrays.asList("gus accepted your request.", "Delete", "Waiting for fay to accept or decline.", "Delete"), App.texts(sent));
		assertEquals(app.getResources().getDimension(R.dimen.messages_text_size), ((TextView) ((ViewGroup) ((ViewGroup) received).getChildAt(0)).getChildAt(0)).getTextSize(), 0);
		// tap clicks the first matching button it finds, which is eve's at the top.
		App.tap(received, "Accept");
		assertEquals("eve was added to your contacts.", ShadowToast.getTextOfLatestToast());
		assertEquals("eve:", loginInfo.getString("contacts", ""));
		assertEquals(1, loginInfo.getInt("number-of-contacts", 0));
		assertEquals("dan wants to be your friend.:", requestInfo.getString("requests", ""));
		// Declining dan's request empties the list but keeps requests as an empty string rather
		// than removing the key.
		App.tap(received, "Decline");
		assertEquals(Arrays.asList(), App.texts(received));
		assertEquals("", requestInfo.getString("requests", null));
		// Delete hits gus's entry on top, leaving only fay's waiting entry.
		App.tap(sent, "Delete");
		assertEquals("Waiting for fay to accept or decline.:", requestInfo.getString("sentRequests", ""));
		assertEquals(Arrays.asList("Waiting for fay to accept or decline.", "Delete"), App.texts(sent));
	}

	@Test
	public void messagesSendRequestDialogAndInvite() {
		Activity messages = App.open(Messages.class, new Intent());
		App.tap(messages, "Send Request");
		Activity dialog = App.next();
		assertEquals("Send Request", App.texts(dialog.findViewById(R.id.title)).get(0));
		App.tap(dialog, "Cancel");
		assertTrue(App.next() instanceof Messages);

		// With no activity handling a mailto SENDTO intent, Invite starts nothing. After a mail
		// activity is registered with a matching filter (SENDTO, default category, mailto scheme),
		// Invite starts a mailto intent carrying the subject and body strings.
		App.tap(messages, "Invite");
		assertNull(shadowOf(app).getNextStartedActivity());
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
		sendTo.addCategory(Intent.CATEGORY_DEFAULT);
		sendTo.addDataScheme("mailto");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, sendTo);
		App.tap(messages, "Invite");
		Intent email = shadowOf(app).getNextStartedActivity();
		assertEquals("mailto:", email.getDataString());
		assertEquals(app.getString(R.string.messages_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(app.getString(R.string.messages_email_body), email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menusOpenTheirScreensAndLogOut() throws Exception {
		// The three main screens share one menu. Cast opens Spellcaster, notifications opens
		// Messages, and logout stores "null" as the username and leads to the Log in and Sign up
		// launcher. The username is restored after each screen so the next one opens logged in;
		// the spell extra is passed to all three for Cast.
		for (Class<? extends Activity> screen : Arrays.asList(Spellcaster.class, Cast.class, Messages.class)) {
			Activity activity = App.open(screen, new Intent().putExtra("spell", "Fireball"));
			assertTrue(shadowOf(activity).clickMenuItem(R.id.action_cast));
			assertTrue(App.next() instanceof Spellcaster);
			assertTrue(shadowOf(activity).clickMenuItem(R.id.action_notifications));
			assertTrue(App.next() instanceof Messages);
			assertTrue(shadowOf(activity).clickMenuItem(R.id.action_logout));
			assertEquals("null", loginInfo.getString("username", ""));
			assertEquals(Arrays.asList("Log in", "Sign up"), App.texts(App.next().findViewById(android.R.id.content)));
			loginInfo.edit().putString("username", "me").commit();
		}
		// The two dialogs only inflate a Settings item, and clickMenuItem returning true shows
		// their click on it is handled.
		for (Class<? extends Activity> dialog : Arrays.asList(FriendListDialog.class, FriendSettingsDialog.class)) {
			Activity activity = App.open(dialog, new Intent());
			Menu menu = new RoboMenu(activity);
			assertTrue(activity.onCreateOptionsMenu(menu));
			assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
			assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		}
	}
}
