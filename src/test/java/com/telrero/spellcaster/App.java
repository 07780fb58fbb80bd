package com.telrero.spellcaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user would: opens activities as the system does, types and taps. */
final class App {
	private static HttpServer server;

	/** Starts the game server stand-in once and points the app's server URL at it. */
	static void useGameServer() throws Exception {
		if (server == null) {
			server = GameServer.start(0);
		}
		pointAt(server);
	}

	/**
	 * Points the app's server URL at a server that keeps each form posted to it and answers as
	 * the push service does for a player.
	 */
	static List<String> recordForms() throws IOException {
		final List<String> forms = new CopyOnWriteArrayList<String>();
		serve(exchange -> {
			forms.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			byte[] reply = ("id=" + forms.size()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		return forms;
	}

	/** Points the app's server URL at a local server that answers each request with handler. */
	static void serve(HttpHandler handler) throws IOException {
		HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		local.createContext("/", handler);
		local.start();
		pointAt(local);
	}

	private static void pointAt(HttpServer server) {
		System.setProperty("spellcaster.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the activity that the app last started, with the intent it started it with. */
	static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		try {
			return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void tap(View root, String text) {
		for (View view : views(root)) {
			if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && onScreen(view)) {
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("nothing to tap reads " + text + " in " + texts(root));
	}

	static void tap(Activity activity, String text) {
		tap(activity.getWindow().getDecorView(), text);
	}

	/** Whether a view shows on the screen, once the list that holds it is scrolled to it. */
	private static boolean onScreen(View view) {
		if (!view.isShown()) {
			return false;
		}
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		return view.getGlobalVisibleRect(new Rect());
	}

	/** The texts that a view and the views in it show on the screen, in order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (View view : views(root)) {
			if (view instanceof TextView && onScreen(view)) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	private static List<View> views(View view) {
		List<View> views = new ArrayList<View>();
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(views(((ViewGroup) view).getChildAt(i)));
			}
		}
		return views;
	}
}
