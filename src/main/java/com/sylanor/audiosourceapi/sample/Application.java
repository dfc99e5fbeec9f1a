/*
 * Sets up process-wide state: the single Application instance, a shared cached thread pool and a
 * lazily bound remote audio-source service. On start, if the saved device type or mode is still
 * empty, a background task works them out from screen size and vendor auth files and stores them
 * in Preferences. Binding begins in onCreate, and onServiceConnected stores the proxy and
 * registers the callback. The callback ends the whole process when a zone's source changes while
 * MainMenu is not in front, unless the other zone is on source 2 with double zone open.
 */
package com.sylanor.audiosourceapi.sample;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import com.sylanor.audiosourceapi.sample.services.bluetoothService;
import com.sylanor.audiosourceapi.sample.utils.Constant;
import com.sylanor.audiosourceapi.sample.utils.Preferences;
import com.sylanor.tv.launcher.audioSourceApi;
import com.sylanor.tv.launcher.audioSourceCallback;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {

	/**
	 * Set only in onCreate; the callback, getAudiosourceapi and unbindservice_audio all
	 * dereference it, so they need onCreate to have run first.
	 */
	public static Application application;

	static public ExecutorService mExecutor = Executors.newCachedThreadPool();

	public static Application getInstance() {

		return application;
	}

	/**
	 * Binder proxy that stays null until onServiceConnected runs, and becomes null again after a
	 * disconnect or unbindservice_audio.
	 */
	private static audioSourceApi audiosourceapi = null;

	private static ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the proxy makes the next getAudiosourceapi call bind again.
			audiosourceapi = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Registering right after connecting is what lets source changes reach this process at
			// all.
			audiosourceapi = audioSourceApi.Stub.asInterface(service);
			try {
				audiosourceapi.registerCallback(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	// Stops the app when the audio source is switched away while it is in the background,
	// unless the other zone still plays source 2 with double zone open.
	static audioSourceCallback.Stub callback = new audioSourceCallback.Stub() {

		@Override
		public void audioSourceChange(int audiosource) throws RemoteException {
			boolean canexit = true;
			// Only sources 1, 3 and 4 can spare the app: e.g. zone one switches to 1 while zone
			// two reads 2 and double zone is open, so canexit turns false and the process keeps
			// running.
			if ((audiosource == 1)
					|| (audiosource == 3)
					|| (audiosource == 4)) {
				if (getInstance().getAudiosourceapi().getAudioSource2() == 2
						&& getInstance().getAudiosourceapi()
								.isDoubleZoneOpen()) {
					canexit = false;
				}
			}
			// The service is stopped before System.exit, so it is shut down explicitly rather than
			// only dying with the process.
			if (!MainMenu.isfront && canexit) {
				Intent intent = new Intent(application, bluetoothService.class);
				application.stopService(intent);
				System.exit(0);
			}
		}

		@Override
		public void audioSource2Change(int audiosource) throws RemoteException {
			boolean canexit = true;
			// Same rule as audioSourceChange with the zones swapped: this reads zone one's source
			// through getAudioSource.
			if ((audiosource == 1)
					|| (audiosource == 3)
					|| (audiosource == 4)) {
				if (getInstance().getAudiosourceapi().getAudioSource() == 2
						&& getInstance().getAudiosourceapi()
								.isDoubleZoneOpen()) {
					canexit = false;
				}
			}
			if (!MainMenu.isfront && canexit) {
				Intent intent = new Intent(application, bluetoothService.class);
				application.stopService(intent);
				System.exit(0);
			}
		}

		@Override
		public void doublezonecallback(boolean isopen) throws RemoteException {
		}
	};

	public static void unbindservice_audio() {
		try {
			if (audiosourceapi != null) {
				audiosourceapi.registerCallback(callback);
				application.unbindService(connection);
				audiosourceapi = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binding is asynchronous, so the first call while null only starts bindService and still
	 * returns null; the proxy appears after onServiceConnected, and callers must handle null.
	 */
	public static audioSourceApi getAudiosourceapi() {
		try {
			if (audiosourceapi == null) {
				Intent intent = new Intent();
				intent.setAction("com.sylanor.tv.launcher.ACTION.audiosource");
				intent.setPackage("com.sylanor.tv.launcher");
				application.bindService(intent, connection,
						Context.BIND_AUTO_CREATE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return audiosourceapi;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			if (application == null) {
				application = this;
			}
			// Detection runs only while either value is empty; if the mode never gets saved,
			// detection repeats on every start.
			if (Preferences.getDeviceType().isEmpty()
					|| Preferences.getDeviceMode().isEmpty()) {
				mExecutor.execute(new Runnable() {
					@Override
					public void run() {
						DisplayMetrics dm = getApplicationContext()
								.getResources().getDisplayMetrics();
						int width = dm.widthPixels;
						int height = dm.heightPixels;
						String authinfo = loadFromAuthFile("authorization.txt", "GB2312");// 读取固化的信息文件
						// Screens at most 500 pixels in both width and height take this branch,
						// e.g. 480x480 does and 1024x600 does not; markers are tested in order and
						// the first contains match wins.
						if (width <= 500 && height <= 500) {
							if (authinfo.contains("YJY2023-3566")) {
								Preferences.saveDeviceType("rk3566");
							} else if (authinfo.contains("YJYDFZTI5")) {
								Preferences.saveDeviceType("I5");
							} else if (authinfo.contains("YJYU5")||authinfo.contains("YJY4INCH2020U6")) {
								Preferences.saveDeviceType("U6-2mic");
							} else {
								Preferences.saveDeviceType("U6");
							}
						} else {
							// Larger screens need the vendor text in the auth file; without it the
							// type is chosen by API level alone, N or later giving DFZTYK.
							if (authinfo.contains("亿佳音")) {
								if (authinfo.contains("YJY2023-3566")) {
									Preferences.saveDeviceType("rk3566");
								} else if (authinfo.contains("YJY7INCHrk3128")) {
									Preferences.saveDeviceType("rk3128");
								} else if (authinfo.contains("YJY8INCH2020U9")) {
									Preferences.saveDeviceType("U9");
								} else if (authinfo.contains("YJYU5")||authinfo.contains("YJY4INCH2020U6")) {
									Preferences.saveDeviceType("U6-2mic");
								} else if (authinfo.contains("YK7INCH2018")) {
									Preferences.saveDeviceType("U8");
								} else if (authinfo.contains("Y150012")) {
									Preferences.saveDeviceType("188");
								} else if (authinfo.contains("Y160013")) {
									Preferences.saveDeviceType("188");
								} else if (authinfo.contains("Y160011")) {
									// This marker is split further by whether that package is
									// installed.
									if (!Constant.isApplicationAvilible("com.dfzt.btmusic")) {
										Preferences.saveDeviceType("86D");
									} else {
										Preferences.saveDeviceType("86E");
									}
								} else if (authinfo.contains("Y170011")) {
									Preferences.saveDeviceType("168");
								} else if (authinfo.contains("YJYDFZTYK")) {
									Preferences.saveDeviceType("DFZTYK");
								} else if (authinfo.contains("Y190011")) {
									Preferences.saveDeviceType("YJYSFQ7INCH");
								} else {
									Preferences.saveDeviceType("unknow");
								}
							} else {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									Preferences.saveDeviceType("DFZTYK");
								} else {
									Preferences.saveDeviceType("unknow");
								}
							}
						}
						// A missing file comes back as an empty string, so parsing is skipped and
						// no mode is saved.
						String strInfo = loadFromAuthFile("AboutDeviceInfo.txt", "UTF-8");// 读取固化的信息文件
						if (strInfo != null && !strInfo.isEmpty()) {
							try {
								// 把Json信息转换为JSONObject对象
								JSONObject About = new JSONObject(strInfo);
								if (About.has("model_eng")) {
									String deviceMode = About
											.optString("model_eng");
									Preferences.saveDeviceMode(deviceMode
											.toLowerCase());
								}
							} catch (JSONException e) {
								e.printStackTrace();

							}
						}
					}
				});
			}
			// Binding starts at launch, so the proxy is often connected before any caller asks for
			// it.
			getAudiosourceapi();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reads a file from a fixed vendor directory and decodes it with the given charset; it returns
	 * an empty string when the file is absent or any exception occurs, so callers can run contains
	 * on the result without a null check.
	 */
	private String loadFromAuthFile(String path, String codeType) {
		String result = "";
		String file = "/system/vendor/auth/" + path;
		try {
			File authFile = new File(file);
			if (authFile.exists()) {
				byte[] bytes = new byte[(int) authFile.length()];
				FileInputStream fin = new FileInputStream(authFile);
				fin.read(bytes);
				fin.close();
				result = new String(bytes, codeType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
