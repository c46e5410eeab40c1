/*
 * Drives GameCIH end to end under Robolectric. Each test puts a game on top, writes its memory
 * file and starts the service, which launches the real helper process. It then clicks the
 * overlay's views and checks the title, both lists and the memory file. The tap, ok, click and
 * choose helpers all finish with idle, which pumps the main looper until the title leaves
 * "Searching...", so every assertion sees a finished step. Tests that act as the user returning to
 * the game call back() and then startCommand to show the overlay again.
 */
package com.symero.gamecih;

import static com.symero.gamecih.StartExample.GAME;
import static com.symero.gamecih.StartExample.GAME_PID;
import static com.symero.gamecih.StartExample.SAMPLE_MEMORY;
import static com.symero.gamecih.StartExample.memory;
import static com.symero.gamecih.StartExample.putOnTop;
import static com.symero.gamecih.StartExample.startGameCIH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Each job as a user drives it: the overlay over a running game, through the stand-in helper. */
@RunWith(RobolectricTestRunner.class)
public class GameCIHTest {
	private ServiceController<GameCIH> service;
	private ProcessHandle helper;
	private MyAlertDialog overlay;
	private File file;

	/** The dialog keeps its session in static fields: each test starts from a fresh process's. */
	@Before
	public void start() throws Exception {
		// Static non-final fields survive from test to test in the same class loader, so each one
		// is set back to 0, false or null. Final constants are left alone.
		for (Field f : MyAlertDialog.class.getDeclaredFields())
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == Modifier.STATIC) {
				f.setAccessible(true);
				f.set(null, f.getType() == int.class ? (Object) 0 : f.getType() == boolean.class ? (Object) false : null);
			}
		putOnTop(GAME, "Space Game", GAME_PID);
		file = memory(SAMPLE_MEMORY);
		// The helper's handle is the one child process that exists after the start but not before.
		// Tests use it to kill the helper or to wait for it to end.
		Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
		service = startGameCIH();
		helper = ProcessHandle.current().children().filter(p -> !before.contains(p)).findFirst().get();
		overlay = (MyAlertDialog) ShadowDialog.getLatestDialog();
	}

	private String title() {
		return ((TextView) overlay.findViewById(R.id.text)).getText().toString();
	}

	private ListView list(int id) {
		return (ListView) overlay.findViewById(id);
	}

	private List<Object> rows(int id) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list(id).getCount(); i++)
			rows.add(list(id).getItemAtPosition(i));
		return rows;
	}

	private int shown(int id) {
		return overlay.findViewById(id).getVisibility();
	}

	/** Lets the main looper run until done holds. */
	private void idleUntil(BooleanSupplier done) throws InterruptedException {
		// This is a ten-second deadline. The do-while idles the looper at least once, even when
		// done already holds.
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
			assertTrue("timed out", System.currentTimeMillis() < end);
		} while (!done.getAsBoolean());
	}

	private void idle() throws InterruptedException {
		// The title reads "Searching..." while the dialog waits on the helper, so any other title
		// means the step has finished.
		idleUntil(() -> !title().equals("Searching..."));
	}

	private AlertDialog tap(int listId, int row) throws InterruptedException {
		list(listId).performItemClick(null, row, row);
		idle();
		// This returns the dialog the tap opened. If the tap opened none, it is whatever alert
		// dialog was shown last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private EditText field(AlertDialog dialog) {
		// Input dialogs carry a single EditText as their view.
		return (EditText) shadowOf(dialog).getView();
	}

	private void ok(AlertDialog dialog, String text) throws InterruptedException {
		field(dialog).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void click(int button) throws InterruptedException {
		overlay.findViewById(button).performClick();
		idle();
	}

	/** Hands the dialog the helper's replies a byte a read, as a pipe may deliver them. */
	private void trickle() throws Exception {
		Field field = GameCIH.class.getDeclaredField("helper");
		field.setAccessible(true);
		Process process = (Process) field.get(service.get());
		overlay.setControler(service.get(), new DataInputStream(new FilterInputStream(process.getInputStream()) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Each read is capped at one byte, so every multi-byte value from the helper
				// arrives in pieces and the dialog's reads must gather them.
				return super.read(b, off, Math.min(len, 1));
			}
		}), new DataOutputStream(process.getOutputStream()));
	}

	private CheckBox lockBox(int row) {
		// A fresh row view is built from the adapter, so the check box reflects the adapter's
		// current state.
		return (CheckBox) list(R.id.found_list).getAdapter().getView(row, null, list(R.id.found_list))
				.findViewById(R.id.checkbox);
	}

	/** Opens the overlay's menu and chooses an item: 0 Reset, 1 Stop, 2 Suspend Game. */
	private MenuItem choose(int item) throws InterruptedException {
		// Without an activity, a RoboMenu is filled by the overlay itself. The same item is
		// returned after selection, so a toggled icon can be read.
		RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		overlay.onCreateOptionsMenu(menu);
		overlay.onMenuItemSelected(0, menu.findItem(item));
		idle();
		return menu.findItem(item);
	}

	private void back() {
		// This sends a full press, key down then key up.
		overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * These are the main list's rows at rest. After a number search, only the first row remains.
	 */
	private static final List<Object> OPTIONS = Arrays.asList("Input Number", "Low Level Analysis", "Input Name");

	@Test
	public void noTopWindowForNoAppPidZeroOrItsOwnProcess() throws Exception {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo("system", 1000, new String[] {"android"})));
		choose(0);
		assertEquals("No Top Window", title());

		ShadowProcess.setPid(777);
		putOnTop(GAME, "Space Game", 777);
		choose(0);
		assertEquals("No Top Window", title());

		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent(Intent.ACTION_MAIN).setClassName("com.example.gone", "com.example.gone.Main");
		shadowOf(am).setRecentTasks(Collections.singletonList(task));
		choose(0);
		assertEquals("No Top Window", title());
		assertEquals(View.GONE, shown(R.id.list));
	}

	@Test
	public void inputNumberSearchesThenNarrows() throws Exception {
		AlertDialog search = tap(R.id.list, 0);
		// The search prompt spans the unsigned 32-bit range.
		assertEquals("0 ~ 4294967295", shadowOf(search).getMessage().toString());
		ok(search, "100");
		assertEquals("2 Found", title());
		// In SAMPLE_MEMORY, the two 4-byte entries at 1000 and 1004 hold 100, while the 1-byte
		// entry at 1008 holds 3. That gives two hits, shown as eight-digit hex addresses.
		assertEquals(Arrays.asList("00001000: 100", "00001004: 100"), rows(R.id.found_list));
		assertEquals(OPTIONS.subList(0, 1), rows(R.id.list));
		assertEquals(View.VISIBLE, shown(R.id.same));
		assertEquals(View.GONE, lockBox(0).getVisibility());

		// The game changes between steps. A second search keeps only those earlier hits that now
		// hold 150.
		memory("1000 2 150", "1004 2 100");
		ok(tap(R.id.list, 0), "150");
		assertEquals(Arrays.asList("00001000: 150"), rows(R.id.found_list));
	}

	@Test
	public void lowLevelAnalysisNarrowsWithTheFourButtons() throws Exception {
		// Low Level Analysis takes every entry without a value, so all three are found.
		list(R.id.list).performItemClick(null, 1, 1);
		idle();
		assertEquals("3 Found", title());

		// Not keeps the entries that changed: 1000 went from 100 to 150 and 1008 from 3 to 2,
		// while 1004 stayed at 100 and drops out. Large then keeps 1000, which rose from 150 to
		// 160, and drops 1008, which fell from 2 to 1. Same keeps the unchanged 160, and Small
		// keeps 120, which is below 160.
		memory("1000 2 150", "1004 2 100", "1008 0 2 Player lives");
		click(R.id.not);
		assertEquals("2 Found", title());
		memory("1000 2 160", "1004 2 100", "1008 0 1 Player lives");
		click(R.id.large);
		assertEquals(Arrays.asList("00001000: 160"), rows(R.id.found_list));
		click(R.id.same);
		assertEquals("1 Found", title());
		memory("1000 2 120", "1004 2 100", "1008 0 1 Player lives");
		click(R.id.small);
		assertEquals(Arrays.asList("00001000: 120"), rows(R.id.found_list));
	}

	@Test
	public void inputNameIsANoticeOnly() throws Exception {
		AlertDialog notice = tap(R.id.list, 2);
		assertEquals("New Feature", shadowOf(notice).getTitle().toString());
		assertEquals(OPTIONS, rows(R.id.list));
	}

	@Test
	public void modifyWritesTheGameAndShowsTheNewValue() throws Exception {
		ok(tap(R.id.list, 0), "100");
		AlertDialog modify = tap(R.id.found_list, 0);
		assertEquals("Modify", shadowOf(modify).getTitle().toString());
		// The Modify prompt adds the entry's width to its range.
		assertEquals("0 ~ 4294967295  (4-bytes)", shadowOf(modify).getMessage().toString());
		ok(modify, "777");
		assertEquals(Arrays.asList("00001000: 777", "00001004: 100"), rows(R.id.found_list));
		// The write reached the game: the first memory line now holds 777.
		assertEquals("1000 2 777", Files.readAllLines(file.toPath()).get(0));
	}

	/**
	 * A value at the cap is kept. One past it is rejected whole, which leaves the field empty.
	 */
	private void assertCap(AlertDialog dialog, String max, String over) {
		field(dialog).setText(max);
		assertEquals(max, field(dialog).getText().toString());
		field(dialog).setText(over);
		assertEquals("", field(dialog).getText().toString());
	}

	@Test
	public void fieldsTakeDigitsUpToTheCapAndNamedRowsShowTheirAddress() throws Exception {
		AlertDialog search = tap(R.id.list, 0);
		EditText number = field(search);
		// After a leading zero no further digit is taken, and text with a non-digit is rejected.
		number.setText("0");
		number.append("1");
		assertEquals("0", number.getText().toString());
		number.setText("12a");
		assertEquals("", number.getText().toString());
		assertCap(search, "4294967295", "4294967296");
		// An empty OK starts no search, so the list stays at rest.
		ok(search, "");
		assertEquals(OPTIONS, rows(R.id.list));

		trickle();
		memory("2000 0 7 Player lives", "2004 1 7", "2008 2 7 score");
		ok(tap(R.id.list, 0), "7");
		// A row with a class and name shows only the name. Rows without one show their address,
		// and the Modify message gives class.name.
		assertEquals(Arrays.asList("lives: 7", "00002004: 7", "score: 7"), rows(R.id.found_list));
		AlertDialog lives = tap(R.id.found_list, 0);
		assertEquals("Modify 00002000", shadowOf(lives).getTitle().toString());
		assertEquals("Player.lives\n0 ~ 255  (1-byte)", shadowOf(lives).getMessage().toString());
		assertCap(lives, "255", "256");
		// A type-1 entry caps at 65535, the 2-byte limit. Type 0 caps at 255.
		assertCap(tap(R.id.found_list, 1), "65535", "65536");
		AlertDialog score = tap(R.id.found_list, 2);
		assertEquals("score\n0 ~ 4294967295  (4-bytes)", shadowOf(score).getMessage().toString());
	}

	@Test
	public void overAHundredFoundKeepsTheButtonsAndNoneFoundHidesBothLists() throws Exception {
		String[] many = new String[101];
		for (int i = 0; i < many.length; i++)
			many[i] = Integer.toHexString(0x3000 + 4 * i) + " 2 9";
		memory(many);
		ok(tap(R.id.list, 0), "9");
		assertEquals("101 Found", title());
		// With more than 100 hits the found list is hidden, but the narrowing buttons stay
		// visible.
		assertEquals(View.GONE, shown(R.id.found_list));
		assertEquals(View.VISIBLE, shown(R.id.small));

		// No entry holds 12345, so zero hits hide both lists and the buttons.
		ok(tap(R.id.list, 0), "12345");
		assertEquals("0 Found", title());
		assertEquals(View.GONE, shown(R.id.list));
		assertEquals(View.GONE, shown(R.id.small));
		assertEquals(View.GONE, shown(R.id.found_list));
	}

	@Test
	public void lockKeepsTheValueInTestMode() throws Exception {
		// Test mode turns the title red and shows a lock box on each found row.
		overlay._test(true, false);
		ok(tap(R.id.list, 0), "100");
		assertEquals(Color.RED, ((TextView) overlay.findViewById(R.id.text)).getCurrentTextColor());
		CheckBox box = lockBox(0);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setChecked(true);

		// The game drops the locked entry at 1000 to 5. After Same, the lock has written 100 back,
		// so both rows still match and the file holds 100 again. The box is clear afterwards.
		memory("1000 2 5", "1004 2 100");
		click(R.id.same);
		assertEquals(Arrays.asList("00001000: 100", "00001004: 100"), rows(R.id.found_list));
		assertEquals("1000 2 100", Files.readAllLines(file.toPath()).get(0));
		assertFalse(lockBox(0).isChecked());
	}

	@Test
	public void menuResetsSuspendsAndStops() throws Exception {
		ok(tap(R.id.list, 0), "100");
		choose(0);
		assertEquals("Space Game", title());
		assertEquals(OPTIONS, rows(R.id.list));
		assertEquals(View.GONE, shown(R.id.found_list));

		// Each Suspend choice flips the item's icon, on and then off.
		assertEquals(R.drawable.grid_check_on, shadowOf(choose(2).getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.grid_check_off, shadowOf(choose(2).getIcon()).getCreatedFromResId());

		choose(1);
		assertFalse(overlay.isShowing());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Stop must also end the helper process. This waits up to five seconds for it to exit.
		helper.onExit().get(5, TimeUnit.SECONDS);
	}

	@Test
	public void backIsSwallowedOnlyWhileSearching() throws Exception {
		// Back is ignored while the Low Level Analysis search runs. Once that search finishes,
		// Back closes the overlay.
		list(R.id.list).performItemClick(null, 1, 1);
		back();
		assertTrue(overlay.isShowing());
		idle();
		back();
		assertFalse(overlay.isShowing());
	}

	@Test
	public void lostGameResetsBehindANoticeThatBlocksUntilDismissed() throws Exception {
		ok(tap(R.id.list, 0), "100");
		back();
		// With the memory file gone, the next start finds the game lost.
		file.delete();
		String[] notice = new String[1];
		// The reset notice blocks startCommand until it is dismissed, so another thread acts as
		// the user. It waits for a showing alert dialog other than the overlay, records its
		// message and dismisses it.
		Thread user = new Thread(() -> {
			Dialog d;
			while (!((d = ShadowDialog.getLatestDialog()) instanceof AlertDialog) || d == overlay || !d.isShowing())
				try { Thread.sleep(1); } catch (InterruptedException e) { return; }
			notice[0] = shadowOf((AlertDialog) d).getMessage().toString();
			d.dismiss();
		});
		user.start();
		service.startCommand(0, 2);
		assertEquals("System RESTART game,\nor game STOP!!!\n\nGameCIH: RESET", notice[0]);
		assertEquals(OPTIONS, rows(R.id.list));
	}

	@Test
	public void anotherAppOnTopDuringASearchHidesTheWork() throws Exception {
		ok(tap(R.id.list, 0), "100");
		back();
		putOnTop("com.example.other", "Other", 5151);
		service.startCommand(0, 2);
		assertEquals(View.GONE, shown(R.id.list));
		assertEquals(View.GONE, shown(R.id.same));
		assertEquals(View.GONE, shown(R.id.found_list));
	}

	@Test
	public void testModeEndsByChanceAfterFiveResetsAlwaysAtTheEleventhUnlessKept() throws Exception {
		// Every nextInt returns roll[0]. With 0, test mode outlasts five Resets and ends at the
		// sixth. With 1, it outlasts ten and ends at the eleventh. With the second flag set and a
		// roll of 0, eleven Resets leave it on.
		int[] roll = {0};
		Field random = MyAlertDialog.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random() {
			@Override
			public int nextInt(int bound) {
				return roll[0];
			}
		});
		overlay._test(true, false);
		for (int i = 0; i < 5; i++)
			choose(0);
		assertTrue(overlay.g_test());
		choose(0);
		assertFalse(overlay.g_test());

		roll[0] = 1;
		overlay._test(true, false);
		for (int i = 0; i < 10; i++)
			choose(0);
		assertTrue(overlay.g_test());
		choose(0);
		assertFalse(overlay.g_test());

		roll[0] = 0;
		overlay._test(true, true);
		for (int i = 0; i < 11; i++)
			choose(0);
		assertTrue(overlay.g_test());
	}

	@Test
	public void launcherOnTopIsNoTopActivityUnlessHomeIsAsked() {
		Context context = RuntimeEnvironment.getApplication();
		// A launcher is put on top and registered as the HOME handler. It counts as the top
		// activity only when home is asked for, and its pid is 3030.
		ResolveInfo launcher = putOnTop("com.example.launcher", "Launcher", 3030);
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		assertNull(MyAlertDialog.getTopActivity(context, false));
		assertEquals(3030, MyAlertDialog.getActivityPid(context, MyAlertDialog.getTopActivity(context, true)));
	}

	@Test
	public void helperDyingMidSessionEndsTheProgram() throws Exception {
		ok(tap(R.id.list, 0), "100");
		// Once the helper is dead, the next exchange fails. The dialog must then stop the service
		// and close itself.
		helper.destroy();
		helper.onExit().get(5, TimeUnit.SECONDS);
		overlay.findViewById(R.id.same).performClick();
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf() && !overlay.isShowing());
	}
}
