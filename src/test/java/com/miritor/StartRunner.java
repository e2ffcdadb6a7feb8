/*
 * Prints rather than asserts: once TestEnv has started the server and launched the app, it reads
 * each tab's label from its btnTab text, walks the current tab's view tree, and renders the decor
 * view offscreen into a PNG before TestEnv.stop runs.
 */
package com.miritor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.miritor.cmn.FdrMainActivity;
import com.miritor.cmn.FdrManager;
import com.miritor.cmn.ses.SesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The program's start (README: mvn -B test -Dtest=StartRunner): starts the message-server
 * stand-in with the accounts of stubs/accounts.txt (TestEnv), the friend in the address book, puts
 * account "me" in the preferences as a
 * registration leaves them, launches MiritorActivity under Robolectric with the app's manifest,
 * waits for the login reply and prints the login state, follows it to the main screen, prints the
 * tabs and what the current tab shows, and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void start() throws Exception {
		TestEnv.start();
		// Added after TestEnv.start, which creates the contacts provider, and before launch, so
		// the contact is already in the address book when the app starts.
		TestEnv.contacts.addContact("Friend", "01033334444", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		FdrMainActivity main = (FdrMainActivity) TestEnv.launch();
		// launch has already required authed, so "not authed" can only appear if the session was
		// lost after that wait.
		System.out.println("login: " + (SesManager.authed ? "authed as " + FdrManager.vars.userId + " on msg.miritor.com" : "not authed"));

		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("tab " + i + ": " + ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.btnTab)).getText());
		}
		System.out.println("current tab " + main.getTabHost().getCurrentTab() + " shows:");
		print(main.getTabHost().getCurrentView());

		View decor = main.getWindow().getDecorView();
		// NATIVE graphics mode makes the canvas really draw the views; the bitmap takes the decor
		// view's laid-out size, and a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		// try-with-resources closes the file even if compress fails; the quality value 100 has no
		// effect on PNG, which is lossless.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		TestEnv.stop();
	}

	/** The texts of the shown views, in layout order. */
	private static void print(View v) {
		// An invisible or gone view skips its whole subtree, so nothing inside a hidden layout is
		// printed.
		if (v.getVisibility() != View.VISIBLE) return;
		// Empty texts are skipped; the recursion is depth-first, so nested texts print in
		// view-tree order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
