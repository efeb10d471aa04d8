/*
 * Lets the user upload one shared image to the event server and reports the outcome with a toast.
 * onCreate loads the image from the intent, scales it down so its longer side is at most 1024
 * pixels, then starts a worker thread. The worker compresses the image to JPEG, wraps it in a
 * hand-built multipart/form-data body and POSTs it. It records the result in the shared success
 * field and posts mUpdateResults to mHandler, which shows the message on the main thread and
 * closes the activity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import com.talnora.android.followme.mblv2011.R;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadPicture extends Activity {
    /**
     * Holds the loaded image between onCreate and the worker thread; replaced by the scaled copy
     * when the image is resized.
     */
    Bitmap uploadingBitmap;
    /**
     * Written by the worker thread before it posts mUpdateResults, and read by that runnable
     * afterwards.
     */
    boolean success;
    /**
     * Built when the activity is constructed, which happens on the main thread, so anything posted
     * here runs on the UI thread.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        // Runs on the main thread after the upload attempt; chooses the message from success, then
        // always finishes the activity.
        public void run() {
            Toast toast;
            
            if(success) {
            	toast = Toast.makeText(UploadPicture.this, "Your picture has been uploaded.", Toast.LENGTH_LONG);
            } else {
            	toast = Toast.makeText(UploadPicture.this, "There was an error uploading this picture. Please try again later.", Toast.LENGTH_LONG);
            }
            toast.show();
            
            finish();
        }
    };
        

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_picture);
                
        // Expects the image location under the standard share extra EXTRA_STREAM.
        Uri imageUri = (Uri) this.getIntent().getExtras().get(Intent.EXTRA_STREAM);
        
        try {
        	System.out.println("Asking for bitmap");
			uploadingBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
			
			System.out.println("Resizing the bitmap");
			
			// Only the longer side is checked, so a 3000x2000 image is scaled but a 1000x800 one
			// is sent at its own size.
			int biggestSide = Math.max(uploadingBitmap.getWidth(), uploadingBitmap.getHeight());
			
			if (biggestSide > 1024) {
				// For a 3000x2000 image, scale = 1024/3000 ≈ 0.341, giving about 1024x683 with the
				// aspect ratio kept.
				float scale = ((float)1024)/biggestSide;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				// Builds a new filtered bitmap from the whole source through the scaling matrix.
				uploadingBitmap = Bitmap.createBitmap(uploadingBitmap, 0, 0, uploadingBitmap.getWidth(), uploadingBitmap.getHeight(), matrix, true);
			}
	        
			// The compression and HTTP call run here, off the UI thread.
			new Thread(new Runnable() {
                public void run() {
                	// Reset first so that any exception below leaves the failure message selected.
                	success = false;
                	
                	try {
                		System.out.println("Got bitmap");
                		
                		ByteArrayOutputStream bos = new ByteArrayOutputStream();
                		System.out.println("Compressing");
                		// Quality 80 JPEG, written fully into memory before the request body is
                		// built.
                		uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                		byte[] data = bos.toByteArray();
                		bos.close();
                		
                		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
                		// The body is: opening boundary line, part headers naming field image and
                		// file image.jpg, a blank line, the raw JPEG bytes, then the closing
                		// boundary ending in "--". This boundary text must match the one declared
                		// in the header below.
                		multipart.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
                		multipart.write("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("UTF8"));
                		multipart.write(data);
                		multipart.write("\r\n--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
                		
                		byte[] fullBody = multipart.toByteArray();
                		
                		System.out.println("Creating client");
                		HttpClient httpClient = new DefaultHttpClient();
                		
                		// The upload path includes the fm_shortcode string resource.
                		HttpPost httpPost = new HttpPost("https://m.eventhost.example/"+getString(R.string.fm_shortcode)+"/pictures/upload");
                		httpPost.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
                		
                		System.out.println("Encoding data");
                		httpPost.setEntity(new ByteArrayEntity(fullBody));
                		
                		System.out.println("Executing");
                		
                		HttpResponse response = httpClient.execute(httpPost);
                		// Only status 200 counts as success; any other code, including other 2xx
                		// codes, shows the error toast.
                		success = (response.getStatusLine().getStatusCode() == 200);
                		httpClient.getConnectionManager().shutdown();
                	} catch (Exception e) {}
            		
                	// Send the result back to the main thread
                	mHandler.post(mUpdateResults);
                }
            }).start();
		} catch (Exception e1) {
			// If the image cannot be loaded or scaled, the activity closes with no toast and no
			// upload thread is started.
			finish();
		}
    }
}
