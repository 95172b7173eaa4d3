package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.quanetix.android.sync.ContentDownloadTest;
import com.quanetix.android.utility.PropsLoader;

import standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android would, under Robolectric (the host here): finds the launcher activity
 * the manifest declares, creates the application and that activity through to resumed, prints the
 * texts on screen and saves a screenshot to target/screenshot.png. Run it with the README's start
 * command; it is not part of the test suite.
 * Before that it starts the stand-in server (stubs/server) on 127.0.0.1 with a demo content
 * database for the customer key "demo", points base_url at it and stores that key; the content
 * download the home screen opens then runs as on a device, and the home screen is shown again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, PackageManager.MATCH_ALL);
		ActivityInfo info = found.get(0).activityInfo;
		System.out.println("Launcher activity: " + info.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
		StandInServer server = startStandInServer();
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null && SyncActivity.class.getName().equals(next.getComponent().getClassName())) {
			System.out.println("Downloading content from " + server.baseUrl());
			runSync(next);
			activity = Robolectric.buildActivity(cls, main).setup().get();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen texts:");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screenshot.png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
		server.stop();
	}

	/** The stand-in server with one demo content database for the key "demo", which is stored. */
	private static StandInServer startStandInServer() throws Exception {
		File dir = new File("target/stand-in-content");
		dir.mkdirs();
		ContentDownloadTest.makeContentDb(new File(dir, "demo.db"), 1, 1, "Demo content");
		StandInServer server = ContentFixture.startServer(RuntimeEnvironment.getApplication(), dir).allow("demo", "demo.db");
		PropsLoader.getProperties(RuntimeEnvironment.getApplication()).setProperty(PropsLoader.Property.customer_key, "demo");
		return server;
	}

	/** Runs the SyncActivity the intent starts, bound to a real UpdateService, until it is done. */
	private static void runSync(Intent intent) throws Exception {
		ContentFixture.bindUpdateService(RuntimeEnvironment.getApplication());
		Activity sync = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
		ContentFixture.waitFor(sync::isFinishing);
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
