/*
 * Plays an exercise demo video above a live camera preview, lets the user record themselves after
 * a ten-second countdown, then saves the clip, queues it for upload and opens the playback screen.
 * onCreate builds file paths, shows the demo from a local copy or starts a background download,
 * and opens the camera once permission is granted; surfaceCreated then attaches the preview. The
 * record button starts PTDCountDownTimer, whose onFinish resumes the demo and starts
 * MediaRecorder, and the demo's completion listener stops recording, renames the temp file and
 * queues an upload. The Boolean flags and the mCamera and mMediaRecorder fields are shared by all
 * these callbacks and gate which actions are allowed at any moment.
 */
package com.taldarel;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.taldarel.support.FileHelper;
import com.taldarel.support.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements SurfaceHolder.Callback so the camera preview follows the lifecycle of
 * recordSurfaceView's surface.
 */
public class CompVideosRecord extends AppCompatActivity implements SurfaceHolder.Callback {

	PTDUser user;
    CustomColors colors;
	FileHelper fileHelper;
	/**
	 * Parsed from a string extra and used in both video file names and in the upload map.
	 */
	int exerciseId;

    /**
     * custom "1" picks the custom demo source; tempVideoPath is where MediaRecorder writes, and
     * compVideoPath is the kept recording that goToPlay looks for.
     */
    String exerciseName, compVideoPath, tempVideoPath, custom, customVid;

	Context mContext;

	/**
	 * Becomes true once the demo file is stored locally, and recordIfAllReady needs it.
	 */
	Boolean exVidOnSD = false;

	/**
	 * This flag and countdownInProgress block recording and camera switching while either is true.
	 */
	Boolean recordingInProgress = false;
	Boolean countdownInProgress = false;
	/**
	 * Tells openCorrectFacingCameraGingerbread which facing to open; toggled by the switch-camera
	 * toolbar item.
	 */
	Boolean frontCamera = true;
	private Camera mCamera=null;

	private boolean timerHasStarted = false;

    ViewGroup timerLayout;
    TextView timerText;

	private PTDCountDownTimer countDownTimer;
	/**
	 * Countdown lasts 10000 ms and ticks every 1000 ms, so the timer shows 10 down to 1.
	 */
	private final long startTime = 10000;
	private final long interval = 1000;

	private VideoView exVidView;
	private SurfaceView recordSurfaceView;
	private SurfaceHolder recordSurfaceHolder;
    /**
     * Kept from surfaceCreated so cameraCompleteSetup can reattach a newly opened camera after a
     * flip.
     */
    private SurfaceHolder createdSurfaceHolder;

	/**
	 * Makes myStartPreview and myStopPreview do nothing when the preview is already in the wanted
	 * state.
	 */
	private Boolean previewIsRunning = false;

	private MediaRecorder mMediaRecorder;
	private Camera.Parameters parameters;

	/**
	 * Set by the VideoView's prepared listener; recording needs it together with exVidOnSD.
	 */
	private Boolean exVidReady = false;

	/**
	 * Sent with every camera permission request and matched in onRequestPermissionsResult.
	 */
	static final int MY_REQUEST_CODE = 25;

	Toolbar compVidPlayToolbar;

	/**
	 * Filled by AsyncDownloadVideo on its background thread and logged in onPostExecute on the UI
	 * thread.
	 */
	List<Exception> exceptions = new ArrayList<Exception>();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comp_videos_record);

        mContext = this;

		user = new PTDUser(mContext);
		fileHelper = new FileHelper(mContext);
        colors = new CustomColors(mContext);

		Intent exDeats = getIntent();
		// Throws NumberFormatException if the "exerciseId" extra is missing or not numeric, since
		// it arrives as a string.
		exerciseId = Integer.parseInt(exDeats.getStringExtra("exerciseId"));
		// The key spelling "excersiseName" must match the callers, and goToPlay passes it on under
		// the same key.
		exerciseName = exDeats.getStringExtra("excersiseName");
        custom = exDeats.getStringExtra("custom");
        customVid = exDeats.getStringExtra("customVid");
		setTitle(exerciseName);

		recordSurfaceView = (SurfaceView) findViewById(R.id.recordSurfaceView);
		exVidView = (VideoView) findViewById(R.id.exVidView);
		timerLayout = (ViewGroup) findViewById(R.id.timerLayout);
		timerText = (TextView) findViewById(R.id.timerText);
		compVidPlayToolbar = (Toolbar) findViewById(R.id.compVidPlayToolbar);

        // Runs before the camera is set up; when no local copy exists it starts the download and
        // shows its progress dialog.
        setUpExerciseVideo();

		mMediaRecorder = new MediaRecorder();

		// Opens the camera right away if permission is already held; otherwise initCamera runs
		// from onRequestPermissionsResult.
		checkCameraPermission();
 
		String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDCompVideos";
		// For exercise 12 and client 7 this gives .../PTDCompVideos/compVideo12c7.mp4, while the
		// temp file TempCompVideo7.mp4 is named per client only, so every exercise shares it.
		compVideoPath = RootDir + "/compVideo"+ Integer.toString(exerciseId) + "c" + Integer.toString(user.getClientId()) + ".mp4";
		tempVideoPath = RootDir + "/TempCompVideo" + Integer.toString(user.getClientId()) + ".mp4";

		recordSurfaceHolder = recordSurfaceView.getHolder();
		// Registering the callback is what makes surfaceCreated attach the camera preview.
		recordSurfaceHolder.addCallback(this);
		recordSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        setUpToolbar();
        setColors();

	}  

	/* 
	 * Resume Preview
	 */  
	@Override 
	public void onResume() {	
		// Does nothing while the camera is null or the preview is already running.
		myStartPreview();
		super.onResume();
	}  

	/* 
	 * Pause Preview
	 */  
	@Override 
	public void onPause() {  
		// Stops the preview but keeps the camera open; the camera is released only when the
		// surface is destroyed or when leaving for playback.
		myStopPreview();  
		super.onPause();  
	}  

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.just_logout, menu);

		// Both items are added in code after inflating the logout menu and are tinted by
		// CustomColors.
		menu.add(Menu.NONE, R.id.action_home, 1, R.string.select_client).setIcon(R.drawable.ic_menu_home).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem item = menu.findItem(R.id.action_home);
		colors.menuItemColor(item);

		menu.add(Menu.NONE, R.id.back_to_program, 1, R.string.back_to_program).setIcon(R.drawable.ic_menu_paste_holo_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem item2 = menu.findItem(R.id.back_to_program);
		colors.menuItemColor(item2);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

			case R.id.action_logout:
				// resetAndReauth supplies the intent to start, and finish removes this screen from
				// the back stack.
				startActivity(user.resetAndReauth());
				finish();
				result = true;
				break;

			case R.id.action_home:
				goHome();
				result = true;
				break;

			case R.id.back_to_program:
				goProgram();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}  

	public void goHome(){

		Intent byIntent = new Intent(this, MainActivity.class);
		startActivity(byIntent);

	}
	
	public void goProgram(){

		Intent progIntent = new Intent(this, ShowProgram.class);
		startActivity(progIntent);

	}
	
	private void setUpSurfaceViewHeight(MediaPlayer mp) {
		// Posting defers the measurement until after layout, so getWidth and getHeight return the
		// demo view's real size; the record surface is then sized to match it.
		exVidView.post(new Runnable() {
            public void run() {
        		int videoHeight = exVidView.getHeight();
        		int bothWidth = exVidView.getWidth();
 
        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bothWidth,videoHeight);
        		recordSurfaceView.setLayoutParams(params);
            }
        });	
	}
	
	public void setUpExerciseVideo() {
				
		try {
        String videoPath, videoFileName;

            // custom.equals throws if the "custom" extra is absent; the outer catch then logs it
            // and the demo video is never set up.
            if (custom.equals("1")) {
                videoPath = Constants.customExerciseVideoPath + "cvd" + Integer.toString(exerciseId) + ".mp4";
                videoFileName = "cvd" + Integer.toString(exerciseId) + ".mp4";
            } else {
                // For exercise 12 (not custom) the file name is vd12mlow.mp4, which is also the
                // name looked up locally below.
                videoPath = Constants.exerciseVideoPath + "vd" + Integer.toString(exerciseId) + "mlow.mp4";
                videoFileName = "vd" + Integer.toString(exerciseId) + "mlow.mp4";
            }

		String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
		String savedVideoFilePath = RootDir + "/" + videoFileName;

		// A stored copy under PTDVideos skips the download entirely.
		if (fileHelper.fileExists(savedVideoFilePath)) {

			exVidOnSD = true;
			
		}

        exVidView.requestFocus();
        if (exVidOnSD) {

			try {
	    		// The prepared listener registered below then sets exVidReady, sizes the record
	    		// surface and starts playback.
	    		exVidView.setVideoURI(Uri.parse(savedVideoFilePath));
			}	catch(Exception e) {
			
				e.printStackTrace();
                Log.e("PTD", "Set up exercise video: " + e.toString());

                exVidReady = true;
	    		playExerciseVideo();
			}
    	} else {
    		// These keys are read back by AsyncDownloadVideo.doInBackground.
    		Map<String, String> dataMap = new LinkedHashMap<String, String>();
            dataMap.put("url", videoPath);
    		dataMap.put("filename", videoFileName);
    		dataMap.put("filePath", savedVideoFilePath);
	
			AsyncDownloadVideo vidDownloadTask = new AsyncDownloadVideo();
			vidDownloadTask.execute(dataMap);
		}	
	
        // Fires for both the local file and the downloaded file, because both paths go through
        // setVideoURI.
        exVidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
				exVidReady = true;
				setUpSurfaceViewHeight(mp);
				playExerciseVideo();
            }
        });
		
		// The end of the demo video ends the recording, so a recording lasts as long as the
		// remaining demo; the clip is kept and playback opens.
		exVidView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
				if(recordingInProgress) {
					stopRecording(true);
                    goToPlay();
				}
            }
        });	
		
		}	catch(Exception e) {

			e.printStackTrace();
			Log.e("PTD", "Set up exercise video: " + e.toString());

        }	

	}

	private void playExerciseVideo() {
		exVidView.start();
	}

	/**
	 * The preview must stop before the camera is handed to MediaRecorder; init, prepare and start
	 * then follow MediaRecorder's required order, and any RuntimeException releases both camera
	 * and recorder.
	 */
	private void startRecording() {

		try{

            myStopPreview();
			initMediaRecorder();
			prepareMediaRecorder();

			mMediaRecorder.start();
	
		}	catch(RuntimeException e) {
			Log.e("PTD", "Camera failed to start: "+e.getLocalizedMessage());
			releaseCameraAndPreview();
		}

	}

	/**
	 * keepRecording true moves the clip to its final name and queues it; stop() throws if nothing
	 * was recorded, which the catch handles by releasing camera and recorder.
	 */
	private void stopRecording(Boolean keepRecording) {
		try{
		
			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
		
			recordingInProgress = false;
			
			if (keepRecording) {
		
				// Moves the temp recording to the per-exercise name that goToPlay checks for.
				fileHelper.renameFile(tempVideoPath, compVideoPath);			
												
				addVideoToUnuploaded();
			}

        }   catch(Exception e) {
            Log.e("PTD", "Camera failed to stop: "+e.getLocalizedMessage());
            recordingInProgress = false;
            releaseCameraAndPreview();
        }
	
	}
	
	private void initCamera() {

        try {
            // Opens only when no camera is held, so repeated permission callbacks don't open a
            // second one.
            if (mCamera == null) {
                mCamera=openCorrectFacingCameraGingerbread();
            }
        } catch(RuntimeException e) {
            Log.e("PTD", "Camera failed to initialise: " + e.getLocalizedMessage());
            releaseCameraAndPreview();
        }

	}
	
	private void prepareMediaRecorder() {
		try {
            // The recorder shows its preview on the same surface the camera preview used.
            mMediaRecorder.setPreviewDisplay(recordSurfaceHolder.getSurface());
            try {
                mMediaRecorder.prepare();
            } catch (IllegalStateException | IOException e) {
                Log.e("PTD", "Failed to prepare recorder", e);
            }
        } catch(RuntimeException e) {
            Log.e("PTD", "prepareMediaRecorder: " + e.getLocalizedMessage());
            releaseCameraAndPreview();
        }
	}
		
	private void initMediaRecorder() {
		try {
            // Releasing camera and recorder nulls the recorder, so a new one is made here.
            if(mMediaRecorder==null) {
                mMediaRecorder = new MediaRecorder();
            }
            if(mCamera!=null) {
                // Unlocking hands the camera to MediaRecorder; when mCamera is null the recorder
                // opens the default camera itself through VideoSource.DEFAULT.
                mCamera.unlock();
                mMediaRecorder.setCamera(mCamera);
            }

			// Setter order matters: the source must come before the output format, and the format
			// before the encoder, size and file settings, or MediaRecorder throws
			// IllegalStateException.
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264); 

			// 512 kbps at 30 fps and 640x480; a size the device doesn't support makes prepare or
			// start fail.
			mMediaRecorder.setVideoEncodingBitRate(512000);
			mMediaRecorder.setVideoFrameRate(30);
			mMediaRecorder.setVideoSize(640, 480);
		
			mMediaRecorder.setOutputFile(tempVideoPath);
					
			} catch(Exception e) {
			Log.e("PTD", "Media recorder prepare2: " + e.getLocalizedMessage());
				e.printStackTrace();
			releaseCameraAndPreview();
		}
	}

	/* 
	 * Start Preview
	 */   
	public void myStartPreview() {
	
		if (!previewIsRunning) {
		
			if (mCamera != null) {
							
				mCamera.startPreview();
				previewIsRunning = true;
			}
		}
	}
		
	/* 
	 * Drop Preview 
	 */   
	public void myStopPreview() {
		if (previewIsRunning) {
		
			if (mCamera != null) {
				mCamera.stopPreview();
				previewIsRunning = false;
			}
		}
	}
		
	/**
	 * The camera is usually already open from the permission flow; it is reopened here when a
	 * destroyed surface released it, then attached to the new surface and previewed.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
        createdSurfaceHolder = holder;
        initCamera();
        cameraCompleteSetup();
		}

	private void cameraCompleteSetup() {
		try {
		
			if(mCamera!=null) {
				// Reads the parameters and writes them back unchanged.
				Camera.Parameters params = mCamera.getParameters();
				mCamera.setParameters(params);
			
				try {
					// An IOException here is only printed, and the preview is started anyway.
					mCamera.setPreviewDisplay(createdSurfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			
				myStartPreview();
			}
		} catch(Exception e) {

            e.printStackTrace();
            Log.e("PTD", "Surface created Camera failed to initialise: " + e.getLocalizedMessage());
            releaseCameraAndPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
	}  
	
	/* 
	 * Release camera and recorder when the surface goes away
	 */  
	public void surfaceDestroyed(SurfaceHolder holder) {
		// When the surface goes away, camera and recorder are both released and their fields set
		// to null.
		releaseCameraAndPreview();
	}  
		
	/**
	 * Picks a camera size in three passes: match aspect ratio within 0.1 and width at most 1.5
	 * times w, then drop the ratio test, then drop the width cap; each pass keeps the height
	 * closest to h.
	 */
	static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {  
	    final double ASPECT_TOLERANCE = 0.1;  
	    // Example: w=640, h=480 gives 1.333; 1920x1080 fails the width cap (3.0), 800x600 passes
	    // with a height gap of 120, and 640x480 wins with a gap of 0.
	    double targetRatio=(double)w / h; 
        Camera.Size optimalSize= null;
	  
	    // Null comes back only for a null or empty list.
	    if (sizes == null) return optimalSize;
	  
	    double minDiff=Double.MAX_VALUE;
	  
	    int targetHeight=h;
	  
	    // Try to find an size match aspect ratio and size
	    for (Camera.Size size : sizes) {  
	        double ratio=(double) size.width / size.height;
	        // When w is 0 every ratio is infinite and fails here, so the third pass decides.
	        if (size.width / (double) w > 1.5) continue;
	        if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;  
	        if (Math.abs(size.height - targetHeight) < minDiff) {  
	            optimalSize = size;  
	            minDiff = Math.abs(size.height - targetHeight);
	        }  
	    }  
	  
	    // Cannot find the one match the aspect ratio, ignore the requirement
	    if (optimalSize == null) {  
	        minDiff = Double.MAX_VALUE;  
	        for (Camera.Size size : sizes) {
	            if (size.width / (double) w > 1.5) continue;
	            if (Math.abs(size.height - targetHeight) < minDiff) {  
	                optimalSize = size;  
	                minDiff = Math.abs(size.height - targetHeight); 
	            }  
	        }  
	    }  
	  
	    // All else fails make sure we have a preview size
	    if (optimalSize == null) {  
	        minDiff = Double.MAX_VALUE;  
	        for (Camera.Size size : sizes) {
	            if (Math.abs(size.height - targetHeight) < minDiff) {  
	                optimalSize = size;  
	                minDiff = Math.abs(size.height - targetHeight); 
	            }  
	        }  
	    }  
	    return optimalSize;  
	}  
		
	/**
	 * Scans every camera index and opens the one whose facing matches frontCamera; it returns null
	 * when none matches or when opening fails.
	 */
	private Camera openCorrectFacingCameraGingerbread() {
		Camera cam = null;
	    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();  
	    int cameraCount = Camera.getNumberOfCameras();  
	    for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {  
	        Camera.getCameraInfo( camIdx, cameraInfo );  
	        if (frontCamera) {
	        	if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {  
		            try {
		                cam = Camera.open( camIdx );  
		            } catch (Exception e) {
                        Log.e("PTD", "Camera failed to open front facing: " + e.getLocalizedMessage());
                        releaseCameraAndPreview();
		            }
		        }
	        } else {
	        if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {  
		            try {
		                cam = Camera.open( camIdx );  
		            } catch (Exception e) {
                        Log.e("PTD", "Camera failed to open front facing: " + e.getLocalizedMessage());
                        releaseCameraAndPreview();
		            }
		        }	        	
	        }
	    }  
	    return cam;  
	}  
	
	private void releaseCameraAndPreview() {
	
		// Each release has its own try, so a failure releasing the camera still lets the recorder
		// be released.
		try {

            if (mCamera != null) {
                try {
                    mCamera.release();
                } catch (Exception e) {
                    Log.e("PTD", "Camera release preview camera release: " + e.getLocalizedMessage());
                }
            }
            // Nulled in all cases, so later null checks skip the released objects.
            mCamera = null;

            if (mMediaRecorder != null) {
				try {
             mMediaRecorder.release();
				} catch(Exception e) {
					Log.e("PTD", "Camera release preview mediaRecorder release: " + e.getLocalizedMessage());
				}
            }
            mMediaRecorder = null;

        } catch (RuntimeException re) {
            Log.e("PTD", "Camera release preview: " + re.getLocalizedMessage());
        }
	}
    
    public void setUpToolbar() {
		compVidPlayToolbar.inflateMenu(R.menu.comp_video_record_toolbar);
		compVidPlayToolbar.setTitle("Record Yourself");
    	
		// Each of the three toolbar items maps to one action, and unknown items return false.
		compVidPlayToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
 
                if (item.getItemId() == R.id.play_comp_vid) {
                    goToPlay();
                    return true;
                } else if (item.getItemId() == R.id.rec_comp_vid) {
                    recordIfAllReady();
                    return true;
                } else if (item.getItemId() == R.id.switch_camera) {
                    toggleCameraFrontBack();
                    return true;
                }
				return false;
			}
		});       
          
    }
    
    private void recordIfAllReady() {
		
		// Ignored while a countdown or recording is already running.
		if (!recordingInProgress && !countdownInProgress) {
		
			// The demo is paused during the countdown and resumed when it finishes, so demo and
			// recording start together.
			if (exVidReady && exVidOnSD) {
				
				timerLayout.setVisibility(View.VISIBLE);
				exVidView.pause();
				countDownTimer = new PTDCountDownTimer(startTime, interval);
				// Shows "10" at once, because the first onTick arrives only after a short delay.
				timerText.setText(countdownTimeString(startTime));
				countDownTimer.start();
			
			} else {		
	
				String TMess = "Just a moment while the exercise video prepares";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Switching is blocked during a countdown or recording, since both rely on the open camera.
	 */
	private void toggleCameraFrontBack() {

		if (!recordingInProgress && !countdownInProgress) {
		
			if (frontCamera) {
				frontCamera = false;
			} else {
				frontCamera = true;
			}
			
			flipCamera();
		}	
	}

	public void flipCamera() {
		// Returns early with no open camera or on a device with fewer than two cameras.
		if(mCamera==null || Camera.getNumberOfCameras() < 2) return;
		myStopPreview();
		// The old camera is released first so the other one can be opened, and cameraCompleteSetup
		// then reattaches it to the saved surface holder.
		mCamera.release();
		mCamera=openCorrectFacingCameraGingerbread();
		try{
			cameraCompleteSetup();
		} catch(Exception e) {
			mCamera.release();
			mCamera=null;
		}	
	}
	
    // Countdown timer
	
	public class PTDCountDownTimer extends CountDownTimer {
	
		/**
		 * The flag is set as soon as the timer is built, before start(), so a second tap can't
		 * create another countdown.
		 */
		public PTDCountDownTimer(long startTime, long interval) {
		
			super(startTime, interval);

			countdownInProgress = true;
		}
		
		@Override
		public void onFinish() {
			timerLayout.setVisibility(View.GONE);
			countdownInProgress = false;

			// The guard stops a second recording from starting if one is already running.
			if (!recordingInProgress) {
			
				exVidView.resume();
		
				startRecording();
		
				recordingInProgress = true;
			}
		
		}

		@Override
		public void onTick(long millisUntilFinished) {
		
			// Integer division truncates before rounding: 9999 ms shows "9", and 10000 ms shows
			// "10".
			timerText.setText(countdownTimeString(millisUntilFinished));
		
		}
	
	}
	
	private String countdownTimeString(long millisUntilFinished) {
		return Integer.toString(Math.round(millisUntilFinished/1000));
	}


	private void goToPlay() {

			// Leaves only when a kept recording exists; otherwise a toast explains that one is
			// needed first.
			if (fileHelper.fileExists(compVideoPath)) {
			
				// Camera and recorder are released before the playback screen starts.
				releaseCameraAndPreview();
				
				Intent compVidIntent = new Intent(this, CompVideosPlay.class);
				// Passes the same extras under the same keys this screen read in onCreate, so the
				// playback screen can rebuild the exercise.
				compVidIntent.putExtra("excersiseName", exerciseName);
				compVidIntent.putExtra("exerciseId", Integer.toString(exerciseId));
                compVidIntent.putExtra("custom", custom);
                compVidIntent.putExtra("customVid", customVid);
			
				startActivity(compVidIntent);
				
				finish();
				
			} else {
			
				String TMess = "You need to record a video before you can play it back";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			}
	}
		
	/**
	 * Saves everything needed to upload later into a map file named compVideo{id}c{client} and
	 * adds that name to the "compVidsLater" list, so recording the same exercise again reuses one
	 * file name and one list entry.
	 */
	private void addVideoToUnuploaded() {

		Map<String, String> videoMap = new LinkedHashMap<String, String>();
		videoMap.put("exercise_id", Integer.toString(exerciseId));
		videoMap.put("filePath", compVideoPath);
		videoMap.put("rtype", "uploadCompVideo");
		videoMap.put("uid", Integer.toString(user.getUserId()));
		videoMap.put("cuid", Integer.toString(user.getClientId()));
		videoMap.put("truid", Integer.toString(user.getTrainerId()));
		videoMap.put("token", user.getToken());
		// The session token is stored in the map file along with the ids.
		videoMap.put("saveAttempts", "1");

		String arrayName = "compVidsLater";
		String filename = "compVideo" + Integer.toString(exerciseId) + "c" + Integer.toString(user.getClientId());
		videoMap.put("mapFilename", filename);

		fileHelper.writeMapToFile(videoMap, filename);
		
		fileHelper.addToSavedArrayNoDuplicate(filename, arrayName);
		
		uploadNonUploadedVideosToServer();		
	}
	
	private void uploadNonUploadedVideosToServer() {

		// Without a network nothing is sent, and the entries stay listed for the next call.
		if(fileHelper.haveNetworkConnection()) {
		
			String arrayName = "compVidsLater";
			String[] filesToServer = fileHelper.loadArray(arrayName);
			Map<String, String> videoMap;
			String filename;
			
			// Starts one UploadTask per listed name, which includes entries left over from earlier
			// recordings.
			for(int i = 0; i < filesToServer.length; i++) {
				filename = filesToServer[i];
				
				videoMap = fileHelper.readMapFromFile(filename);
		
				UploadTask uploadTask = new UploadTask();
				uploadTask.execute(videoMap);
			}
		}
	}
	
	/**
	 * Sends every map entry as a multipart form field, including filePath and token, and then the
	 * video itself under "ptd_upload_file"; it returns the first response line, "" when the
	 * response is empty, or "noInternet" when an IOException occurs.
	 */
	private String postToServerWithFile(Map<String, String> saveMap) {
					
		String returnString = "";
			
		String attachmentName = "ptd_upload_file";
		String charset = "UTF-8";
   
		File uploadFile1 = new File(saveMap.get("filePath"));

		try {
																		    
			MultipartUtility multipart = new MultipartUtility(Constants.serverUrl, charset);
		
			multipart.addHeaderField("User-Agent", "CodeJava");
			multipart.addHeaderField("Test-Header", "Header-Value");
		
			for (Map.Entry<String, String> entry : saveMap.entrySet()) {
		    	multipart.addFormField(entry.getKey(), String.valueOf(entry.getValue()));	    
			}
		
			multipart.addFilePart(attachmentName, uploadFile1);
		
			List<String> response = multipart.finish();
		
           	if (response.size() > 0) {
           		returnString = response.get(0);		   
			}
			
		} catch (IOException ex) {
	         System.err.println(ex);		     
	         returnString = "noInternet";
		}	
		return returnString;
	}

	public void checkCameraPermission() {
		int currentapiVersion = Build.VERSION.SDK_INT;

		// Runtime permission checks exist only from API 23; on older versions the permission is
		// granted at install, so the camera opens at once.
		if (currentapiVersion >= Build.VERSION_CODES.M) {


			if (checkSelfPermission( Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions( this,
						new String[]{Manifest.permission.CAMERA},
						MY_REQUEST_CODE );

				// When no rationale is to be shown, a dialog offers to ask again; the camera still
				// opens only once onRequestPermissionsResult reports a grant.
				if (!shouldShowRequestPermissionRationale( Manifest.permission.CAMERA )) {
					showMessageOKCancel("You need to allow camera usage",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									ActivityCompat.requestPermissions( CompVideosRecord.this,
											new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE );
								}
							} );
				}

			} else {

				Log.d( "MyApp", "Permission granted: taking pic" );
				initCamera();
			}

		} else {
			Log.d( "MyApp", "Android < 6.0" );
			initCamera();
		}

	}

	//  This method shows a dialog with the given message.
	//  The okListener is run by the positive button.
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

			case MY_REQUEST_CODE: {

				// An empty result array means the request was interrupted, and it is treated as a
				// denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					initCamera();
					// A surface that already exists gets the camera now; otherwise surfaceCreated
					// attaches it.
					if (createdSurfaceHolder != null) {
						cameraCompleteSetup();
					}
				} else {

					Toast.makeText( this, "You did not allow camera usage :(", Toast.LENGTH_SHORT ).show();

				}
				break;
			}
		}

	}

    /**
     * Applies CustomColors to the action bar, the overflow button and the background_layout view.
     */
    public void setColors() { 
 
        ActionBar actBar = getSupportActionBar(); 
 
        colors.updateActionBar(actBar); 
 
        colors.setOverflowButtonColor(this); 
 
        ViewGroup backgroundView = (ViewGroup) findViewById(R.id.background_layout); 
 
        colors.updateBackgroundImage(backgroundView); 
 
    } 

	/**
	 * Downloads the demo video off the UI thread behind a non-cancelable progress dialog, then
	 * marks it local and hands it to the VideoView.
	 */
	private class AsyncDownloadVideo extends AsyncTask<Map<String, String>, Integer, String> {

		/**
		 * Built when the task is constructed on the UI thread, which is where the dialog must be
		 * created.
		 */
		ProgressDialog dialog = new ProgressDialog(mContext);
		String filePath;

        @Override
        protected String doInBackground(Map<String, String>... params) {

			String returnString = "noProbs";

			Map<String, String> dataMap = params[0];
            String url = dataMap.get("url");
			String filename = dataMap.get("filename");
			// Written on the background thread and read in onPostExecute; AsyncTask makes the
			// value visible to the UI thread.
			filePath = dataMap.get("filePath");

			// Progress jumps from 3 to 100 with no steps in between, because the download reports
			// none.
			publishProgress(3);	

			try {
 
				// A false return or an exception marks the result "prob"; an exception is also
				// recorded in exceptions.
				if (!fileHelper.downloadVideoFile(url, filename)) {
					returnString = "prob";
				}
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
                returnString = "prob";
            }

			publishProgress(100);	

            return returnString;
        }
        
        @Override
        protected void onPostExecute(String result) {

            for (Exception e : exceptions) {
                Log.e("Exception", "File write failed: " + e.toString());
            }

			if (dialog.isShowing()) {
			
				dialog.dismiss();
			}

			if (result.equals("prob")) {

				String TMess = "There was a problem downloading the exercise video";
				Toast.makeText(getBaseContext(), TMess, Toast.LENGTH_LONG).show();
			
			} else {

				// Allows recording; setVideoURI then triggers the prepared listener, which sets
				// exVidReady.
				exVidOnSD = true;			
			
        		try {
        			exVidView.setVideoURI(Uri.parse(filePath));
					// Playback is asked for here as well as in the prepared listener.
					playExerciseVideo();
	    		}	catch(Exception e) {
    			
        			e.printStackTrace();
                    Log.e("PTD", "Play videos after download: " + e.toString());
        			
	    		}			
			}
        }

        @Override
        protected void onPreExecute() {

            try {

				String dialogText = "Just a moment while the exercise video downloads";
    			
                dialog.setIndeterminate(false);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
   	            dialog.setProgress(0);
    	        dialog.setMax(100);
   				// Neither the back button nor a touch outside can dismiss the dialog, so the user
   				// waits until onPostExecute closes it.
   				dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(dialogText);
                dialog.setTitle("Downloading");
    	        dialog.show();
    	        
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }
        }

        @Override
		protected void onProgressUpdate(Integer... progress) {

			dialog.setProgress(progress[0]);
        }
	}	
		
    /**
     * Uploads one queued map on a background thread and removes its entry from the queue
     * afterwards.
     */
    private class UploadTask extends AsyncTask<Map<String, String>, String, String> {

        /**
         * A separate exceptions list for each upload task, which hides the activity's own list.
         */
        List<Exception> exceptions = new ArrayList<Exception>();
        Map<String, String> saveMap;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {

            saveMap = params[0];
            String returnString = "";

            try {

                returnString = postToServerWithFile(saveMap);
                
            } catch (Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return returnString;
        }

        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPostExecute(String result) {

			for (Exception e : exceptions) {
				Log.e("Exception", "e6: " + e.toString());
			}
            // Only the reply "noInternet" keeps the entry queued; any other result removes its
            // name from compVidsLater.
            if (!result.equals("noInternet")) {
                String arrayName = "compVidsLater";
        		fileHelper.removeFromArray(arrayName, saveMap.get("mapFilename"));
            }
        }
    }

}
