package com.ixdavel.tt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.ixdavel.tt.ui.QuotesView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (bash stubs/start): runs TTMain against the stand-in server that the script
 * started on 127.0.0.1:tt.port, logs in as tt.user / tt.pass, prints the log panel and the quotes, and saves
 * a picture of the window to target/tt-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {
	@Test
	public void run() throws Exception {
		TestApp.settings(Integer.getInteger("tt.port"), System.getProperty("tt.user", "demo1"),
				System.getProperty("tt.pass", "demo1pass"));
		TTMain m = TestApp.start();
		TestApp.clickOk("LoginDlg", m);
		ListView quotes = m.findViewById(R.id.quotes_list);
		TestApp.waitFor(() -> m.isConnected() && quotes.getCount() > 0);
		Thread.sleep(2000);
		TestApp.idle();
		System.out.println("== log panel\n" + ((TextView) m.findViewById(R.id.logView)).getText());
		System.out.println("== quotes");
		for (int i = 0; i < quotes.getCount(); i++) {
			QuotesView.LVItem item = (QuotesView.LVItem) quotes.getItemAtPosition(i);
			System.out.println(item.toName() + "  bid " + item.toBid() + "  ask " + item.toAsk());
		}
		View root = m.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/tt-window.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== window saved to " + f.getAbsolutePath());
	}
}
