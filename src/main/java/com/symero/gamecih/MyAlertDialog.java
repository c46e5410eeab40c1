package com.symero.gamecih;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Overlay dialog that sends line-based text commands to a helper over my_write and reads int
 * replies from my_read. All state is static, so every instance shares one session. Any I/O failure
 * ends the program through gamecih.my_exit().
 */
public class MyAlertDialog extends AlertDialog {
	private static Handler _messageHandler;
	private static boolean _test = false;
	private static boolean _test_k = false;
	private static int _test_c = 0;
	private static final int _TEST_R = 5;
	private static final int _TEST_RR = 10;
	private static Context mContext = null;
	private static Random random = null;
	private static GameCIH gamecih = null;
	private static DataInputStream my_read = null;
	private static DataOutputStream my_write = null;
	private static final int MY_MENU = 0;
	private static final int MY_MENU_RESET = 0;
	private static final int MY_MENU_SUSPEND_GAME = 2;
	private static final int MY_MENU_STOP = 1;
	private static final String searching = "Searching...";
	private static final String no_found_win = "No Top Window";
	private static final String game_lost = "System RESTART game,\nor game STOP!!!\n\nGameCIH: RESET";
	private static ActivityInfo top_activityInfo = null;
	private static int top_win_pid = 0;
	private static ActivityInfo hackActivityInfo = null;
	private static final int MY_STEP = 0;
	private static final int MY_STEP_READY = 0;
	private static final int MY_STEP_SEARCH = 1;
	private static int my_step = MY_STEP_READY;
	private static final int MY_LV = 0;
	private static final int MY_LV_HIGH_SEARCH = 0;
	private static final int MY_LV_LOW_SEARCH = 1;
	private static final int MY_LV_NAME_SEARCH = 2;
	private static final String my_option[] = new String[] {
			"Input Number",
			"Low Level Analysis",
			"Input Name"
	};
	private static ListView lv = null;
	private static ListView found_lv = null;
	private static ArrayAdapter<String> mAdapter = null;
	private static MyArrayAdapter mFoundAdapter = null;
	private static String my_output = null;
	private static final int MAX_CAN_MODIFY = 100;
	private static int[] my_found_items_addr = null;
	private static String[] my_found_items_class_name = null;
	private static String[] my_found_items_name = null;
	private static int[] my_found_items_value = null;
	private static boolean[] my_found_items_lock = null;
	private static int[] my_found_items_type = null;
	private static final int FOUND_1_BYTE = 0;
	private static final int FOUND_2_BYTE = 1;
	private static final int FOUND_4_BYTE = 2;
	private static final int FOUND_FLOAT = 3;
	private static String[] my_found_items = null;
	private static int my_found_count = 0;
	private static Handler hSearching = null;
	private static final int SEARCHING_NONE = 0;
	private static final int SEARCHING_START = 1;
	private static final int SEARCHING_SHOW = 2;
	private static int searchingStep = MyAlertDialog.SEARCHING_NONE;
	private static boolean suspendGame = false;
	private static boolean _messageOver = false;

	protected MyAlertDialog(Context context) {
		super(context);
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		my_init();
	}

	@Override
	public void onStart() {
		super.onStart();
		myStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while a search is in progress, so the dialog stays open until
		// hSearching returns the step to NONE.
		if (searchingStep != MyAlertDialog.SEARCHING_NONE && keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(MY_MENU, MY_MENU_RESET, 0, "Reset");
		menu.add(MY_MENU, MY_MENU_SUSPEND_GAME, 0, "Suspend Game")
			.setIcon(suspendGame ? R.drawable.grid_check_on : R.drawable.grid_check_off);
		menu.add(MY_MENU, MY_MENU_STOP, 0, "Stop GameCIH");

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;

		// MY_MENU_RESET and MY_MENU_STOP differ from MY_MENU_SUSPEND_GAME only by id; the group is
		// the same.
		switch (item.getItemId()) {
		case MY_MENU_RESET: {
			my_reset();
			myStart();
			result = true;
		}   
		break;
		
		case MY_MENU_SUSPEND_GAME: {
			// The flag is flipped before it is sent, so the icon and the helper get the new state.
			suspendGame = !suspendGame;
			suspendGame(suspendGame);
			if (suspendGame)
				item.setIcon(R.drawable.grid_check_on);
			else
				item.setIcon(R.drawable.grid_check_off);
			result = true;
		}
		break;

		case MY_MENU_STOP: {
			gamecih.my_exit();
			result = true;
		}
		break;
				
		default:
			result = super.onMenuItemSelected(featureId, item);
		}

		return result;
	} 
	
	/**
	 * Looks only at the most recent task. Returns null when home is false and that task is the
	 * launcher, or when nothing resolves.
	 */
	public static ActivityInfo getTopActivity(Context context, boolean home) {
		ActivityInfo activityInfo = null;
		
		if (context != null) {
            PackageManager pm = context.getPackageManager();
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(1, 0);
            ActivityManager.RecentTaskInfo task = tasks.get(0);
            Intent intent = new Intent(task.baseIntent);
            if (task.origActivity != null) 
                intent.setComponent(task.origActivity);
            
            if (!home) { // Check the top window is HOME or not
	            ResolveInfo homeInfo = 
	                pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
	            if (homeInfo != null && 
	                    homeInfo.activityInfo.packageName.equals(intent.getComponent().getPackageName()) && 
	                    homeInfo.activityInfo.name.equals(intent.getComponent().getClassName())) {
	            	return null;
	            }
            }
            
            intent.setFlags((intent.getFlags()&~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // Get the top window
            ResolveInfo tp = pm.resolveActivity(intent, 0);
            activityInfo = tp == null ? null : tp.activityInfo;
        } 
                
        return activityInfo;
	}
	
	/**
	 * Returns the pid of the first running process whose package list contains act's package, or 0
	 * if none does or an argument is null. Packages the PackageManager cannot resolve are skipped.
	 */
	public static int getActivityPid(Context context, ActivityInfo act) {
		if (context == null || act == null)
			return 0;

		ApplicationInfo appInfo = null;
		int pid = 0;
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses() ;
		PackageManager mPm = context.getPackageManager();
        
        for (ActivityManager.RunningAppProcessInfo appProcInfo : procList) {
            if (appProcInfo == null || appProcInfo.pkgList == null)
                continue;

            int size = appProcInfo.pkgList.length;
            for (int i = 0; i < size; i++) {

                try {
                    appInfo = mPm.getApplicationInfo(appProcInfo.pkgList[i], PackageManager.GET_UNINSTALLED_PACKAGES);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                
                if (appInfo != null) {
                	if (act.packageName.compareTo(appInfo.packageName) == 0) {
                		pid = appProcInfo.pid;
                		break;
                	}
                }
            }

            // The inner break leaves only the package loop, so the outer loop stops here.
            if (pid != 0)
            	break;
        }
        
        return pid;
	}
	
	/**
	 * Must be called before the dialog starts, because every handler uses these streams and
	 * gamecih.
	 */
	public void setControler(GameCIH t, DataInputStream input, DataOutputStream output) {
		gamecih = t;
		my_read = input;
		my_write = output;
	}
	
	public boolean g_test() {
		return _test;
	}

	/**
	 * Resets the reset counter used by my_reset. k is stored only when test mode is on.
	 */
	public void _test(boolean t, boolean k) {
		_test = t;

		_test_c = 0;

		_test_k(k);
	}

	public void _test_k(boolean k) {
		if (_test)
			_test_k = k;
	}

	private boolean my_init() {
		random = new Random();

		setContentView(R.layout.gamecih_activity);
		
		ArrayList<String> mStrings = new ArrayList<String>();
		mAdapter = new ArrayAdapter<String>(mContext, R.layout.my_list, mStrings);
		lv = (ListView) findViewById(R.id.list);
		lv.setFocusable(false);
		lv.setFocusableInTouchMode(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For an ArrayAdapter the id equals the row position. READY lists all three
				// options in order, while SEARCH lists only "Input Number", at row 0.
				if (id == MyAlertDialog.MY_LV_HIGH_SEARCH) {
					final EditText tv = new EditText(mContext);
					AlertDialog dialog = new AlertDialog.Builder(mContext).create();
					dialog.setTitle("Search");
					dialog.setMessage("0 ~ 4294967295");
					dialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String s = tv.getText().toString();
							if (s.length() != 0) {
								// The start command with pid and flag is sent only from READY.
								// Later number searches go straight to searching().
								if (my_step == MyAlertDialog.MY_STEP_READY) {
									try {	
										my_write.writeBytes("h\n");
										my_write.writeBytes(Integer.toString(top_win_pid) + "\n");
										my_write.writeBytes((_test ? "1" : "0") + "\n");
										
										my_write.flush();
										
										// The reply value is ignored. Blocking on it keeps each
										// request paired with its reply.
										my_read.readInt();
										
										my_step = MyAlertDialog.MY_STEP_SEARCH;
									}
									catch (Exception e1) {
										gamecih.my_exit();
									}

								}

								searching(s);
							}
						}
					}); 	
					
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					tv.setFilters(new InputFilter[] {
						new InputFilter() {
							@Override
							public CharSequence filter(CharSequence source, int start, int end,
								Spanned dest, int dstart, int dend) {
								return filterMax(source, dest, dstart, dend, "0xffffffff");
							}
						}
					});
					tv.setInputType(InputType.TYPE_CLASS_NUMBER); 
					dialog.setView(tv);
					dialog.show();
				}
				else if (id == MyAlertDialog.MY_LV_LOW_SEARCH) {
					try {	
						my_write.writeBytes("h\n");
						my_write.writeBytes(Integer.toString(top_win_pid) + "\n");
						my_write.writeBytes((_test ? "1" : "0") + "\n");
						
						my_write.flush();
						
						my_read.readInt();
						
						my_step = MyAlertDialog.MY_STEP_SEARCH;
					}
					catch (Exception e1) {
						gamecih.my_exit();
					}

					searching("=");
				}
				else if (id == MyAlertDialog.MY_LV_NAME_SEARCH) {
					AlertDialog dialog = new AlertDialog.Builder(mContext).create();
					dialog.setTitle("New Feature");
					dialog.setMessage("New feature coming in next version" +
							"\n\n" +
							"Search for the name you want to modify" +
							"(Ex. Search for \"score\" string, you can find score value in the game)");
					dialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
				}
			}
		});
		lv.setTextFilterEnabled(true);
		lv.setAdapter(mAdapter);
		lv.setClickable(false);
		
		Button sameBT = (Button) findViewById(R.id.same);
		Button notBT = (Button) findViewById(R.id.not);
		Button largeBT = (Button) findViewById(R.id.large);
		Button smallBT = (Button) findViewById(R.id.small);
		sameBT.setFocusable(false);
		sameBT.setFocusableInTouchMode(false);
		notBT.setFocusable(false);
		notBT.setFocusableInTouchMode(false);
		largeBT.setFocusable(false);
		largeBT.setFocusableInTouchMode(false);
		smallBT.setFocusable(false);
		smallBT.setFocusableInTouchMode(false);

		sameBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searching("=");
			}
		});

		notBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searching("!");
			}
		});

		largeBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searching("+");
			}
		});

		smallBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searching("-");
			}
		});
		
		// Fixed-size parallel arrays; counts above MAX_CAN_MODIFY are never listed.
		my_found_items = new String[MAX_CAN_MODIFY];
		my_found_items_addr = new int[MAX_CAN_MODIFY];
		my_found_items_class_name = new String[MAX_CAN_MODIFY];
		my_found_items_name = new String[MAX_CAN_MODIFY];
		my_found_items_value = new int[MAX_CAN_MODIFY];
		my_found_items_lock = new boolean[MAX_CAN_MODIFY];
		my_found_items_type = new int[MAX_CAN_MODIFY];
		clean_lock_display();

		ArrayList<String> mFoundStrings = new ArrayList<String>();
		mFoundAdapter = new MyArrayAdapter(mContext, R.layout.my_found, mFoundStrings);

		found_lv = (ListView) findViewById(R.id.found_list);
		found_lv.setFocusable(false);
		found_lv.setFocusableInTouchMode(false);
		found_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes the parallel my_found_items_* arrays, which are filled
				// in order 0..count-1.
				final int my_select = (int)id;
				final EditText tv = new EditText(mContext);
				AlertDialog dialog = new AlertDialog.Builder(mContext).create();
				
				String sModify = "";
				switch (my_found_items_type[my_select]) {
				case MyAlertDialog.FOUND_1_BYTE:
					sModify = "0 ~ 255  (1-byte)";
					break;

				case MyAlertDialog.FOUND_2_BYTE:
					sModify = "0 ~ 65535  (2-bytes)";
					break;

				case MyAlertDialog.FOUND_4_BYTE:
					sModify = "0 ~ 4294967295  (4-bytes)";
					break;

				case MyAlertDialog.FOUND_FLOAT:
					sModify = "0 ~ 4294967295  (float)";
					break;

				default:
					break;
				}

				// The address title and the qualified name appear only for named entries. The dot
				// is added only when a class name exists.
				if (my_found_items_name[my_select].length() != 0) {
					dialog.setTitle("Modify " + get08x(my_found_items_addr[my_select]));
					dialog.setMessage(my_found_items_class_name[my_select] +
							(my_found_items_class_name[my_select].length() != 0 ? "." : "") +
							my_found_items_name[my_select] + "\n" +
							sModify);
				}
				else {
					dialog.setTitle("Modify");
					dialog.setMessage(sModify);	
				}

				dialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String s = tv.getText().toString();
						if (s.length() != 0) {
							try {
								my_write.writeBytes("m\n");
								// The row index is sent, not the address.
								my_write.writeBytes(Integer.toString(my_select) + "\n");
								my_write.writeBytes(s + "\n");
								my_write.flush();
								my_read.readInt();
							}
							catch (Exception e) {
								gamecih.my_exit();
							}
							
							// Refetches the results so the list shows the new value.
							showMyWindow();
						}
					}
				}); 
				
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				
				String _sMax = "";
				switch (my_found_items_type[my_select]) {
				case MyAlertDialog.FOUND_1_BYTE:
					_sMax = "0xff";
					break;

				case MyAlertDialog.FOUND_2_BYTE:
					_sMax = "0xffff";
					break;

				case MyAlertDialog.FOUND_4_BYTE:
					_sMax = "0xffffffff";
					break;

				case MyAlertDialog.FOUND_FLOAT:
					_sMax = "0xffffffff";
					break;

				default:
					break;
				}
				
				final String sMax = _sMax;
				tv.setFilters(new InputFilter[] {
						new InputFilter() {
							@Override
							public CharSequence filter(CharSequence source, int start, int end,
									Spanned dest, int dstart, int dend) {
								return filterMax(source, dest, dstart, dend, sMax);
							}
						}
				});
				tv.setInputType(InputType.TYPE_CLASS_NUMBER); 
				dialog.setView(tv);
				dialog.show();
			}
		});
		found_lv.setTextFilterEnabled(true);
		found_lv.setAdapter(mFoundAdapter);
		found_lv.setClickable(false);
		
		// Created while my_init runs, so results are read on that thread. The first message moves
		// START to SHOW, which releases the worker loop in searching(). The second message arrives
		// after the command is written; it reads the results and returns to NONE.
		hSearching = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (searchingStep) {
				case MyAlertDialog.SEARCHING_START:
					searchingStep = MyAlertDialog.SEARCHING_SHOW;
					break;

				case MyAlertDialog.SEARCHING_SHOW:
					_getFoundCleanLockShowMyWindow();
					
					searchingStep = MyAlertDialog.SEARCHING_NONE;					
					break;
				}
			}
		};
		
		return true;
	}
	
	/**
	 * Zero-pads to 8 hex digits: 0x1a2b gives "00001a2b", and negatives already give 8 digits (-1
	 * gives "ffffffff").
	 */
	private String get08x(int value) {
		StringBuffer hex = new StringBuffer();
		
		String s = Integer.toHexString(value);
		int len = 8 - s.length();
		for (int i = 0; i < len; i++)
			hex.append("0");
		hex.append(s);
		
		return hex.toString();
	}

    /**
     * Returns null to accept the insertion and "" to reject it. The check runs on the old text
     * with the insertion in place of dstart..dend. A leading zero is rejected unless the whole text
     * is "0", and non-digits are rejected. The value must not exceed sMax: "0xff" decodes to 255,
     * so "256" is refused. A long holds 4294967295, which an int cannot.
     */
    private CharSequence filterMax(CharSequence source, Spanned dest, int dstart, int dend, String sMax) {
        if (source.length() == 0)
            return null;
        
        String s = dest.subSequence(0, dstart).toString() + source + dest.subSequence(dend, dest.length());
        
        if (s.length() != 1) {
	        if (s.charAt(0) == '0')
	        	return "";
        }
        
        for (int i = 0; i < s.length(); i++)
        	if (!Character.isDigit(s.charAt(i)))
        		return "";
        
        long now = Long.valueOf(s).longValue();
        long max = Long.decode(sMax);
        if (now > max)
            return "";
        
        return source;
    }

	/**
	 * In READY the current top activity becomes the target. In SEARCH, if a different package is
	 * on top, every work view is hidden. Always returns true.
	 */
	private boolean _showMyWindow() {
		boolean sameGame = true;
		if (my_step == MyAlertDialog.MY_STEP_READY)
			hackActivityInfo = top_activityInfo;
		else if (my_step == MyAlertDialog.MY_STEP_SEARCH) {
			if (hackActivityInfo.packageName.compareTo(top_activityInfo.packageName) != 0) 
				sameGame = false;
		}
		
		setHackGame();
		
		mAdapter.clear();
		mFoundAdapter.clear();
		
		if (my_step == MyAlertDialog.MY_STEP_READY) {
			mAdapter.add(my_option[MyAlertDialog.MY_LV_HIGH_SEARCH]);
			mAdapter.add(my_option[MyAlertDialog.MY_LV_LOW_SEARCH]);
			mAdapter.add(my_option[MyAlertDialog.MY_LV_NAME_SEARCH]);

			lv.setVisibility(View.VISIBLE);
			
			showLowLevelButton(View.GONE);
			
			found_lv.setVisibility(View.GONE);
		}
		else if (my_step == MyAlertDialog.MY_STEP_SEARCH) {
			if (sameGame) {
				if (my_found_count != 0) {
					mAdapter.add(my_option[MyAlertDialog.MY_LV_HIGH_SEARCH]);

					lv.setVisibility(View.VISIBLE);
					
					showLowLevelButton(View.VISIBLE);
				}
				else {
					lv.setVisibility(View.GONE);
					
					showLowLevelButton(View.GONE);
				}
				
				// More than MAX_CAN_MODIFY results hide the list but keep the compare buttons, so
				// the search can still be narrowed.
				if (my_found_count == 0 || my_found_count > MAX_CAN_MODIFY) {
					found_lv.setVisibility(View.GONE);
					return true;
				}
				
				for (int i = 0; i < my_found_count; i++)
					mFoundAdapter.add(my_found_items[i]);
				found_lv.setVisibility(View.VISIBLE);
			}
			else {
				lv.setVisibility(View.GONE);
				showLowLevelButton(View.GONE);
				found_lv.setVisibility(View.GONE);
			}
		}
		
		return true;
	}

	private void clean_lock_display() {
		for (int i = 0; i < MAX_CAN_MODIFY; i++)
			my_found_items_lock[i] = false;
	}
	
	/**
	 * Reply layout: an int marker, where only 111 is followed by a count and any other marker
	 * means zero found. Each item is an address int, a class-name length and bytes, a name length
	 * and bytes, a value int and a type int. Items are read only for counts 1..MAX_CAN_MODIFY.
	 */
	private void _getFound() {		
		int n;

		// Get Found Items
		try {
			if (my_read.readInt() == 111)
				my_found_count = my_read.readInt();
			else
				my_found_count = 0;

			if (my_found_count != 0 && my_found_count <= MAX_CAN_MODIFY) {
				for (int i = 0; i < my_found_count; i++) {
					my_found_items_addr[i] = my_read.readInt();
					my_found_items_class_name[i] = "";
					n = my_read.readInt();
					if (n != 0) {
						byte[] buf = new byte[n];
						my_read.readFully(buf, 0, n);
						my_found_items_class_name[i] = new String(buf, 0, n);
					}
					my_found_items_name[i] = "";
					n = my_read.readInt();
					if (n != 0) {
						byte[] buf = new byte[n];
						my_read.readFully(buf, 0, n);
						my_found_items_name[i] = new String(buf, 0, n);				
					}
					my_found_items_value[i] = my_read.readInt();
					my_found_items_type[i] = my_read.readInt();
					
					String addr;
					if (my_found_items_name[i].length() != 0)
						addr = my_found_items_name[i];
					else
						addr = get08x(my_found_items_addr[i]);
					
					// Shows the value as unsigned: -1 becomes "0xffffffff", which decodes as
					// 4294967295.
					my_found_items[i] = addr + ": " + Long.toString(Long.decode("0x" + Integer.toHexString(my_found_items_value[i])));
				}
			}
		}
		catch (Exception e) {
			gamecih.my_exit();
		}
		
		// Set even when a read failed; setHackGame uses it as the title in place of the app label.
		my_output = Integer.toString(my_found_count) + " Found";
	}

	private void _getFoundShowMyWindow() {
		_getFound();

		_showMyWindow();
	}
	
	private void _getFoundCleanLockShowMyWindow() {
		clean_lock_display();
		
		_getFoundShowMyWindow();
	}
	
	/**
	 * Asks for fresh items only when a listable result exists; otherwise it redraws from the
	 * current state.
	 */
	private void showMyWindow() {
		if (my_found_count != 0 && my_found_count <= MAX_CAN_MODIFY) {
			// Get Found Items
			try {
				my_write.writeBytes("f\n");
				my_write.flush();
			}
			catch (Exception e) {
				gamecih.my_exit();
			}
	
			_getFoundShowMyWindow();
		}
		else
			_showMyWindow();
	}
	
	/**
	 * hackActivityInfo must be set before this runs. In test mode the title is red.
	 */
	private void setHackGame() {
		PackageManager pm = mContext.getPackageManager();
		ImageView iv = (ImageView)findViewById(R.id.image);
		TextView tv = (TextView)findViewById(R.id.text);

	 	Drawable icon = hackActivityInfo.loadIcon(pm);
		iv.setImageDrawable(icon);
	 	String title = (my_output != null) ? my_output : hackActivityInfo.loadLabel(pm).toString();

		if (_test)
			tv.setTextColor(android.graphics.Color.RED);
		else
			tv.setTextColor(android.graphics.Color.WHITE);
		tv.setText(title);
	}

	private void showLowLevelButton(int show) {
		((Button) findViewById(R.id.same)).setVisibility(show);
		((Button) findViewById(R.id.not)).setVisibility(show);
		((Button) findViewById(R.id.large)).setVisibility(show);
		((Button) findViewById(R.id.small)).setVisibility(show);
	}
	
	private void showWorkView(int show) {
		if (lv != null)
			lv.setVisibility(show);
		
		showLowLevelButton(show);
		
		if (found_lv != null)
			found_lv.setVisibility(show);
	}
	
	private void initDefaultScreen() {
		((ImageView)findViewById(R.id.image)).setImageResource(R.drawable.icon);
		((TextView)findViewById(R.id.text)).setText(R.string.init_text);
		showWorkView(View.GONE);
	}
	
	/**
	 * The command is written on a worker thread. The first message makes the handler run once
	 * before the write, so the "Searching..." text and the hidden views are processed first. The
	 * worker spins in 1 ms sleeps until that happens.
	 */
	private void searching(final String cmd) {		
		((TextView)findViewById(R.id.text)).setText(searching);
		showWorkView(View.INVISIBLE);
		searchingStep = MyAlertDialog.SEARCHING_START;
		Thread t = new Thread() {
			public void run() {
				try {
					Message m = new Message();
					m.what = 0;
					hSearching.sendMessage(m);
					
					while (searchingStep == MyAlertDialog.SEARCHING_START)
						sleep(1);
			
					my_write.writeBytes(cmd + "\n");
					my_write.flush();
					
					m = new Message();
					m.what = 0;
					hSearching.sendMessage(m);
				}
				catch (Exception e) {
					gamecih.my_exit();
				}
			}
		};
		
		t.start();
	}
	
	private void suspendGame(boolean suspend) {
		try {
			my_write.writeBytes("s\n");
			my_write.writeBytes((suspend ? "1" : "0") + "\n");
			my_write.flush();
			
			my_read.readInt();
		}
		catch (Exception e) {
			gamecih.my_exit();
		}
	}
	
	/**
	 * Clears the results and returns to READY. In test mode each reset counts; past 5 resets each
	 * one has a 1-in-5 chance, and the 11th always clears the counter. Test mode is then turned
	 * off unless _test_k is set.
	 */
	private void my_reset() {
		try {
			my_write.writeBytes("r\n");
			my_write.flush();
			
			my_read.readInt();
			
			my_output = null;
			my_found_count = 0;
			
			if (_test) {
				_test_c++;
				if (_test_c > _TEST_RR ||
						(_test_c > _TEST_R && random.nextInt(_TEST_R) == 0)) {
					_test_c = 0;
					if (!_test_k) 
						_test = false;
				}
			}
			
			my_step = MyAlertDialog.MY_STEP_READY;
		}
		catch (Exception e) {
			gamecih.my_exit();
		}
	}
	
	/**
	 * Order matters. The 'a' reply is a pid, and 0 during a search means the target is gone, so
	 * the session resets and a blocking notice is shown. Then the top app is found (home allowed)
	 * and reported with 'p'.
	 */
	private void myStart() {
		initDefaultScreen();
		
		int game_pid = 0;
		try {
			my_write.writeBytes("a\n");
			my_write.flush();
			
			game_pid = my_read.readInt();
		}
		catch (Exception e) {
			gamecih.my_exit();
		}
		if (my_step != MyAlertDialog.MY_STEP_READY && game_pid == 0) {
			my_reset();
			message(game_lost);
		}

		// Get the top activity
		top_activityInfo = getTopActivity(mContext, true);
		if (top_activityInfo == null) {
			((TextView)findViewById(R.id.text)).setText(no_found_win);
		}
		else {
			// Get the top activity application pid
			top_win_pid = getActivityPid(mContext, top_activityInfo);

			// A pid of 0, or this app's own process, is not accepted as a target.
			if (top_win_pid == 0 || top_win_pid == android.os.Process.myPid()) 
				((TextView)findViewById(R.id.text)).setText(no_found_win);
			else {
				try {
					my_write.writeBytes("p\n");
					my_write.writeBytes(Integer.toString(top_win_pid) + "\n");
					my_write.flush();
					
					my_read.readInt();
					
					// Sends the current suspend flag again so it holds after the target is set.
					suspendGame(suspendGame);
				}
				catch (Exception e) {
					gamecih.my_exit();
				}
				
				showMyWindow();
			}
		}
	}

	/**
	 * Shows a notice on its own Looper thread and polls _messageOver every 1 ms. The caller is
	 * blocked until the notice is dismissed.
	 */
	private void message(final String message) {
		_messageOver = false;
		
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				
				_messageHandler = new Handler() {
					@Override
			        public void handleMessage(Message msg) {
						_messageOver = true;
						// Quitting the looper ends the notice thread once the flag is set.
						getLooper().quit();
					}
				};
				
				AlertDialog dialog = new AlertDialog.Builder(mContext).create();
				dialog.setTitle("GameCIH");
				dialog.setMessage(message);
				dialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						Message m = new Message();
						m.what = 0;
						_messageHandler.sendMessage(m);
					}
				});

				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.show();
				
				Looper.loop();
			}
		};
		
		t.start();
		
		while (!_messageOver)
			try { Thread.sleep(1); } catch (InterruptedException e) { };
	}

	/**
	 * Stores the context in the shared mContext used by every dialog here. create() returns the
	 * MyAlertDialog built in the constructor, not the dialog that super.create() builds.
	 */
	public static class Builder extends AlertDialog.Builder {
		private static MyAlertDialog dialog;

		public Builder(Context context) {
			super(context);
			
			mContext = context;
			dialog = new MyAlertDialog(context);
		}

		@Override
		public MyAlertDialog create() {
			super.create();

			return dialog;
		}
	}

	/**
	 * Inflates a fresh row on every call; each checkbox mirrors my_found_items_lock by position.
	 */
	public class MyArrayAdapter extends ArrayAdapter<String> {
		private int my_layout = 0;

		MyArrayAdapter(Context ctxt, int i, ArrayList<String> s) {
			super(ctxt, i, s);

			my_layout = i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			View rowView= inflater.inflate(my_layout, null);

			TextView textView = (TextView) rowView.findViewById(R.id.text);
			textView.setText(getItem(position));

			CheckBox cb = (CheckBox) rowView.findViewById(R.id.checkbox);
			// The stored state is set before the listener is attached, so filling a row sends
			// nothing.
			cb.setChecked(my_found_items_lock[position]);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						// Sends the row position and 1 or 0 for the checked state.
						my_write.writeBytes("l\n");
						my_write.writeBytes(Integer.toString(position) + "\n");
						my_write.writeBytes((isChecked ? "1" : "0") + "\n");
						my_write.flush();

						my_read.readInt();  					
					}
					catch (Exception e) {
						gamecih.my_exit();
					}

					// The local lock state follows the checkbox even when the send failed.
					my_found_items_lock[position] = isChecked;
					buttonView.setChecked(isChecked);
				}
			});

			// Lock checkboxes are shown only in test mode.
			if (!_test) {
				cb.setVisibility(View.GONE);
			}
			else {			
				cb.setVisibility(View.VISIBLE);
			}

			return rowView;
		}
	}

}
