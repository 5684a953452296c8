/*
 * Shows one full-size picture at a time from the picture list passed in the starting intent, and
 * moves through the list with horizontal flings. Touches that reach the activity go to a gesture
 * detector. Its fling handler calls the left or right swipe method, which steps the shared index
 * and calls swapImage to load the picture and refresh the position label. The index is saved and
 * restored when the activity is recreated.
 */
package sk.selraren.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sk.selraren.app.R;
import sk.selraren.async.ImageLoaderAsyncTask;
import sk.selraren.utils.CommonUtilities;

public class GalleryActivity extends Activity {
	
	/**
	 * Zero-based index into thumbs of the picture on screen; after start only the swipe methods
	 * change it.
	 */
	private int current = 0;
	private String[] thumbs;
	private ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_slideshow);

		Intent i = getIntent();
		thumbs = i.getStringArrayExtra("images");
		// A saved bundle wins over the intent extra, so after recreation the user stays on the
		// picture they had reached rather than the one first tapped.
		if (savedInstanceState == null) {
			current = i.getIntExtra("current", current);
		} else {
			current = savedInstanceState.getInt("current");
		}
		
        imageView = (ImageView) findViewById(R.id.big_picture);
        RelativeLayout wrapper = (RelativeLayout) findViewById(R.id.slideshow);

        swapImage(current);

        wrapper.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
        	
        });
        
	}
	
	private void setPictureIndexInfo() {
		TextView picture_index = (TextView) this.findViewById(R.id.picture_index);
		// The label is one-based: with current 0 and five pictures the string resource gets 1 and
		// 5.
		picture_index.setText(getResources().getString(R.string.gallery_pic_index, current + 1, thumbs.length));
	}

	private void swapImage(int position) {
        String pic =  CommonUtilities.getPictureUrl(thumbs[position]);

        // The placeholder icon hides the previous picture while the new one downloads; this loader
        // also skips its cache.
        imageView.setImageResource(R.drawable.ic_action_camera);

        ImageLoaderAsyncTask il = new ImageLoaderAsyncTask(
        		getApplicationContext(), imageView);
        il.setUseCache(false);
        il.execute(pic);

        setPictureIndexInfo();

	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("current", current);
		super.onSaveInstanceState(savedInstanceState);
	}

	GestureDetector.SimpleOnGestureListener simpleOnGestureListener
	= new GestureDetector.SimpleOnGestureListener() {

	private static final int SWIPE_MAX_OFF_PATH = 200;
	private static final int SWIPE_MIN_DISTANCE = 40;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	public boolean onDown(MotionEvent e) {
	// Returning true from onDown lets the detector keep following the gesture, so it can report
	// onFling.
	return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	float velocityY) {

	try {
		float diffAbs = Math.abs(e1.getY() - e2.getY());
	float diff = e1.getX() - e2.getX();

	if (diffAbs > SWIPE_MAX_OFF_PATH)
	return false;

	//Left swipe
		if (diff >  SWIPE_MIN_DISTANCE
         && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {
			// Example: a start x of 300 and an end x of 200 give a diff of 100, which is above 40;
			// with horizontal speed above 200 the finger moved left and the next picture is shown.
			GalleryActivity.this.onLeftSwipe();
		}
	//Right swipe
		else if (-diff >  SWIPE_MIN_DISTANCE 
			&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {
			GalleryActivity.this.onRightSwipe();
	}
	} catch (Exception e) {
	e.printStackTrace();
	}
	return false;
	}

	};

	GestureDetector gestureDetector
	= new GestureDetector(null, simpleOnGestureListener);
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
	return gestureDetector.onTouchEvent(me);
	}

	private void onLeftSwipe() {
		// Stops at the last picture, and onRightSwipe stops at the first, so a fling past either
		// end changes nothing.
		if (current < thumbs.length - 1) {
			swapImage(++current);
		}

	}

	private void onRightSwipe() {
		if (current > 0) {
			swapImage(--current);
		}

	}

}
