/*
 * Shows a compass image that turns toward the qibla as the device turns. onActivityCreated reads
 * the saved location from preferences, gets its qibla bearing from north through Jitl, and stores
 * it in the static qiblaDirection. onResume registers the single static sensor listener for
 * orientation events, and onPause unregisters it. Each event rotates the image by the heading plus
 * the qibla bearing plus the screen rotation, animating from the last angle. The listener is
 * static and reaches the view only through the static image field, so onActivityCreated must set
 * that field before the first sensor event.
 */
package com.elteza.muslim.fragment.compass;

import android.app.Fragment;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.elteza.muslim.MainActivity;
import com.elteza.muslim.R;
import com.elteza.muslim.others.LOG;
import com.elteza.muslim.others.MyLocation;
import com.elteza.muslim.others.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import net.sourceforge.jitl.Jitl;
import net.sourceforge.jitl.astro.Direction;
import net.sourceforge.jitl.astro.Dms;

public class CompassFragment extends Fragment {

	/**
	 * Both fields are static, so every instance of this fragment shares them; the last fragment
	 * whose onCreateView ran owns lay and, through it, image.
	 */
	static View lay,image;
	static SensorManager sensorManager;

	/**
	 * Bearing in degrees from north. It stays 0 when no location is saved, so the image then
	 * follows the plain compass heading.
	 */
	public static float qiblaDirection=0.0f;
	public static CompassFragment newInstance() {
		return new CompassFragment();
	}

	@Override
	public void onStart() {
		super.onStart();
		 EasyTracker.getInstance(MainActivity.instance).set(Fields.SCREEN_NAME, getClass().getSimpleName());
		 EasyTracker.getInstance(MainActivity.instance).send(MapBuilder.createAppView().build());

		
	}
	

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		lay = inflater.inflate(R.layout.compass_main, container, false);


		return lay;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOG.e("CompassFragment","onActivityCreated ");
		// to keep this frag on the rotation changes

		setRetainInstance(true);


	}
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		LOG.e("CompassFragment","onActivityCreated");

		image = lay.findViewById(R.id.compass);
		
		
		
		
		MyLocation loc=MyLocation.loadFromPrefs(Utils.getPrefs(), getResources().getString(R.string.pref_loc_id));
	if(loc!=null){
		// Jitl returns the bearing as a Dms; converting it with Direction.NORTH gives decimal
		// degrees from north.
		Dms qibla= Jitl.getNorthQibla(loc.convertToAstroLoc());

        qiblaDirection=(float) qibla.getDecimalValue(Direction.NORTH);
	}
	
		MainActivity.instance.toolbar.setBackgroundColorTransparent();
		MainActivity.instance.toolbar.setMainNavigationIcon(R.drawable.ic_drawer_dark);

		MainActivity.instance.toolbar.removeMenu();
		MainActivity.instance.toolbar.getToolbar().setTitle("");

		
	}
	@Override
	public void onResume() {
		
		startTrackingOrientation();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		
		stopTrackingOrientation();
		super.onPause();
	}
	@Override
	public void onDestroy() {
		LOG.e("CompassFragment","onDestroy");

		super.onDestroy();
	}
	private static SensorEventListener listener = new SensorEventListener()
    {
        // End angle of the last animation, so each new animation starts where the previous one
        // stopped. It lives in the one static listener, so it carries over between fragment
        // instances.
        private float currentDegree = 0f;

        @Override
        public void onSensorChanged(final SensorEvent event)
        {

            // For TYPE_ORIENTATION, values[0] is the azimuth in degrees, rounded here to a whole
            // degree. Example: azimuth 100.6 rounds to 101, and with qiblaDirection 136 the degree
            // is 237.
            float degree =  Math.round(event.values[0])+qiblaDirection;
            float k=0.0f;
            int rotation= MainActivity.instance.getWindowManager().getDefaultDisplay().getRotation();
            // Adds a quarter turn for each step of display rotation, so the image still points
            // correctly in landscape. Continuing the example, ROTATION_90 makes the degree 327.
            switch(rotation){
                case Surface.ROTATION_0:
                    k=0.0f;
                    break;
                case Surface.ROTATION_90:
                    k=90.0f;
                    break;
                case Surface.ROTATION_180:
                    k=180.0f;
                    break;
                case Surface.ROTATION_270:
                    k=270.0f;
                    break;
                default:
                    break;
            }
            degree+=k;
            // Rotates about the image centre (0.5 of its own width and height). The target is
            // negated so the image turns against the device's heading.
            final RotateAnimation ra = new RotateAnimation(currentDegree,
                    -degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            ra.setDuration(210);
            // Without fill-after, the image would jump back to 0 degrees each time the 210 ms
            // animation ends.
            ra.setFillAfter(true);
            image.startAnimation(ra);
            currentDegree = -degree;

        }

        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy)
        {
        }
    };

    private void startTrackingOrientation()
    {
    	
      
	        sensorManager = (SensorManager) MainActivity.instance.getSystemService(MainActivity.SENSOR_SERVICE);
	        // SENSOR_DELAY_GAME delivers events often enough that the short animations chain
	        // smoothly.
	        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
      
    }

  

  

    private void stopTrackingOrientation()
    {
        // Uses the manager stored by startTrackingOrientation, so it relies on onResume having run
        // before onPause.
        sensorManager.unregisterListener(listener);
    }
}
