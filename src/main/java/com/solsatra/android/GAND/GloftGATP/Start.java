/*
 * Launcher activity that configures the game engine and wrapper through static flags, then builds
 * a black full-screen layout and starts post-layout and Pt work. A logcat process writes the
 * device log to the app's external files folder until onDestroy destroys it. The activity is
 * published in the static instance, contentActivity and GameState.activity fields.
 */
package com.solsatra.android.GAND.GloftGATP;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import game.engine.app.BaseActivity;
import game.engine.app.GameState;
import game.engine.graphics.ScreenScaler;
import com.solsatra.android.wrapper.WrapperConfig;
import com.solsatra.android.wrapper.WrapperRuntime;
import com.solsatra.android.wrapper.WrapperInit;

public class Start extends BaseActivity
{
	public static Start instance;

	public PlatformController platformController;
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		// Any failure here, including the exec, is ignored and leaves logcatProcess null, which
		// onDestroy checks.
		try {
			// Concatenating with an empty string turns a null directory into the text null instead
			// of throwing.
			String appFolderPath = getApplicationContext().getExternalFilesDir(null) + "";
			File appFolder = new File(appFolderPath);
			if (!appFolder.exists()) {
				appFolder.mkdirs();
			}
			// Dump the device log into the app's external files folder
			logcatProcess = Runtime.getRuntime().exec("logcat -f "+appFolderPath+"/Logcat.txt");
		} catch (Exception ex) {
		}
		contentActivity = this;
        GameState.activity = this;
		WrapperConfig.screenOrientation = "sensorLandscape";
        ScreenScaler.setScale(1.0F, 1.0F);
		// Both flags compare an empty string with a fixed name, so both are false.
		WrapperConfig.singleAxisAutoAlign = "".compareTo("Single_axis_auto_align") == 0;
		WrapperConfig.multipleAxisAutoAlign =	"".compareTo("Multiple_axis_auto_align") == 0;
		ScreenScaler.setStretchEnabled(false);
		ScreenScaler.setFilterEnabled(false);
		ScreenScaler.setSoftKeyCode(-7);
		ScreenScaler.setBackKeyCode(-8);
		GameState.showFps = false;
		GameState.useOpenGl = false;
		GameState.useFullScreen = true;
		GameState.useTouchKeyboard = false;
		GameState.useVirtualKeypad = false;
		GameState.useMultiTouch = true;
		GameState.useTouch = true;
		GameState.useTrackball = false;
		GameState.useAccelerometer = false;
		GameState.frameDelay = 0x5;
		WrapperConfig.useHardwareKeys = false;
		WrapperConfig.useDebugLog = false;
		WrapperConfig.useSplash = false;
		WrapperConfig.useLoadingScreen = false;
		WrapperConfig.useCustomFont = false;
		WrapperConfig.useLowMemoryMode = false;
		// The two strings are equal, so this is true, and LinkDownloadTask then locks sensor
		// landscape.
		WrapperConfig.sensorLandscape = "sensorLandscape".compareTo("sensorLandscape") == 0;
		WrapperRuntime.screenOffsetX = 0x0;
		WrapperRuntime.screenOffsetY = 0x0;
		WrapperRuntime.marginLeft = 0x0;
		WrapperRuntime.marginTop = 0x0;
		WrapperRuntime.marginRight = 0x0;
		GameState.useVibration = false;
		GameState.useAds = false;
		GameState.useBilling = false;
		GameState.useSound = true;
		WrapperConfig.platformCode = "GAND";
		WrapperConfig.useTestServer = false;
		GameState.useKeyboard = false;
		GameState.usePointerDrag = false;
		GameState.useBackKey = true;
		WrapperConfig.platformCode = "GAND";
		GameState.VERSION = "11900";
		GameState.versionName = "1.1.9";
		WrapperConfig.orientationMode = 0x2;
		WrapperConfig.useGamepad = false;
		WrapperConfig.useExternalStorage = false;
		WrapperConfig.useCloudSave = false;
		WrapperConfig.keepScreenOn = true;
		WrapperConfig.startDelay = 0x0;
		GameState.useLogging = false;
		WrapperConfig.viewportX = 0x0;
		WrapperConfig.viewportY = 0x0;
		// On a relaunch only the base onCreate runs; wrapper init, the layout, the insets listener
		// and Pt init are all skipped.
		if(WrapperRuntime.isRelaunch(this, ""))
		{
			super.onCreate(savedInstanceState);
		} else
		{
			super.onCreate(savedInstanceState);
			// kitKatOrHigher is only set to true here, on API 19 and later, and is never reset in
			// this method.
			if(android.os.Build.VERSION.SDK_INT >= 19)
				WrapperConfig.kitKatOrHigher = true;
			WrapperInit.init(this);
			GameState.wrapperStarted = true;
			WrapperConfig.extraParams = "";
			WrapperConfig.extraConfig = "";
			WrapperConfig.useExtraParams = false;
			LinearLayout linearLayout = new LinearLayout(this);
            instance = this;
			textView = new TextView(this);
			// MATCH_PARENT in both directions makes the text view fill the horizontal layout.
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			linearLayout.addView(textView, params1);
			linearLayout.setBackgroundColor(Color.parseColor("#FF000000"));
			textView.setBackgroundColor(Color.parseColor("#FF000000"));
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			linearLayout.setLayoutParams(params2);
			setContentView(linearLayout);
			// The insets listener is attached only on API 28 and later; older devices get none.
			if(Build.VERSION.SDK_INT >= 28)
			{
				InsetsListener insetsListener = new InsetsListener(this);
				linearLayout.setOnApplyWindowInsetsListener(insetsListener);
			}
			Runnable r = new PostLayoutTask(this);
			// post queues PostLayoutTask on the view's message queue, so it runs after the current
			// onCreate finishes.
			textView.post(r);
			// Pt.init starts its background task only on the first call in the process.
			Pt.getInstance().init();
		}
	}

	protected void onDestroy()
	{
		// Null when the logcat exec failed.
		if(logcatProcess != null)
		{
			logcatProcess.destroy();
		}
		super.onDestroy();
	}

	protected void onPause()
	{
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
		try
		{
			// Blocks the UI thread for one second on every resume.
			Thread.sleep(1000L);
		}
		catch(Exception exception) { }
	}

	View textView;
	Process logcatProcess;
	public static Start contentActivity = null;
}
