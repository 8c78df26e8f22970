package com.ixronix.app;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity 
{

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
        private final SplashActivity splashActivity = SplashActivity.this;

        @Override
        public void run() 
		{
			Class<?> clazz = null;
            Intent mainIntent;
			try 
			{   
				clazz = Class.forName("com.ixronix.app.MainActivity");
			} 
			catch (ClassNotFoundException e) 
			{
				// A missing class is rethrown unchecked, so it crashes when the delayed task runs,
				// not at launch.
				throw new NoClassDefFoundError(e.getMessage());
			}
			mainIntent = new Intent(splashActivity, clazz);
            splashActivity.startActivity(mainIntent);
            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            splashActivity.finish();
		}
    }
}
