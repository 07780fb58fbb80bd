/*
 * Checks both paths of the launcher. With no stored username, its Log in and Sign up buttons start
 * Login and SignUp. With a username stored, it finishes at once and starts Spellcaster. App.next
 * pops each started intent in turn, so the two taps on the same screen are checked one at a time.
 */
package com.telrero.spellcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void withNoUserOffersLogInAndSignUp() {
		Activity main = App.open(MainActivity.class, new Intent());
		App.tap(main, "Log in");
		assertTrue(App.next() instanceof Login);
		App.tap(main, "Sign up");
		assertTrue(App.next() instanceof SignUp);
	}

	@Test
	public void withAUserOpensSpellcaster() {
		// Any value other than "null" under username counts as logged in; commit writes it before
		// the activity reads it in onCreate.
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginInfo", 0).edit().putString("username", "ann").commit();
		Activity main = App.open(MainActivity.class, new Intent());
		assertTrue(main.isFinishing());
		assertEquals(Spellcaster.class, App.next().getClass());
	}
}
