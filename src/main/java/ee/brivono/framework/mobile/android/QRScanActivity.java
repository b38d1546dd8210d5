/*
 * Runs a camera scan screen that ends once, reporting the scanned text or null through
 * CameraController.sendStatus. onResume builds the views, shows the camera through
 * CameraController.showCamera, and creates the decoder once the surface exists. The decoder's
 * result callback stores the text and stops scanning. Clicks, results and onPause all reach
 * stopScanning, whose finished flag makes the report happen only once.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.a.a.a.a.c;
import com.google.a.a.a.b_2;
import com.google.a.a.a.h;
import com.google.a.l;
import ee.brivono.framework.mobile.menu.ItemInfo;

public class QRScanActivity extends Activity {
  private h scanOverlayView;
  private b_2 decoder;
  private String scannedText;
  private boolean finished = false;
  private static ItemInfo scanOptions;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reset so that null is reported if scanning ends without a result.
    scannedText = null;
  }
  
  @Override
  protected void onResume(){
    super.onResume();
    // Every click listener here leads to stopScanning.
    setContentView(new h(this, new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            stopScanning();
        }
    }, false, null, null));

    ScanSurfaceView sfv = new ScanSurfaceView(this, new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            stopScanning();
        }
    }); 
   scanOverlayView = new h(this, new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            stopScanning();
        }
    }, true, scanOptions, null);
    
    CameraController.showCamera(sfv, new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
    	try {
    	  // Any Throwable during setup is printed, and decoder stays null.
    	  c.a().a(holder,  QRScanActivity.this);
    	  decoder = new b_2(new CameraController(null) {
            @Override
            public void b() {
              scanOverlayView.clearOverlay();
            }

            @Override
            public void a(l result, Bitmap bmap) {
              // A null result leads to null text.
              scannedText = result != null ? result.toString() : null;
              scanOverlayView.setVisibility(View.GONE);
              stopScanning();
            }

            @Override
            public Handler a() {
              // Returns the decoder field, which is assigned once construction completes.
              return decoder;
            }

            @Override
            public h c() {
              return scanOverlayView;
            }
          }, null, null);
    	} catch (Throwable ex){
    	  ex.printStackTrace();
    	}
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
      }

    }, scanOverlayView, this);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the activity ends the scan and reports whatever text was captured.
    stopScanning();
  }
  private void stopScanning() {
    try {
      // The decoder is released once and then nulled, so repeated calls skip it.
      if (decoder != null) {
        decoder.a();
        decoder = null;
      }
	  c.a().b();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // Example: the result callback calls this, sets finished and calls finish; the onPause that
    // follows calls it again but reports nothing.
    if (!finished) {
      finished = true;
      CameraController.sendStatus(scannedText);
      finish();
    }
  }
}
