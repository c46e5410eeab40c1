/*
 * Sets up the device state the overlay reads, along with the memory file the helper reads, then
 * starts the service and prints the overlay's first screen. The device state is an installed
 * package whose task is the only recent one, plus a running process with a given pid. GameCIHTest
 * imports these constants and helpers and follows the same order: putOnTop, then memory, then
 * startGameCIH.
 */
package com.symero.gamecih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * The start, as on a phone: a game is on top and running, GameCIH is started over it, and what
 * the overlay shows is printed. Run it alone with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	static final String GAME = "com.example.game";
	static final int GAME_PID = 4242;
	/**
	 * Two 4-byte entries hold 100, and a 1-byte entry holding 3 carries the class Player and the
	 * name lives.
	 */
	static final String[] SAMPLE_MEMORY = {"1000 2 100", "1004 2 100", "1008 0 3 Player lives"};

	/** The phone's part: the app is installed, its task on top and its process running. */
	static ResolveInfo putOnTop(String pkg, String label, int pid) {
		Context context = RuntimeEnvironment.getApplication();
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.nonLocalizedLabel = label;
		app.icon = android.R.drawable.sym_def_app_icon;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = app;
		// Installing the package gives the app the label that the overlay's title shows.
		shadowOf(context.getPackageManager()).installPackage(info);

		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(main);
		task.origActivity = main;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Recent tasks and processes are each replaced by a single entry, so every call makes its
		// app the only one on top and running.
		shadowOf(am).setRecentTasks(Collections.singletonList(task));
		shadowOf(am).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] {pkg})));

		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = pkg;
		resolve.activityInfo.name = main.getClassName();
		resolve.activityInfo.applicationInfo = app;
		// The task's intent resolves to this activity. The ResolveInfo is returned so a caller can
		// also register it for HOME.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(task.baseIntent, resolve);
		return resolve;
	}

	/** Writes the game's memory, as the helper reads it: "address type value [class name]". */
	static File memory(String... lines) throws IOException {
		// The file lives in the directory named by GAMECIH_MEM and is named after the game's pid.
		// Each call rewrites it whole.
		File file = new File(System.getenv("GAMECIH_MEM"), Integer.toString(GAME_PID));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	static ServiceController<GameCIH> startGameCIH() {
		// This creates the service and sends one start command with start id 1. Later starts in
		// the tests use 2.
		return Robolectric.buildService(GameCIH.class).create().startCommand(0, 1);
	}

	@Test
	public void start() throws IOException {
		putOnTop(GAME, "Space Game", GAME_PID);
		memory(SAMPLE_MEMORY);

		startGameCIH();

		MyAlertDialog overlay = (MyAlertDialog) ShadowDialog.getLatestDialog();
		TextView title = (TextView) overlay.findViewById(R.id.text);
		ListView list = (ListView) overlay.findViewById(R.id.list);
		System.out.println("GameCIH over " + title.getText());
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  " + list.getItemAtPosition(i));

		assertEquals("Space Game", title.getText().toString());
		assertEquals(Arrays.asList("Input Number", "Low Level Analysis", "Input Name"),
				Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));
	}
}
