package com.ixdavel.tt;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Shared test helper: starts TTMain and waits on the main looper while other threads answer. */
public class TestApp {
	public static TTMain start() {
		return Robolectric.buildActivity(TTMain.class).setup().get();
	}

	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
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
