package com.ixdavel.tt;

import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/** Robolectric's TabHost tells its listener even when the tab doesn't change; a real TabHost doesn't. */
@Implements(TabHost.class)
public class GuardedTabHost extends ShadowTabHost {
	@Implementation
	@Override
	protected void setCurrentTab(int index) {
		if (index != getCurrentTab())
			super.setCurrentTab(index);
	}
}
