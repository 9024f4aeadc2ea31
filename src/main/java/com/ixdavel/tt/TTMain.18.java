package com.ixdavel.tt;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.Common;
import java.util.Locale;
import java.util.TimerTask;

public class TTMain extends AppCompatActivity {
	
	
	/**
	 * Type 1 gives 2, type 2 gives 4, anything else gives 1.
	 */
	int getOrdnum(int ordType) {
		switch (ordType) {
			case 1:
				return 2;
			case 2:
				return 4;
			default:
				return 1;
		}
	}


	// True if any of the low four flag bits is set.
	public boolean isPriceChanged(int flags) {
		return ((flags & 0xF) > 0);
	}


	public void playEventSound(Common.EVENT_TYPE et) {

	}


	public class OnTimerTask extends TimerTask {
		TTMain kernel;

		public OnTimerTask(TTMain k) {
			kernel = k;
		}


		/**
		 * Runs on the Timer's own thread, not the UI thread.
		 */
		public void run() {
			kernel.sendNotify(Common.ClOperType.eTimer);
		}
	}

	public class ListItem implements Comparable<ListItem>{
		String name;
		int id;


		public ListItem(String n, int i) {
			name = n;
			id = i;
		}


		public String toString() {
			return name;
		}


		public int compareTo(ListItem another) {
			// Compares uppercased names in the default locale, so sort order can vary by locale
			// and names differing only in case compare equal. A null name throws.
			return toString().toUpperCase(Locale.getDefault()).compareTo(another.toString().toUpperCase(Locale.getDefault()));
		}
	}
}
