package com.ixdavel.tt;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import androidx.fragment.app.DialogFragment;
import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import stub.TradingServer;

/** Shared test helper: starts the stand-in server and TTMain, and waits on the main looper while other threads answer. */
public class TestApp {
	public static TradingServer server;

	/** A new stand-in server for each test, so that no test sees another's trades. */
	public static TradingServer startServer() throws IOException {
		if (server != null)
			server.stop();
		server = new TradingServer(InetAddress.getLoopbackAddress(), 0);
		server.start();
		return server;
	}

	/** The app's own settings: the stand-in as the one demo server, and a saved login when user isn't null. */
	public static void settings(int port, String user, String pass) {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("CONNECT", 0).edit().putBoolean("AutoSort", false).commit();
		c.getSharedPreferences("DEMO_SERVERS", 0).edit().putString("Srv0", "127.0.0.1:" + port + ":3").commit();
		c.getSharedPreferences("DEMO_DEF_SERVERS", 0).edit().putString("Srv0", "127.0.0.1:" + port + ":3").commit();
		if (user != null)
			c.getSharedPreferences("LOGINS", 0).edit().putString("Login0", user + ":" + pass + ":0:1")
					.putString("current_login", user).commit();
	}

	/** The last TTMain started, kept in its controller so that a test can close it as a user does. */
	static ActivityController<TTMain> controller;

	/** A TTMain; one that an earlier test left running stops its timer and connection, so that it starts no reconnects. */
	public static TTMain start() {
		if (controller != null && controller.get().timer != null) {
			controller.get().timer.cancel();
			controller.get().connection.disconnect();
		}
		controller = Robolectric.buildActivity(TTMain.class).setup();
		return controller.get();
	}

	/** The running TTMain closes as a user's does: onStop saves its settings, onDestroy disconnects. */
	public static void close() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	/** A logged-in TTMain with the quotes of its instruments arriving. */
	public static TTMain loggedIn() throws IOException {
		settings(startServer().port(), TradingServer.DEMO_LOGIN, TradingServer.DEMO_PASSWORD);
		return logIn();
	}

	/** A TTMain started with the saved login and logged in with the login dialog's OK, the quotes arriving. */
	public static TTMain logIn() {
		TTMain m = start();
		clickOk("LoginDlg", m);
		waitFor(() -> m.isConnected() && m.quotesSubscribed && m.anySubscribed());
		return m;
	}

	public static Dialog dialog(String tag, TTMain m) {
		waitFor(() -> m.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	public static void clickOk(String tag, TTMain m) {
		Dialog d = dialog(tag, m);
		if (d instanceof android.app.AlertDialog)
			((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else
			((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
