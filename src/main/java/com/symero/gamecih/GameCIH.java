/*
 * Launches the helper program as a child process, hands its output and input to the overlay dialog
 * as binary streams, and shows that dialog as a system alert window on every start command.
 * onCreate builds the dialog that onStartCommand shows, so the order matters. my_exit undoes all
 * of this, closing the dialog first and then ending the process.
 */
package com.symero.gamecih;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The program's start: a service that runs the helper process and floats MyAlertDialog over the
 * app on top. Each start command shows the overlay, so starting it again over a game brings it
 * back.
 */
public class GameCIH extends Service {
	private Process helper = null;
	private MyAlertDialog dialog = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			helper = Runtime.getRuntime().exec("gamecih");
		}
		catch (IOException e) {
			// A launch failure is rethrown unchecked, so onCreate fails before any dialog exists.
			throw new RuntimeException(e);
		}

		dialog = new MyAlertDialog.Builder(this).create();
		dialog.setControler(this, new DataInputStream(helper.getInputStream()),
				new DataOutputStream(helper.getOutputStream()));
		// TYPE_SYSTEM_ALERT lets the dialog float over the game without an activity of this
		// program on top.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		dialog.show();

		// If the system kills the service, it is not recreated, so the helper is not relaunched
		// without a new start.
		return START_NOT_STICKY;
	}

	/**
	 * Ends the program: closes the overlay, ends the helper and stops the service. The dialog
	 * calls it on Stop and on any helper failure, at times from its worker thread.
	 */
	public void my_exit() {
		dialog.dismiss();
		helper.destroy();
		stopSelf();
	}
}
