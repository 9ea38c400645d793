/*
 * Adapter that fills a grid with one cell per Photo: a square image above the photo's name and a
 * short date. Photos not marked for upload are decoded from the PTDProgressPhotos folder when that
 * file exists. Otherwise they are loaded from the photo's url through Ion with a placeholder.
 * Photos marked for upload are decoded from their own file path. A tap opens the fullscreen
 * viewer, passing the file path and url chosen by the same rule.
 */
package com.taldarel.support;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldarel.ProgressPhotoFullscreen;
import com.taldarel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GridViewImageAdapter extends BaseAdapter {
 
    // Declare variables
    private Activity mContext;
    /**
     * The caller's list is assigned directly, so the grid reflects any changes the caller makes to
     * it once the grid refreshes.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    
    TimeHelper timeHelper = new TimeHelper(); 
    FileHelper fileHelper;
    ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Side length in pixels of each square image. decodeFile also uses it as the target size.
	 */
	private int imageWidth;
    
    public GridViewImageAdapter(Activity activity, ArrayList<Photo> photos, int imageWidth) {
        
    	 //Store activity context	
   	 	 mContext = activity;
         //Store arraylist of photos
   	 	 this.photos = photos;
   	 	 this.imageWidth = imageWidth;
   	 	 
         //Initialise file helper
   	 	 fileHelper = new FileHelper(mContext);
    }
 
    @Override
    public int getCount() {
        return photos.size();
    }
 
    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	LinearLayout holderView;
    	
        // A recycled cell is reused as its LinearLayout container. Only a new container needs its
        // orientation, gravity and grid layout params set.
        if (convertView == null) {
       	 	
            holderView = new LinearLayout(mContext);
            holderView.setOrientation(LinearLayout.VERTICAL);
            holderView.setGravity(Gravity.CENTER_HORIZONTAL);
            
            AbsListView.LayoutParams gridLayout = new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            holderView.setLayoutParams(gridLayout);
            

        } else {
            holderView = (LinearLayout) convertView;
        }
        
        // A recycled cell still holds the previous position's children, so they are removed and
        // rebuilt on every call.
        holderView.removeAllViews(); 

        TextView photoName = new TextView(mContext);
        photoName.setTextColor(Color.WHITE);
        photoName.setTypeface(null, Typeface.BOLD);
        photoName.setText(photos.get(position).getName());
   
        LinearLayout.LayoutParams LLParams =
    			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        photoName.setLayoutParams(LLParams);
        
        
        TextView photoDate = new TextView(mContext);
        photoDate.setTextColor(Color.WHITE);
        // getDate() is passed to timeHelper.timestampToShortDate to produce the text shown under
        // the name.
        photoDate.setText(timeHelper.timestampToShortDate( photos.get(position).getDate()));
        photoDate.setLayoutParams(LLParams);
        

        ImageView imageView = new ImageView(mContext);
        

  	  	if (!photos.get(position).getToUpload()) {

  	  		String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDProgressPhotos"; 
  	       	// Built from the app's external files folder, for example
  	       	// <external>/PTDProgressPhotos/<filename>.
  	       	final String pathName = RootDir + "/" + photos.get(position).getFilename();
  	  		
  	       	if (fileHelper.fileExists(pathName)) {
  	       		
  	         	 // Decoded on the UI thread, sampled down to about the cell's size.
  	         	 Bitmap bmp = decodeFile(pathName, imageWidth, imageWidth);
  	          	 imageView.setImageBitmap(bmp);
  	  		
  	       	} else  {
  	       		
  	       		// Ion loads asynchronously and shows the placeholder until the bitmap arrives.
  	       		// Each call creates a new ImageView, so a request never targets another position's
  	       		// view.
  	       		final String url = photos.get(position).getUrl();
  	        	// Not stored locally, so load the photo from its url
  	            Ion.with(mContext)
  	    	    .load(url)
  	    	    .withBitmap()
  	    	    .placeholder(R.drawable.thumbnail_placeholder)
  	    	    .intoImageView(imageView);
  	    	    
  	       	}
  	        
  	  	} else {
  	  		
  	  		//Get bitbap from file
  	        Bitmap bitmap = decodeFile(photos.get(position).getFilePath(), imageWidth, imageWidth);
  	        // If decoding fails, decodeFile returns null and the image is left empty.
  	        imageView.setImageBitmap(bitmap);
  	  		
  	  	}

  	    // CENTER_CROP fills the imageWidth-by-imageWidth square, cropping whichever side is too
  	    // long.
  	    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
  	  	imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageWidth));
	  	
        imageView.setOnClickListener(new OnImageClickListener(position));
 
        holderView.addView(imageView);
        holderView.addView(photoName);
        holderView.addView(photoDate);
        
        return holderView;
    }
    
    /**
     * Reads the image from the file path, resize it, and then returns the image
     * */
    public static Bitmap decodeFile(String filePath, int WIDTH, int HEIGHT) {
 
        Bitmap bitmap = null;
        try {
        	
            File f = new File(filePath);
 
            //Decode image size only "It just reads its dimensions"
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
             
            //Find the required scale. 
            //Scales are calculated as powers of 2
            int REQUIRED_WIDTH=WIDTH;
            int REQUIRED_HEIGHT=HEIGHT;
            int scale=1;
            // The scale doubles only while halving once more keeps both sides at or above the
            // target. For a 4000x3000 image with a 300 target, the scale goes 1, 2, 4, 8 and stops
            // because 4000/8/2 = 250 is below 300, so the result is about 500x375. An image
            // smaller than the target keeps scale 1.
            while(o.outWidth /scale/2 >= REQUIRED_WIDTH && o.outHeight/ scale/2>= REQUIRED_HEIGHT)
                scale*=2;
 
            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // BitmapFactory reads only every scale-th pixel in each direction, which cuts memory
            // before the full decode.
            o2.inSampleSize = scale;
           
            in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            
        } catch (IOException e) {
        	
        	// A missing or unreadable file lands here, and the method returns null.
        	e.printStackTrace();
            
        }
 
        return bitmap;
    }
 
    class OnImageClickListener implements OnClickListener {
 
        int position;
 
        // constructor
        public OnImageClickListener(int position) {
            // Holds the position this cell was built for, so a tap opens that photo.
            this.position = position;
        }
 
        @Override
        public void onClick(View v) {
        	
        	Intent i = new Intent(mContext, ProgressPhotoFullscreen.class);
        	 // Uses the same local-versus-upload path choice as getView. The url is passed in both
        	 // cases.
        	 if (!photos.get(position).getToUpload()) {
     	  	  	String RootDir = mContext.getExternalFilesDir(null) + File.separator + "PTDProgressPhotos"; 
       	  		String pathName = RootDir + "/" + photos.get(position).getFilename();
        		i.putExtra("filepath", pathName);
        		i.putExtra("url",photos.get(position).getUrl());
        	 } else {
 	  	  		i.putExtra("filepath", photos.get(position).getFilePath());
 	  	  		i.putExtra("url",photos.get(position).getUrl());
 	  	  }
        	 mContext.startActivity(i);
        }
 
    }
 
}
