/*
 * Shows the splash layout, then after a delay opens MainActivity and closes itself; the one
 * handler holds the pending launch so that onDestroy can cancel it.
 */
package com.ixronix.app;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity 
{

	/**
	 * Created with no looper argument, so it posts to the thread building the activity, and the
	 * launch runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Open the main screen after a 3 second splash
        handler.postDelayed(new DelayedMainLauncher(), 3000);
	}

    @Override
    protected void onDestroy() 
	{
        // A splash closed before the delay drops its pending launch
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
	}

    class DelayedMainLauncher implements Runnable
	{
        @Override
        public void run() 
		{
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            finish();
		}
    }
}
