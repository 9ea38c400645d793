/*
 * Shows the splash layout, prepares the app's video folders under its external files directory,
 * and after three seconds replaces itself with the Authenticate screen. Folder creation runs
 * before the timer is scheduled, and everything in onCreate sits in one try block. So if an
 * earlier step throws, the timer is never posted and the splash stays on screen. mContext is set
 * first because makeVideosFolder and splashLogo both read it.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class SplashScreen extends AppCompatActivity {
	Context mContext;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			this.mContext = this;
			setContentView(R.layout.splash_screen3d);
			getSupportActionBar().hide();
			makeVideosFolder();
			timer(3000);
			setColors();
		}catch(Exception e){
			Log.e("Exception","File write failed: " + e.toString());
		}
	}

	/**
	 * Posts the hand-off on a Handler created on the calling (main) thread, so it fires after
	 * counter milliseconds: onCreate passes 3000, giving three seconds. finish() removes the
	 * splash so Back does not return to it.
	 */
	public void timer(int counter){
		try{
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					Intent mainIntent = new Intent(SplashScreen.this,Authenticate.class);
					SplashScreen.this.startActivity(mainIntent);
					SplashScreen.this.finish();
				}
			}, counter); //number is the time in miliseconds
		}catch(Exception e){
			Log.e("Exception","File write failed: " + e.toString()); 
			Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
    }

	public boolean makeVideosFolder(){
		// The trailing slash lets ".nomedia" be appended directly when building the marker file's
		// path below.
		String RootDir = mContext.getExternalFilesDir(null)+File.separator+"PTDVideos/";
		File RootFile = new File(RootDir);
		// mkdir returns false when the folder already exists, so the second call only retries a
		// failed first attempt.
		RootFile.mkdir();
		if(!RootFile.exists()){
			RootFile.mkdir();
		}
		// This folder gets no .nomedia marker; only the PTDVideos folder does.
		String compRootDir = mContext.getExternalFilesDir(null)+File.separator+"PTDCompVideos";
		File compRootFile = new File(compRootDir);
		if(!compRootFile.exists()){
			compRootFile.mkdir();
		}
		boolean hasNoMedia = false;
		try{
			// A ".nomedia" file makes Android's media scanner skip the folder, so the saved videos
			// do not show up in gallery apps.
			File myFile = new File(RootDir+".nomedia");
			if(!myFile.exists()){
				myFile.createNewFile();
				FileOutputStream FOut = new FileOutputStream(myFile);
				OutputStreamWriter myOutWriter =new OutputStreamWriter(FOut);
				myOutWriter.append("nomedia");
				myOutWriter.close();
				FOut.close();
				hasNoMedia = true;
			}else{
				hasNoMedia = true;
			}
		}catch(Exception e){

		}
		// True when the marker already existed or was just written; false only when creating or
		// writing it threw, since the exception is swallowed.
		return hasNoMedia;
	}

	public void setColors(){
		splashLogo((ImageView) findViewById(R.id.splash_logo));
		new CustomColors(mContext).updateBackgroundImage(findViewById(R.id.background_layout));
	}

	/**
	 * Shows the custom logo only when the "usingCustomLogo" preference is exactly "1" and
	 * custom_splash_logo.png exists in the PTDVideos folder; otherwise the ImageView is left as it
	 * was.
	 */
	public void splashLogo(ImageView logo){
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		String usingCLogo = prefs.getString("usingCustomLogo","");
		if(usingCLogo.equals("1")){
			String logoFile = "custom_splash_logo.png";
			String RootDir =  mContext.getExternalFilesDir(null)+File.separator+"PTDVideos";
			String pathName = RootDir+ "/"+logoFile;
			File file = new File(pathName);
			if(file.exists()){
				Bitmap bmp =BitmapFactory.decodeFile(pathName);
				logo.setImageBitmap(bmp);  
			}
		}
	}
}
