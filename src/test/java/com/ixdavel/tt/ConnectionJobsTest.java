package com.ixdavel.tt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
	@Test
	public void logsInAndQuotesFill() throws Exception {
		TTMain m = TestApp.loggedIn();
		TestApp.waitFor(() -> ((android.widget.ListView) m.findViewById(R.id.quotes_list)).getCount() > 0);
		assertTrue(m.storage.currencies.size() > 0);
	}
}
