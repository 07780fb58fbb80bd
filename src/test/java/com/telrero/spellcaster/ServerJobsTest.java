/*
 * Runs the screens and helpers that call the game server against a local server: sign up, log in,
 * casting, friend requests, acceptances and username checks. Before each test, App.useGameServer
 * points the app at one game server started once, so names signed up in a test stay on it for
 * later tests; each test therefore uses its own names. Some tests switch to App.recordForms to
 * read the posted form, or to App.serve to send a short reply.
 */
package com.telrero.spellcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the game server, run against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences loginInfo = app.getSharedPreferences("LoginInfo", 0);

	@Before
	public void start() throws Exception {
		App.useGameServer();
	}

	/**
	 * Goes through MainActivity as a user does: taps the button on the launcher, types into fields
	 * button1 and button2 on the screen it opens, then taps the same-named button there.
	 */
	private static Activity fill(String button, String username, String password) {
		App.tap(App.open(MainActivity.class, new Intent()), button);
		Activity screen = App.next();
		App.type(screen, R.id.button1, username);
		App.type(screen, R.id.button2, password);
		App.tap(screen, button);
		return screen;
	}

	@Test
	public void signUpStoresTheUserAndOpensSpellcaster() {
		fill("Sign up", "ann", "secret");
		assertEquals("ann", loginInfo.getString("username", null));
		assertTrue(App.next() instanceof Spellcaster);
	}

	@Test
	public void signUpRefusesATakenNameAnEmptyFieldAndNoNetwork() {
		// ben signs up once. Clearing the stored login brings the launcher buttons back, and a
		// second sign-up with the same name must be refused.
		fill("Sign up", "ben", "one");
		App.next();
		loginInfo.edit().clear().commit();
		fill("Sign up", "ben", "two");
		assertEquals("Username taken. choose another.", ShadowToast.getTextOfLatestToast());
		fill("Sign up", "", "two");
		assertEquals("Username and password must be longer than zero characters.", ShadowToast.getTextOfLatestToast());
		// With no active network, the app is expected to toast a Couldn't connect message, store
		// no username and start nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		fill("Sign up", "cat", "two");
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Couldn't connect"));
		assertNull(loginInfo.getString("username", null));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logInStoresTheUserAndOpensSpellcaster() {
		new ServerHelper("").signUp("dan", "pass", "");
		fill("Log in", "dan", "pass");
		assertEquals("dan", loginInfo.getString("username", null));
		assertTrue(App.next() instanceof Spellcaster);
	}

	@Test
	public void logInRefusesAWrongPasswordAndAnEmptyField() {
		new ServerHelper("").signUp("eve", "pass", "");
		fill("Log in", "eve", "wrong");
		assertEquals("Username and password are incorrect.", ShadowToast.getTextOfLatestToast());
		// Resetting the toasts makes the next assertion see a new toast instead of the first one
		// again.
		ShadowToast.reset();
		fill("Log in", "eve", "");
		assertEquals("Username and password are incorrect.", ShadowToast.getTextOfLatestToast());
		assertNull(loginInfo.getString("username", null));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void castReachesAPlayerOnly() throws Exception {
		new ServerHelper("").signUp("fay", "pass", "");
		Spellcaster spellcaster = App.open(Spellcaster.class, new Intent());
		spellcaster.cast("fay", "Fireball");
		assertEquals("Message sent to fay", ShadowToast.getTextOfLatestToast());
		spellcaster.cast("nobody", "Fireball");
		assertEquals("Message failed.", ShadowToast.getTextOfLatestToast());
		FriendSettingsDialog dialog = App.open(FriendSettingsDialog.class, new Intent().putExtra("username", "fay"));
		dialog.cast("fay", "Frost Bolt");
		assertEquals("Message sent to fay", ShadowToast.getTextOfLatestToast());
		dialog.cast("nobody", "Frost Bolt");
		assertEquals("Message failed.", ShadowToast.getTextOfLatestToast());
		// This server promises 100 bytes but writes only 4, so the reply ends short and sendSpell
		// must return "error". It runs on another thread with a 20 s limit so that a hang fails
		// the test instead of blocking it.
		App.serve(exchange -> {
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write("id=1".getBytes());
			exchange.close();
		});
		Future<String> reply = Executors.newSingleThreadExecutor().submit(() -> new ServerHelper("").sendSpell("Fireball", "fay", ""));
		assertEquals("error", reply.get(20, TimeUnit.SECONDS));
		spellcaster.cast("fay", "Fireball");
		assertEquals("Message failed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void castSendsTheStoredRegid() throws Exception {
		loginInfo.edit().putString("regid", "device-7").commit();
		List<String> forms = App.recordForms();
		App.open(Cast.class, new Intent().putExtra("username", "gus").putExtra("spell", "Lightning")).cast("gus", "Lightning");
		// The recorded form is URL-decoded, so it reads with plain spaces; the stored regid
		// device-7 must appear in it.
		assertTrue(forms.get(0), forms.get(0).contains("message type=message&username=gus&password=&regid=device-7&spell=Lightning"));
	}

	@Test
	public void friendRequestToAPlayerIsKeptAsSent() {
		new ServerHelper("").signUp("hal", "pass", "");
		// The dialog takes its title from the extra; a known name gives a toast and one sent
		// entry, then returns to Messages.
		Activity dialog = App.open(FriendListDialog.class, new Intent().putExtra("title", "Send Request"));
		App.type(dialog, R.id.et, "hal");
		App.tap(dialog, "OK");
		assertEquals("Request sent to hal", ShadowToast.getTextOfLatestToast());
		assertEquals("Waiting for hal to accept or decline.:", app.getSharedPreferences("RequestInfo", 0).getString("sentRequests", ""));
		assertTrue(App.next() instanceof Messages);
	}

	@Test
	public void friendRequestToNoPlayerOrNoNameKeepsNothing() {
		// An unknown name and an empty one both fail and return to Messages, and sentRequests is
		// never written.
		for (String name : new String[] {"nobody", ""}) {
			Activity dialog = App.open(FriendListDialog.class, new Intent().putExtra("title", "Send Request"));
			App.type(dialog, R.id.et, name);
			App.tap(dialog, "OK");
			assertEquals("Message failed.", ShadowToast.getTextOfLatestToast());
			assertTrue(App.next() instanceof Messages);
		}
		assertFalse(app.getSharedPreferences("RequestInfo", 0).contains("sentRequests"));
	}

	@Test
	public void acceptingARequestSendsTheAcceptance() throws Exception {
		loginInfo.edit().putString("regid", "device-8").commit();
		app.getSharedPreferences("RequestInfo", 0).edit().putString("requests", "ivy wants to be your friend.:").commit();
		List<String> forms = App.recordForms();
		App.tap(App.open(Messages.class, new Intent()), "Accept");
		assertEquals(1, forms.size());
		// Accepting sends exactly one form, whose username is the requester ivy and whose password
		// field carries no equals sign, unlike the cast form.
		assertTrue(forms.get(0), forms.get(0).startsWith("message type=acceptance&username=ivy&password&regid=device-8"));
	}

	@Test
	public void validateUsernameKnowsThePlayers() {
		new ServerHelper("").signUp("jon", "pass", "");
		Spellcaster spellcaster = App.open(Spellcaster.class, new Intent());
		// true for a name signed up on the server, false for one never signed up.
		assertTrue(spellcaster.validateUsername("jon"));
		assertFalse(spellcaster.validateUsername("nobody"));
	}
}
