/*
 * Lets the user pick a circular zone on a map, with the map's camera target as the center and a
 * radius in kilometres that grows or shrinks while the plus or minus button is held. The starting
 * center and radius come from the saved zone JSON in BaseTabsActivity.info, chosen by the "key"
 * extra. Touch and key events redraw a single circle at the current camera target, so the circle
 * follows map panning. On confirm, a watch with api 1 has the zone saved straight to the server
 * with an all-day window. Other watches pass center, radius, profile, active and key on to
 * PickHourActivity.
 */
package com.elsazo.safewatch_kiddo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.fragments.FragmentMapPath;
import com.elsazo.safewatch_kiddo.items.LocaleHelper;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveZoneActivity extends Activity {

	// goole map object
	private GoogleMap googleMap;

	/**
	 * Zone radius in kilometres; circles are drawn with radius*1000 metres. onCreate resets it to
	 * 0.05 and then clamps any stored value into 0.05..5.
	 */
	double radius                = 0.010;
	TextView  title;
    ImageView ivPlus, ivMinus;
    Button btnReady;
    int profile = 0;
	LatLng LastPosition = new LatLng(0, 0);

	/**
	 * parseColor reads eight hex digits as alpha followed by RGB, so the 0x66 alpha makes the zone
	 * circle translucent.
	 */
	int blueTransparentColor = Color.parseColor("#666BCCFF");
	/**
	 * Value of the "active" extra, forwarded unchanged to PickHourActivity; the direct-save path
	 * writes active 1 instead.
	 */
	int active;
	String key = "";
	/**
	 * 1 selects the direct save path for the confirm button; 0 when there is no watch info.
	 */
	int watchApi;

	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is wrapped in the stored language before resources load, so layouts and
		// strings follow the app setting; an empty setting keeps the system locale.
		String lang = Preferences.getLang(newBase.getApplicationContext());
		if (!lang.isEmpty()) {
			super.attachBaseContext(LocaleHelper.wrap(newBase, lang));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog_save_zona);
		// Portrait is forced only below Android O.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The default center is the watch's current position; it is replaced below if the stored
		// zone has coordinates.
		if ( BaseTabsActivity.info != null ) {
			LastPosition = new LatLng(BaseTabsActivity.info.getCurrentPosition().getLatitude(),
					BaseTabsActivity.info.getCurrentPosition().getLongitude());
		}
		watchApi = ( BaseTabsActivity.info != null ) ? BaseTabsActivity.info.getApi() : 0;
		active   = getIntent().getIntExtra("active", 0);
		try {
			key = getIntent().getStringExtra("key");
		}
		catch ( Exception e ) {
			// empty intent
			Utils.logData("key not found " + e.toString());
			key = "";
		}

		// A missing extra leaves key null, so equals throws and the catch also lands on
		// safe_zone_1.
		try {
			if(key.equals(""))
				key = "safe_zone_1";
		}
		catch ( Exception e ) {
			key = "safe_zone_1";
		}

		title = findViewById(R.id.txt_dialog_title);
		ivPlus = findViewById(R.id.btn_plus);
		ivMinus = findViewById(R.id.btn_minus);
		btnReady = findViewById(R.id.btn_ok);
		// Starts at 50 m, the smallest radius the buttons allow; a stored radius replaces it
		// below.
		radius = 0.05;
		// Listeners and the map all depend on the watch info, so without it the activity closes
		// before any of them are set up.
		if ( BaseTabsActivity.info == null ) {
			finish();
			return;
		}

		// Any key other than safe_zone_1 reads the second zone.
		String    zona = ( key.equals("safe_zone_1") ) ? BaseTabsActivity.info.getSafe_zone_1() : BaseTabsActivity.info.getSafeZone2();

		try {
			JSONObject jzona = new JSONObject( zona );
			// A zone without lat or lon falls back to the watch's position below; one without a
			// radius keeps the 0.05 km start.
			double lat = jzona.getDouble("lat");
			double lon = jzona.getDouble("lon");
			radius = jzona.optDouble("radius", radius);
			profile = jzona.optInt("profile");
			// Clamp example: a stored 0.02 becomes 0.05 and a stored 7 becomes 5.
			if(radius < 0.05)
				radius=0.05d;
			if(radius > 5)
				radius=5d;
			LastPosition = new LatLng(lat, lon);
		}
		catch ( Exception e ) {
			if ( BaseTabsActivity.info != null ) {
				LastPosition = new LatLng(BaseTabsActivity.info.getCurrentPosition().getLatitude(),
						BaseTabsActivity.info.getCurrentPosition().getLongitude());
			}
		}

		// While the button is held, mAction runs every 100 ms. Each run adds changeRadiusSize and
		// then grows it by 10%, so steps go 0.005, 0.0055, 0.00605 km and the radius speeds up.
		// Release or cancel stops the repeats and resets the step.
		ivPlus.setOnTouchListener(new View.OnTouchListener() {
			private Handler mHandler;
			double changeRadiusSize = 0.005;
			@Override public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// A second DOWN while a handler exists is ignored, so only one repeat loop
						// runs.
						if (mHandler != null) return true;
						mHandler = new Handler();
						mHandler.post(mAction);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (mHandler == null) return true;
						mHandler.removeCallbacks(mAction);
						mHandler = null;
						changeRadiusSize = 0.005;
						break;
				}
				return true;
			}

			Runnable mAction = new Runnable() {
				@Override public void run() {
					// Before the map is ready the runnable returns without re-posting, so holding
					// has no effect until the button is pressed again.
					if(googleMap == null)
						return;
					// Caps at 5 km: for example, radius 4.998 with step 0.005 is set straight to
					// 5.
					if(radius + changeRadiusSize < 5) {
						radius += changeRadiusSize;
					}
					else{
						radius = 5;
					}
					// Clearing first keeps exactly one circle, centred on the current camera
					// target.
					googleMap.clear();
					CircleOptions circleOptions = new CircleOptions()
							.center(googleMap.getCameraPosition().target)
							.radius(radius*1000)
							.fillColor(blueTransparentColor)
							.strokeColor(blueTransparentColor)
							.strokeWidth(5);
					googleMap.addCircle(circleOptions);
					changeRadiusSize = changeRadiusSize * 1.1;
					// Re-posts itself; only ACTION_UP or ACTION_CANCEL removing the callback ends
					// the loop.
					mHandler.postDelayed(this, 100);
				}
			};
		});

		// Mirrors the plus listener, with a floor of 0.05 km in place of the 5 km cap.
		ivMinus.setOnTouchListener(new View.OnTouchListener() {
			private Handler mHandler;
			double changeRadiusSize = 0.005;
			@Override public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (mHandler != null) return true;
						mHandler = new Handler();
						mHandler.post(mAction);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (mHandler == null) return true;
						mHandler.removeCallbacks(mAction);
						mHandler = null;
						changeRadiusSize = 0.005;
						break;
				}
				return true;
			}

			Runnable mAction = new Runnable() {
				@Override public void run() {
					if(googleMap == null)
						return;
					// For example, radius 0.053 with step 0.005 would fall below 0.05, so it is
					// set to exactly 0.05.
					if(radius - changeRadiusSize > 0.05) {
						radius -= changeRadiusSize;
					}
					else{
						radius = 0.05;
					}
					googleMap.clear();
					CircleOptions circleOptions = new CircleOptions()
							.center(googleMap.getCameraPosition().target)
							.radius(radius*1000)
							.fillColor(blueTransparentColor)
							.strokeColor(blueTransparentColor)
							.strokeWidth(5);
					googleMap.addCircle(circleOptions);
					changeRadiusSize = changeRadiusSize * 1.1;
					mHandler.postDelayed(this, 100);
				}
			};
		});

		// A failure while requesting the map is only printed, and the screen stays open without a
		// map.
		try{
			initilizeMap();
		}catch(Exception e){
			e.printStackTrace();
		}

		if ( watchApi == 1 ) {
			btnReady.setText(R.string.done_text);
			btnReady.setOnClickListener(v -> {
				if ( googleMap == null )
					return;
				double lat, lon;
				LatLng center = googleMap.getCameraPosition().target;
				lat = center.latitude;
				lon = center.longitude;
				// Rounds to whole metres: 0.12345 km gives t = 123 and radiusKm = 0.123.
				long t = Math.round(radius * 1000);
				double radiusKm = (double) t / 1000;
				JSONObject object = new JSONObject();
				try {
					// The zone is stored as always on: "eternal" 1 with the span 00:00-23:59.
					object.put("time", "00:00" + "-" + "23:59");
					object.put("lat", lat);
					object.put("lon", lon);
					object.put("eternal", 1);
					Utils.logData("safeZona radius is " + radius);
					object.put("radius", radiusKm);
					object.put("active", 1);
					// The activity closes only after a successful response; see sendZonaSettings.
					sendZonaSettings( key, object );
				} catch ( JSONException e ) {
					e.printStackTrace();
				}
			});
		}
		else {
			btnReady.setOnClickListener(v -> {
				if ( googleMap == null )
					return;
				double lat, lon;
				LatLng center = googleMap.getCameraPosition().target;
				lat = center.latitude;
				lon = center.longitude;
				long t = Math.round(radius * 1000);
				double radiusKm = (double) t / 1000;
				// Other watches go on to choose a time window; finishing here means back does not
				// return to this screen.
				Intent i = new Intent(SaveZoneActivity.this, PickHourActivity.class);
				i.putExtra("lat", lat);
				i.putExtra("lon", lon);
				i.putExtra("radius", radiusKm);
				i.putExtra("profile", profile);
				i.putExtra("active", active);
				i.putExtra("key", key);
				startActivity(i);
				finish();
			});
		}
	}

	/**
	 * function to load map If map is not created it will create it for you
	 */
	private void initilizeMap() {
		// The map arrives asynchronously, and googleMap stays null until onMapReady; drawing code
		// and buttons check for that.
		if (googleMap == null) {
			((MapFragment) getFragmentManager().findFragmentById(
					R.id.map)).getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					googleMap = map;
					// Zoom depends on the radius: 16 below 1 km, 14 below 2, 13 below 3, otherwise
					// 12. A 2.5 km zone opens at zoom 13.
					if (radius < 1)
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition, 16));
					else if (radius < 2)
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition, 14));
					else if (radius < 3)
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition, 13));
					else
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LastPosition, 12));

					// The camera was just moved, so the target here is LastPosition.
					CircleOptions circleOptions = new CircleOptions()
							.center(googleMap.getCameraPosition().target)
							.radius(radius * 1000)
							.fillColor(blueTransparentColor)
							.strokeColor(blueTransparentColor)
							.strokeWidth(5);

					// onCreate and onResume both ask for the map, so this runs twice: keep one circle.
					googleMap.clear();
					googleMap.addCircle(circleOptions);


					// check when map is loaded
					if (googleMap == null) {
						// map is not already created show error message
						CustomToast ct = new CustomToast();
						ct.showToast( SaveZoneActivity.this, getResources().getString(R.string.error), true);
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initilizeMap();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Before the map is ready this returns false without calling super, so no view receives
		// the event. Afterwards the circle is redrawn on every touch, which keeps it centred while
		// the map is dragged.
		if (googleMap == null)
			return false;

		googleMap.clear();

		CircleOptions circleOptions = new CircleOptions()
				.center(googleMap.getCameraPosition().target)
				.radius(radius*1000)
				.fillColor(blueTransparentColor)
				.strokeColor(blueTransparentColor)
				.strokeWidth(5);
		googleMap.addCircle(circleOptions);

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Same redraw for key events; until the map is ready, key events are not passed to super.
		if (googleMap == null)
			return false;

		googleMap.clear();

		CircleOptions circleOptions = new CircleOptions()
				.center(googleMap.getCameraPosition().target)
				.radius(radius*1000)
				.fillColor(blueTransparentColor)
				.strokeColor(blueTransparentColor)
				.strokeWidth(5);

		googleMap.addCircle(circleOptions);

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Method to create LatLngBounds around a center, with the corners at radius * sqrt(2) meters.
	 */
	public LatLngBounds convertCenterAndRadiusToBounds(LatLng center, double radius) {
		// Headings 225 and 45 give the southwest and northeast corners. A diagonal of
		// radius*sqrt(2) puts each corner radius metres away along both axes, so the bounds are a
		// square around a circle of that radius.
		LatLng southwestCorner = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
		LatLng northeastCorner = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
		return new LatLngBounds(southwestCorner, northeastCorner);
	}

	/**
	 * The zone JSON is appended as the val query parameter. A response with isok true updates the
	 * matching zone in the shared watch info, flags FragmentMapPath to redraw zones, and closes
	 * the screen. Any other response keeps the screen open, and errors go to
	 * Utils.getErrorResponse.
	 */
	private void sendZonaSettings( String key, JSONObject object ) {
		String url = Utils.baseUrl
				+ "watch/save-settings?id=" + Utils.getWatchId()
				+ "&key=" + key + "&val=" + object.toString();

		MyVolley.requestJSONObject(url, response -> {
			if(response.optBoolean("isok", false)) {
				// Only safe_zone_1 and safe_zone_2 update the local copy; any other key is sent
				// but not stored here.
				if(key.equals("safe_zone_1"))
					BaseTabsActivity.info.setSafe_zone_1(object.toString());
				if(key.equals("safe_zone_2"))
					BaseTabsActivity.info.setSafeZone2(object.toString());
				FragmentMapPath.drawSafeZonasOnResume = true;
				finish();
			}
		}, error -> Utils.getErrorResponse(SaveZoneActivity.this, error, "SZA", new CustomToast(), ""), new HashMap<>(), true, true);
	}
}
