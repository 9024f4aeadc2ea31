package com.ixdavel.tt;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity.showDialog(id) as a device runs it: the dialog is created once (its onCreate runs then),
 * and onPrepareDialog runs before every showing. Robolectric's skips the onCreate and prepares only once.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	private final Map<Integer, Dialog> dialogs = new HashMap<>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle bundle) {
		TTMain m = (TTMain) realActivity;
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = m.onCreateDialog(id);
			if (d == null)
				return false;
			d.create();
			dialogs.put(id, d);
		}
		m.onPrepareDialog(id, d);
		d.show();
		return true;
	}
}
