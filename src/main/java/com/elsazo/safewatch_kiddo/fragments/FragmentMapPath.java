/*
 * Shows a watch's recorded positions for one day on a Google map, with the two safe zones drawn as
 * circles, and lets the user change zone and speed-limit settings on the server through toggles
 * and a dialog. onCreateView reuses or inflates the view, asks for the day list and today's
 * positions, and gets the map asynchronously. Both the map callback and the data responses call
 * updateMarkers, which does nothing until the map exists. Positions pass through
 * checkMagnetMarkers first, and a Handler-driven runnable can replay them one marker at a time at
 * three speeds. Settings live as JSON strings in the shared BaseTabsActivity.info, and the static
 * firstTime flag keeps toggle listeners from sending anything until drawSafeZonas has run once
 * with a map.
 */
package com.elsazo.safewatch_kiddo.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.elsazo.safewatch_kiddo.activities.SaveZoneActivity;
import com.elsazo.safewatch_kiddo.adapters.SpeedLimitAdapter;
import com.elsazo.safewatch_kiddo.items.ItemPath;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the day list's click listener and as the map-loaded callback; onMapLoaded does nothing.
 */
public class FragmentMapPath extends Fragment implements AdapterView.OnItemClickListener,
		GoogleMap.OnMapLoadedCallback {
	private final static String LOG = "FragmentMapPath";
	private Activity activity;
	/**
	 * Static, so every instance shares the map from the latest getMapAsync callback, and it stays
	 * set after the view is rebuilt; each map method here returns early while it is null.
	 */
	private static GoogleMap map;
	/** List of days when user has moved */
	private ListView lvDays;
	/** List of days when user has moved */
	private List<String> days = new ArrayList<String>();
	/** List of days when user has moved in converted format */
	private List<String> daysConverted = new ArrayList<String>();
	/** Selected day */
	private TextView txtSelectedDay;
	/** Positions of the selected day */
	private ArrayList<ItemPath> selectedDay = new ArrayList<ItemPath>();
	HashMap<String, ItemPath> list = new HashMap<>();
	/** Play markers handler */
	private Handler mHandler;
	/**
	 * Delay in milliseconds between replay ticks; updateStatus sets it to 1000, 500 or 250, and
	 * each tick reads it when it reposts itself.
	 */
	private int mInterval = 1000;
	/** Top layout for speed limit */
	private RelativeLayout rlSppedLimit;
	/** Top layout for safe zone 1 */
	private RelativeLayout rlSaveZone1;
	/** Top layout for safe zone 2 */
	private RelativeLayout rlSaveZone2;
	/** Play markers layout */
	private RelativeLayout rlPlayMarkers;
	/**
	 * Static, so a re-created fragment can fall back to the earlier view when a new inflate fails;
	 * onCreateView detaches it from its old parent first.
	 */
	private static View v;
	/** Speed limit dialog */
	private Dialog dialogSpeedLimit;
	/** Selected speed limit value */
	private int speedLimit = 0;
	/** Speed limit value in String format */
	private String selectedSpeedLimit = "";
	/** Day list which is hidden by default, and shows when user clicks current day */
	private boolean daysVisibility = false;
	/** List down for showing up all days when user wants to select day */
	private RelativeLayout rlListDown;
	/** Selected day date */
	private String selectedDate = "";
	/** Speed limit toggle button */
	private ToggleButton tbSpeedLimit;
	/** SaveZone1 toggle button */
	private ToggleButton tbSaveZona1;
	/** SaveZone2 toggle button */
	private ToggleButton tbSaveZona2;
	private String isActive;
	private Circle circle1;
	private Circle circle2;
	/**
	 * Centre and radius of each zone as drawSafeZonas last read them from the zone JSON.
	 */
	private static double lat1;
	private static double lat2;
	private static double long1;
	private static double long2;
	private static double radius1;
	private static double radius2;
	/** Profile mode icon for safe zone one */
	private ImageView ivSafeZone1Mode;
	/** Profile mode icon for safe zone two */
	private ImageView ivSafeZone2Mode;
	/**
	 * The same translucent colour is used for fill and stroke, so the map stays visible through
	 * the zone circles.
	 */
	private static int blueTransparentColor = Color.parseColor("#666BCCFF");
	/** While true, toggle changes are not sent to the server */
	public static boolean firstTime = true;
	/**
	 * Index of the current limit in getSpeedLimits order, e.g. 90 km/h gives 3; setSpeedLimit sets
	 * it and the dialog's item clicks change it.
	 */
	public static int mSelectedSpeedLimit;
	private boolean isVisible = true;
	private RelativeLayout rlMagnet;
	private ImageView ivMagnet;
	private CameraUpdate cu;
	/**
	 * When true, onResume redraws the safe zones; onResume only reads it and leaves it as it is.
	 */
	public static boolean drawSafeZonasOnResume = false;
	private Timer timer;
	/**
	 * True while no replay is running; startMarkerPlay clears the map and starts ticking only when
	 * it is true, and stopRepeatingTask sets it back.
	 */
	private boolean start = true;
	/**
	 * Replay state advanced by clicks: 1, 2 and 3 pick the next delay, and 999 means the fastest
	 * speed is on and the next click stops playback.
	 */
	private int speed = 1;
	private CustomToast myToast;
	private ImageView ivPlay;
	/**
	 * Index of the next position the replay will place; stopRepeatingTask resets it to 0.
	 */
	private int markerNumber = 0;
	/**
	 * One replay tick places the next position from the filtered list and reposts itself after
	 * mInterval until every position is placed, then resets through stopRepeatingTask.
	 */
	private Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			// The list is filtered again on every tick, so its indexes depend on the magnet
			// setting; the magnet click stops the replay before it changes the filter.
			ArrayList<ItemPath> markers = checkMagnetMarkers(selectedDay);
			if (markerNumber < markers.size()) {
				try {
					ItemPath path = markers.get(markerNumber);
					markerNumber++;
					Marker m = map.addMarker(new MarkerOptions()
							.position(new LatLng(path.getLatitude(), path.getLongitude()))
							.title(path.getTakenAt().length() > 16 ? path.getTakenAt().substring(11, 16) : ""));
					// gprs and wifi positions have their own icons and any other type gets the GPS
					// icon; the map shows one info window at a time, so each new marker's time
					// label replaces the previous one.
					if (path.getType().equalsIgnoreCase("gprs")) {
						m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gprs));
						m.showInfoWindow();
					} else if (path.getType().equalsIgnoreCase("wifi")) {
						m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_wifi_pink));
						m.showInfoWindow();
					} else {
						m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gps2));
						m.showInfoWindow();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.postDelayed(mStatusChecker, mInterval);
			} else {
				stopRepeatingTask();
			}
		}
	};
	private LatLng LastPosition;
	private boolean magnet = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {  
            currentFocus.clearFocus();  
        }
        // Without the shared device info none of the settings can be read, so the user is sent to
        // MainActivity and no view is returned.
        if (BaseTabsActivity.info == null) {
			startActivity(new Intent(activity, MainActivity.class));
			activity.finish();
			return null;
        }
		myToast = new CustomToast();
		// Set before the toggles get their stored states below, so those setChecked calls send
		// nothing; drawSafeZonas clears it once a map exists.
		firstTime = true;
		// A view kept from an earlier instance must leave its old parent before it can be returned
		// again.
		if (v != null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			if (parent != null)
				parent.removeView(v);
		}
		try {
			// If inflating fails, v keeps the earlier view and the code below binds to it; if
			// there was none, null is returned.
			v = inflater.inflate(R.layout.fragment_map_path, container, false);
		} catch (InflateException e) {
			/* keep the previously inflated view */
		}
		if (v != null) {
			rlSppedLimit = (RelativeLayout)v.findViewById(R.id.rl_speed_limit);
			rlSaveZone1 = (RelativeLayout)v.findViewById(R.id.rl_savezone1);
			rlSaveZone2 = (RelativeLayout)v.findViewById(R.id.rl_savezone2);
			rlPlayMarkers = (RelativeLayout)v.findViewById(R.id.rl_play);
			rlMagnet = (RelativeLayout)v.findViewById(R.id.rl_magnet);
			ivPlay = (ImageView)v.findViewById(R.id.iv_play);
			ivMagnet = (ImageView)v.findViewById(R.id.iv_magnet);
			ivSafeZone1Mode = (ImageView)v.findViewById(R.id.iv_zone_mode1);
			ivSafeZone2Mode = (ImageView)v.findViewById(R.id.iv_zone_mode2);
			txtSelectedDay = (TextView)v.findViewById(R.id.txt_chosed_day);
			// Cleared in place because the adapter created below holds this same list, which
			// getAllDays fills when its response arrives.
			daysConverted.clear();
			// The response handler uses lvDays and txtSelectedDay, which are assigned around this
			// call, and calls updateMarkers, which waits for the map.
			getAllDays();
			lvDays = (ListView)v.findViewById(R.id.lv_days_moves);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.item_days_picker, R.id.txt_days, daysConverted);
			lvDays.setAdapter(adapter);
			lvDays.setOnItemClickListener(this);	
			mHandler = new Handler();
			lvDays.setVisibility(View.GONE);
			rlListDown = (RelativeLayout)v.findViewById(R.id.rl_currnet_day);
			rlListDown.setOnClickListener(view -> {
				if (!daysVisibility) {
					daysVisibility = true;
					lvDays.setVisibility(View.VISIBLE);
				} else {
					daysVisibility = false;
					lvDays.setVisibility(View.GONE);
				}
			});
			rlPlayMarkers.setOnClickListener(view -> startMarkerPlay());
			// Magnet filtering is on by default, and its state persists in preferences.
			magnet = Preferences.getBoolean(activity, "Magnet", true);
			if (magnet) {
				ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_on));
			} else {
				ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_off));
			}
			// Switching the magnet stops any replay and redraws every position through the new
			// filter; checkMagnetMarkers updates the icon when there is more than one position.
			rlMagnet.setOnClickListener(view -> {
					magnet = !magnet;
					Preferences.putBoolean(activity, "Magnet", magnet);
					stopRepeatingTask();
					updateMarkers(checkMagnetMarkers(selectedDay));
			});
			SupportMapFragment supportMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
			// Zoom is capped at 16 so a fit over close positions does not zoom in too far.
			supportMapFragment.getMapAsync(googleMap -> {
				map = googleMap;
				map.setOnMapLoadedCallback(FragmentMapPath.this);
				map.setMaxZoomPreference(16.0f);
				// The history may have come before the map: draw it (and the zones) now.
				updateMarkers(checkMagnetMarkers(selectedDay));
			});
			isActive = "0";
			// A zone or speed limit counts as on only when its JSON has a nonzero active field; an
			// unparseable value, such as an empty string, leaves the toggle off.
			if (BaseTabsActivity.info != null) {
				tbSpeedLimit = (ToggleButton)v.findViewById(R.id.tb_speed_limit);
				setSpeedIsChecked();
				String safeZone1 = BaseTabsActivity.info.getSafe_zone_1();
				tbSaveZona1 = (ToggleButton)v.findViewById(R.id.tb_savezone1);
				try {
					JSONObject jObj = new JSONObject(safeZone1);
					if (jObj.optInt("active", 0) == 0)
						tbSaveZona1.setChecked(false);
					else
						tbSaveZona1.setChecked(true);
				} catch (JSONException e) {
					tbSaveZona1.setChecked(false);
					e.printStackTrace();
				}
				String safeZone2 = BaseTabsActivity.info.getSafeZone2();
				tbSaveZona2 = (ToggleButton)v.findViewById(R.id.tb_savezone2);
				try {
					JSONObject jObj = new JSONObject(safeZone2);
					if (jObj.optInt("active", 0) == 0)
						tbSaveZona2.setChecked(false);
					else
						tbSaveZona2.setChecked(true);
				} catch (JSONException e) {
					e.printStackTrace();
					tbSaveZona2.setChecked(false);
				}
				// Listeners are attached only after the initial setChecked calls.
				tbSpeedLimit.setOnCheckedChangeListener(new SpeedLimitCheckChangedListener());
				tbSaveZona1.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(safeZone1, 1, tbSaveZona1));
				tbSaveZona2.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(safeZone2, 2, tbSaveZona2));
				rlSppedLimit.setOnClickListener(view -> setSpeedLimit());
				rlSaveZone1.setOnClickListener(view -> setSaveZona1());
				rlSaveZone2.setOnClickListener(view -> setSaveZona2());
				setSafeZonesType();
			}
		}
		return v;
	}
	
	/*
	 * Set safe zones mode
	 */
	private void setSafeZonesType() {
		if (BaseTabsActivity.info.getApi() < 2) {
			ivSafeZone1Mode.setVisibility(View.GONE);
			ivSafeZone2Mode.setVisibility(View.GONE);
			return;
		}
		try {
			JSONObject jObj = new JSONObject(BaseTabsActivity.info.getSafe_zone_1());
			switch (jObj.optInt("profile", 0)) {
			case 2:
				ivSafeZone1Mode.setImageDrawable(activity.getResources().getDrawable(R.drawable.sound));
				ivSafeZone1Mode.setVisibility(View.VISIBLE);
				break;
			case 3:
				ivSafeZone1Mode.setImageDrawable(activity.getResources().getDrawable(R.drawable.vibrate));
				ivSafeZone1Mode.setVisibility(View.VISIBLE);
				break;
			case 4:
				ivSafeZone1Mode.setImageDrawable(activity.getResources().getDrawable(R.drawable.silent));
				ivSafeZone1Mode.setVisibility(View.VISIBLE);
				break;
			default:
				ivSafeZone1Mode.setVisibility(View.GONE);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			JSONObject jObj = new JSONObject(BaseTabsActivity.info.getSafeZone2());
			switch (jObj.optInt("profile", 0)) {
			case 2:
				ivSafeZone2Mode.setImageDrawable(activity.getResources().getDrawable(R.drawable.sound));
				ivSafeZone2Mode.setVisibility(View.VISIBLE);
				break;
			case 3:
				ivSafeZone2Mode.setImageDrawable(activity.getResources().getDrawable(R.drawable.vibrate));
				ivSafeZone2Mode.setVisibility(View.VISIBLE);
				break;
			case 4:
				ivSafeZone2Mode.setImageDrawable(activity.getResources().getDrawable(R.drawable.silent));
				ivSafeZone2Mode.setVisibility(View.VISIBLE);
				break;
			default:
				ivSafeZone2Mode.setVisibility(View.GONE);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for resources, preferences and requests; onCreateView uses it before anything else.
		this.activity = activity;
	}

	/*
	 * Get all days when user has moved
	 */
	private List<String> getAllDays() {
		String url = Utils.baseUrl + "watch/history/position?id=" + Utils.getWatchId();
		// A fresh list, so today's positions replace any day loaded before.
		selectedDay = new ArrayList<ItemPath>();
		days.clear();
		MyVolley.requestJSONObject(url, response -> {
			if (response.optBoolean("isok", false)) {
				JSONObject data = response.optJSONObject("data");
				JSONArray today = data.optJSONArray("today");
				if (today != null) {
					for (int count = 0; count < today.length(); count++) {
						JSONObject elem = today.optJSONObject(count);
						ItemPath path = new ItemPath();
						path.setTakenAt(elem.optString("takenat"));
						path.setLatitude(elem.optDouble("latitude"));
						path.setLongitude(elem.optDouble("longitude"));
						path.setType(elem.optString("type"));
						selectedDay.add(path);
					}
				}
				JSONArray array = data.optJSONArray("days");
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM");
				String todayDate = sdf1.format(new Date());
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.optJSONObject(i);
						String day = object.optString("day", "");
						// An all-zero day is skipped, and every other day is expected as
						// yyyy-MM-dd. days stores it as dd.MM.yyyy for getDatePositions,
						// daysConverted stores the day plus the month name for display, and
						// today's date becomes the today text in both lists.
						if (!day.equals("0000-00-00")) {
							String[] items = day.split("-");
							String year = items[0];
							String month = items[1];
							String dayDate = items[2];
							if (todayDate.equals(day)) {
								days.add(activity.getResources().getString(R.string.today_text));
								daysConverted.add(activity.getResources().getString(R.string.today_text));
							} else {
								days.add(dayDate + "." + month + "." + year);
								int monthNumber = Integer.parseInt(month);
								Date date = new Date(Integer.parseInt(year), monthNumber - 1, Integer.parseInt(dayDate));
								String monthString = sdf2.format(date);
								daysConverted.add(dayDate + " " + monthString);	
							}
						}
					}
				}
				((ArrayAdapter<?>) lvDays.getAdapter()).notifyDataSetChanged();
				try {
					txtSelectedDay.setText(activity.getResources().getString(R.string.today_text));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Today's positions take priority. Without them the first listed day is loaded.
				// Without any days, a map that is already there shows the whole world at zoom 1.
				if (selectedDay.size() > 0) {
					stopRepeatingTask();
					updateMarkers(checkMagnetMarkers(selectedDay));
				} else if (days != null && days.size() > 0) {
					getDatePositions(days.get(0));
					txtSelectedDay.setText(daysConverted.get(0));					
				} else if (map != null) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.0, 0.0), 1));
					map.clear();
				}
				// The first of today's positions becomes LastPosition; with none, the empty catch
				// leaves it unchanged.
				try {
					LastPosition = new LatLng(selectedDay.get(0).getLatitude(), selectedDay.get(0).getLongitude());
				} catch (Exception e) {
				}
				
			}
		}, error -> {
			Utils.getErrorResponse(activity, error, LOG, myToast, "");
			error.printStackTrace();
		}, new HashMap<>(), true, true);
		return days;
	}
	
	@Override
	public void onDestroyView() {
		// Pending replay ticks are removed so they do not run against a view that is being torn
		// down.
		stopRepeatingTask();
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// days and daysConverted are filled in the same order, so one position indexes both.
		selectedDate = days.get(position);
		getDatePositions(selectedDate);
		txtSelectedDay.setText(daysConverted.get(position));
		daysVisibility = false;
		lvDays.setVisibility(View.GONE);
		// Stops and resets any replay of the previous day before the new positions arrive.
		stopRepeatingTask();
	}
		
	/*
	 * Get all positions for day
	 */
	private ArrayList<ItemPath> getDatePositions(final String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String todayDate = sdf.format(new Date());
		// dd.MM.yyyy is split on dots and rebuilt as yyyy-MM-dd; a value with fewer than three
		// parts sends an empty day, and the today text keeps today's date.
		if (!date.equals(activity.getResources().getString(R.string.today_text))) {
			try {
				String[] convertedItems = date.split("\\.");
				String year = convertedItems[2];
				String month = convertedItems[1];
				String dayDate = convertedItems[0];
				todayDate = year + "-" + month + "-" + dayDate;
			} catch (Exception e) {
				e.printStackTrace();
				todayDate = "";
			}
		}
		String url = Utils.baseUrl + "watch/history/position?id=" + Utils.getWatchId() + "&day=" + todayDate;
		selectedDay = new ArrayList<ItemPath>();
		MyVolley.requestJSONObject(url, response -> {
			boolean success = response.optBoolean("isok", false);
			if (success) {
				try {
					JSONObject data = response.getJSONObject("data");
					JSONArray dayArray = data.getJSONArray("day");
					for (int count = 0; count < dayArray.length(); count++) {
						JSONObject elem = dayArray.optJSONObject(count);
						ItemPath path = new ItemPath();
						path.setTakenAt(elem.optString("takenat"));
						path.setLatitude(elem.optDouble("latitude"));
						path.setLongitude(elem.optDouble("longitude"));
						path.setType(elem.optString("type"));
						selectedDay.add(path);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not isok is true; with no positions the map is cleared down to the
			// zones and the camera stays where it is.
			updateMarkers(checkMagnetMarkers(selectedDay));
		}, error -> {
			Utils.getErrorResponse(activity, error, LOG, myToast, "");
			error.printStackTrace();
		}, new HashMap<>(), true, true);
		return selectedDay;
	}

	/*
	 * Update markers according to positions
	 */
	private void updateMarkers(final ArrayList<ItemPath> list) {
		if (map == null)
			return;
		map.clear();
		drawSafeZonas();
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Marker m = null;
		for (int i = 0; i < list.size(); i++) {
			try {
				ItemPath p = list.get(i);
				m = map.addMarker(new MarkerOptions()
		        .position(new LatLng(p.getLatitude(), p.getLongitude()))
		        .title(p.getTakenAt().length() > 16 ? p.getTakenAt().substring(11, 16) : ""));
				// Only markers that were actually added extend the bounds.
				builder.include(m.getPosition());
				if (p.getType().equalsIgnoreCase("gprs")) {
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gprs));
				} else if (p.getType().equalsIgnoreCase("wifi")) {
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_wifi_pink));
				} else {
					m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gps2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// With no positions, building the bounds throws, so the camera does not move.
			cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
			if (list.size() > 0)
				LastPosition = new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
			map.animateCamera(cu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Start with markers play
	 */
	private void startMarkerPlay() {
		// Without a map, clicks do nothing and the speed state stays as it is.
		if (map == null) {
			return;
		}
		// Playback starts only from the stopped state with positions loaded, and the first tick
		// runs right away, so the first marker appears at once.
		if (start && selectedDay.size() > 0) {
			map.clear();
			drawSafeZonas();
			// Start placing markers one by one
			startRepeatingTask();
			start = false;
		}
		// Each click speeds up playback (1000, 500, 250 ms per marker), the next one stops it
		if (speed == 1) {
			ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_21));
			updateStatus(1000);
			speed++;
		} else if (speed == 2) {
			ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_22));
			updateStatus(500);
			speed++;
		} else if (speed == 3) {
			ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_23));
			updateStatus(250);
			speed = 999;
		} else if (speed == 999) {
			stopRepeatingTask();
			// Stops playback and shows every position at once again.
			updateMarkers(checkMagnetMarkers(selectedDay));
		}
	}
			
	/*
	 * Start runable 
	 */
	private void startRepeatingTask() {
		// Runs the first tick on the calling thread; mHandler posts the later ones.
		mStatusChecker.run();
	}

	/*
	 * Stop repeating task
	 */
	private void stopRepeatingTask() {
		// Returns the replay to its stopped state and redraws the zones. onDestroyView and the day
		// and magnet handlers call it whether or not anything is playing, and the null checks skip
		// views and the handler that are not created yet.
		try {
			start = true;
			speed = 1;
			markerNumber = 0;
			if (ivPlay != null) {
				ivPlay.setImageDrawable(activity.getResources().getDrawable(R.drawable.film_2));
			}
			if (mHandler != null) {
				mHandler.removeCallbacks(mStatusChecker);
			}
			drawSafeZonas();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Update markers status
	 */
	private void updateStatus(int millis) {
		// Only changes the delay; running ticks pick it up at their next repost.
		mInterval = millis;
	}

	/*
	 * Set speed limit
	 */
	private void setSpeedLimit() {
		// Shows the preset limits with the stored max preselected; OK sends the chosen limit, or
		// only closes the dialog when nothing was picked. A stored max outside the presets leaves
		// mSelectedSpeedLimit at its previous value.
		dialogSpeedLimit = new Dialog(activity, R.style.DialogTheme);
		dialogSpeedLimit.setContentView(R.layout.custom_dialog_speed_limit);
		try {
			JSONObject jObj = new JSONObject(BaseTabsActivity.info.getSpeed_limit());
			// A missing max reads as 0; a parse failure leaves speedLimit as the last dialog set
			// it.
			speedLimit = jObj.optInt("max");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (speedLimit == 10)
			mSelectedSpeedLimit = 0;
		else if (speedLimit == 50)
			mSelectedSpeedLimit = 1;
		else if (speedLimit == 70)
			mSelectedSpeedLimit = 2;
		else if (speedLimit == 90)
			mSelectedSpeedLimit = 3;
		else if (speedLimit == 100)
			mSelectedSpeedLimit = 4;
		if (speedLimit == 120)
			mSelectedSpeedLimit = 5;
		ListView list = (ListView)dialogSpeedLimit.findViewById(R.id.lv_dialog_intervals);
		final ArrayList<String> speedLimitList = getSpeedLimits();
		final SpeedLimitAdapter adapter = new SpeedLimitAdapter(activity, R.layout.custom_dialog_interval, speedLimitList);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
				// The picked index and label are kept, and the label decides what OK sends.
				mSelectedSpeedLimit = position;
				adapter.notifyDataSetChanged();
				selectedSpeedLimit = speedLimitList.get(position);
		});
		Button btnOk = (Button)dialogSpeedLimit.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(view -> {
			if (!selectedSpeedLimit.equals("")) {
				// Get speed limit settings
				String speedLimitInfor = BaseTabsActivity.info.getSpeed_limit();
				// An empty stored setting is replaced by text that is not JSON, so parsing below
				// fails and active stays "0".
				if (speedLimitInfor.equals(""))
					speedLimitInfor = "10 km/h";
				JSONObject jObj = null;
				String active = "0";
				try {
					jObj = new JSONObject(speedLimitInfor);
					active = jObj.optString("active");
				} catch (JSONException e) {
				}
				// The active flag is carried over as a string, and a missing one counts as off.
				if (active.equals(""))
					active = "0";
				try {
					// A fresh object holds only max and active, so other fields of the stored
					// setting are not sent.
					jObj = new JSONObject();
					// Check which speed limit is selected
					if (selectedSpeedLimit.equalsIgnoreCase("10 km/h")
							&& speedLimit != 10) {
						speedLimit = 10;
					} else if (selectedSpeedLimit.equalsIgnoreCase("50 km/h")
							&& speedLimit != 50) {
						speedLimit = 50;
					} else if (selectedSpeedLimit.equalsIgnoreCase("70 km/h")
							&& speedLimit != 70) {
						speedLimit = 70;
					} else if (selectedSpeedLimit.equalsIgnoreCase("90 km/h")
							&& speedLimit != 90) {
						speedLimit = 90;
					} else if (selectedSpeedLimit.equalsIgnoreCase("100 km/h")
							&& speedLimit != 100) {
						speedLimit = 100;
					} else if (selectedSpeedLimit.equalsIgnoreCase("120 km/h")
							&& speedLimit != 120) {
						speedLimit = 120;
					}
					jObj.remove("max");
					jObj.put("max", speedLimit);
					jObj.put("active", active);
					// sendNewSettings closes the dialog only after the server accepts; on failure
					// it stays open.
					sendNewSettings("speed_limit", jObj, null);
				} catch (JSONException e) {					
					e.printStackTrace();
				} catch (Exception e) {
				}
			} else {
				dialogSpeedLimit.dismiss();
			}
		});
		dialogSpeedLimit.show();
	}
	
	/*
	 * Get preset speed limits
	 */
	private ArrayList<String> getSpeedLimits() {
		// The order must match the index mapping in setSpeedLimit, from 10 at index 0 to 120 at
		// index 5.
		ArrayList<String> list = new ArrayList<String>();
		list.add("10 km/h");
		list.add("50 km/h");
		list.add("70 km/h");
		list.add("90 km/h");
		list.add("100 km/h");
		list.add("120 km/h");
		return list;
	}

	/*
	 * Send new settings to server
	 */
	private void sendNewSettings(String key, JSONObject value, View view) {
		// Sends one setting as a key and a JSON value in the query string, and disables the given
		// view until the response or error arrives. On success the shared info is updated to the
		// sent value, the speed dialog closes and zone changes redraw the circles; an error leaves
		// the stored info unchanged.
		if (view != null)
			view.setEnabled(false);
		String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=" + key + "&val=" + value.toString();
		MyVolley.requestJSONObject(url, response -> {
			if (view != null)
				view.setEnabled(true);
			boolean success = response.optBoolean("isok", false);
			if (success) {
				try {
					myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
				} catch (Exception e) {
				}
				if (key.equals("speed_limit")) {
					BaseTabsActivity.info.setSpeed_limit(value.toString());
					// Close speed limit dialog
					try {
						dialogSpeedLimit.dismiss();
					} catch (Exception e) {
					}
				}
				if (key.equals("safe_zone_1")) {
					BaseTabsActivity.info.setSafe_zone_1(value.toString());
					drawSafeZonas();	
				}
				if (key.equals("safe_zone_2")) {
					BaseTabsActivity.info.setSafeZone2(value.toString());
					drawSafeZonas();
				}
			}
		}, error -> {
			if (view != null)
				view.setEnabled(true);
			Utils.getErrorResponse(activity, error, LOG, myToast, "");
			error.printStackTrace();
		}, new HashMap<>(), true, true);
	}	

	/*
	 * Set save zone one
	 */
	private void setSaveZona1() {
		// Opens the zone editor with the toggle's state as active, 1 or 0, and the settings key to
		// save under.
		Intent intent = new Intent(activity, SaveZoneActivity.class);
		intent.putExtra("active", tbSaveZona1.isChecked() ? 1 : 0);
		intent.putExtra("key", "safe_zone_1");
		startActivity(intent);
	}
	
	/*
	 * Set save zone two
	 */
	private void setSaveZona2() {
		Intent intent = new Intent(activity, SaveZoneActivity.class);
		intent.putExtra("active", tbSaveZona2.isChecked() ? 1 : 0);
		intent.putExtra("key", "safe_zone_2");
		startActivity(intent);	
	}
	
	/*
	 * Draw all save zones
	 */
	private void drawSafeZonas() {
		// Draws each zone's circle from its stored JSON and brings its toggle in line with the
		// active field. The listener is removed while setChecked runs so nothing is sent, then
		// replaced by one holding the current JSON. A zone whose JSON does not parse gets no
		// circle, and its toggle is left as it is.
		if (map == null) {
			return;
		}
		// Draw save zone one if active is 1
		String safeZone1 = BaseTabsActivity.info.getSafe_zone_1();
		tbSaveZona1 = (ToggleButton)v.findViewById(R.id.tb_savezone1);
		// Both old circles are removed before either is redrawn, so each call leaves at most one
		// circle per zone.
		if (circle1 != null)
			circle1.remove();
		if (circle2 != null)
			circle2.remove();
		try {
			JSONObject jObj = new JSONObject(safeZone1);
			lat1 = jObj.optDouble("lat");
			long1 = jObj.optDouble("lon");
			radius1 = jObj.optDouble("radius");
			// The radius value is multiplied by 1000 to get meters, e.g. 0.5 gives a 500 m circle.
			CircleOptions circleOptions = new CircleOptions()
					.center(new LatLng(lat1, long1))
					.radius(radius1 * 1000)
					.fillColor(blueTransparentColor)
					.strokeColor(blueTransparentColor)
					.strokeWidth(5);
			// The circle is added before the active check and removed at once when the zone is
			// off.
			circle1 = map.addCircle(circleOptions);		
			// Draw zone only if is active
			if (jObj.optInt("active", 0) == 0) {
				tbSaveZona1.setOnCheckedChangeListener(null);
				tbSaveZona1.setChecked(false);
				tbSaveZona1.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(safeZone1, 1, tbSaveZona1));
				circle1.remove();
			} else {
				tbSaveZona1.setOnCheckedChangeListener(null);
				tbSaveZona1.setChecked(true);
				tbSaveZona1.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(safeZone1, 1, tbSaveZona1));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Draw save zone two if active is 1
		String safeZone2 = BaseTabsActivity.info.getSafeZone2();
		tbSaveZona2 = (ToggleButton)v.findViewById(R.id.tb_savezone2);
		try {
			JSONObject jObj = new JSONObject(safeZone2);
			lat2 = jObj.optDouble("lat");
			long2 = jObj.optDouble("lon");
			radius2 = jObj.optDouble("radius");
			CircleOptions circleOptions = new CircleOptions()
					.center(new LatLng(lat2, long2))
					.radius(radius2 * 1000)
					.fillColor(blueTransparentColor)
					.strokeColor(blueTransparentColor)
					.strokeWidth(5);
			circle2 = map.addCircle(circleOptions);
			if (jObj.optInt("active", 0) == 0) {
				tbSaveZona2.setOnCheckedChangeListener(null);
				tbSaveZona2.setChecked(false);
				tbSaveZona2.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(safeZone2, 2, tbSaveZona2));
				circle2.remove();
			} else {
				tbSaveZona2.setOnCheckedChangeListener(null);
				tbSaveZona2.setChecked(true);
				tbSaveZona2.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(safeZone2, 2, tbSaveZona2));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// From here on, toggle changes reach the server.
		firstTime = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Nothing here runs while the map is null.
		if (map != null) {
			// Any stored map type other than normal shows satellite.
			if (Preferences.getInt(activity, "map_type", GoogleMap.MAP_TYPE_NORMAL) == GoogleMap.MAP_TYPE_NORMAL)
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			else
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			if (BaseTabsActivity.info != null && ivSafeZone1Mode != null && ivSafeZone2Mode != null)
				setSafeZonesType();
			if (drawSafeZonasOnResume)
				drawSafeZonas();
			if (BaseTabsActivity.info != null) {
				// The listener is detached so that re-syncing the toggle sends nothing.
				tbSpeedLimit.setOnCheckedChangeListener(null);
				setSpeedIsChecked();
				tbSpeedLimit.setOnCheckedChangeListener(new SpeedLimitCheckChangedListener());
			}
		}
	}
	
	/*
	 * Set speed limit status
	 */
	private void setSpeedIsChecked() {
		// optInt also reads a numeric string, so an active flag stored as "1" checks the toggle;
		// JSON that does not parse unchecks it.
		try {
			JSONObject jObj = new JSONObject(BaseTabsActivity.info.getSpeed_limit());
			if (jObj.optInt("active", 0) == 0)
				tbSpeedLimit.setChecked(false);
			else
				tbSpeedLimit.setChecked(true);
		} catch (JSONException e) {
			tbSpeedLimit.setChecked(false);
			e.printStackTrace();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Becoming visible marks tab 1 in BaseTabsActivity, calls getInfo(false, true) on the
		// activity and cancels any pending timer.
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			BaseTabsActivity.startPosition = 1;
			try {
				BaseTabsActivity tabsActivity = (BaseTabsActivity)activity;
				tabsActivity.getInfo(false, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isVisibleToUser) {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} else if (timer == null && isVisibleToUser) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (isVisible) {
						try {
							BaseTabsActivity tabsActivity = (BaseTabsActivity)activity;
							BaseTabsActivity.startPosition = 1;
							tabsActivity.getInfo(true, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, 1800000);
		}
		// An empty stored setting forces its toggle off, with the listener detached so nothing is
		// sent.
		if (BaseTabsActivity.info != null) {
			if (BaseTabsActivity.info.getSafe_zone_1().equals("") && tbSaveZona1 != null) {
				tbSaveZona1.setOnCheckedChangeListener(null);
				tbSaveZona1.setChecked(false);
				tbSaveZona1.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(BaseTabsActivity.info.getSafe_zone_1(), 1, tbSaveZona1));
			}
			if (BaseTabsActivity.info.getSafeZone2().equals("") && tbSaveZona2 != null) {
				tbSaveZona2.setOnCheckedChangeListener(null);
				tbSaveZona2.setChecked(false);
				tbSaveZona2.setOnCheckedChangeListener(new SafeZoneCheckChangedListener(BaseTabsActivity.info.getSafeZone2(), 2, tbSaveZona2));
			}
			if (BaseTabsActivity.info.getSpeed_limit().equals("") && tbSpeedLimit != null) {
				tbSpeedLimit.setOnCheckedChangeListener(null);
				tbSpeedLimit.setChecked(false);
				tbSpeedLimit.setOnCheckedChangeListener(new SpeedLimitCheckChangedListener());
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	/*
	 * With magnet on, drop positions that are too close to the last kept one
	 * (threshold depends on the position type)
	 */
	private ArrayList<ItemPath> checkMagnetMarkers(ArrayList<ItemPath> list) {
		// Each position is compared with the last kept one, not the previous raw one, and is kept
		// only if its latitude or longitude moved more than the float threshold for its type:
		// 0.0005 for GPS, 0.005 for GPRS, 0.002 for wifi. Example: after a kept GPS point at lat
		// 0.0000, a GPS point at 0.0003 is dropped and one at 0.0007 is kept. The first position
		// is always kept, and any other type is always dropped.
		if (list.size() > 1) {
			ArrayList<ItemPath> tmpList = new ArrayList<ItemPath>();
			tmpList.add(list.get(0));
			int position = 0;
			boolean isOK;
			for (int i = 1; i < list.size(); i++) {
				isOK = false;
				float differenceLat = (float)list.get(i).getLatitude() - (float)tmpList.get(position).getLatitude();
				float differenceLon = (float)list.get(i).getLongitude() - (float)tmpList.get(position).getLongitude();
				if (((Math.abs(differenceLat) > 0.0005) || (Math.abs(differenceLon) > 0.0005))
						&& list.get(i).getType().equalsIgnoreCase("GPS")) {
					isOK = true;
				} else if (((Math.abs(differenceLat) > 0.005) || (Math.abs(differenceLon) > 0.005))
						&& list.get(i).getType().equalsIgnoreCase("GPRS")) {
					isOK = true;
				} else if (((Math.abs(differenceLat) > 0.002) || (Math.abs(differenceLon) > 0.002))
						&& list.get(i).getType().equalsIgnoreCase("wifi")) {
					isOK = true;
				}
				if (isOK) {
					tmpList.add(list.get(i));
					position++;
				}
			}
			// With the magnet off, the unfiltered list comes back; with one position or none, the
			// list returns unchanged and the icon is not touched.
			if (magnet) {
				ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_on));
				return tmpList;
			}
			ivMagnet.setImageDrawable(activity.getResources().getDrawable(R.drawable.magnet_off));
		}
		return list;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onMapLoaded() {	
	}

	/*
	 * Set safe zone check changed listener
	 */
	private class SafeZoneCheckChangedListener implements CompoundButton.OnCheckedChangeListener {
		private String safeZone = "";
		private int zoneNumber = -1;
		private ToggleButton tbZone;
		SafeZoneCheckChangedListener(String safeZone, int zoneNumber, ToggleButton tbZone) {
			this.safeZone = safeZone;
			this.zoneNumber = zoneNumber;
			this.tbZone = tbZone;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (firstTime)
				return;
			JSONObject jObj = null;
			try {
				// An empty or malformed JSON string throws here, so nothing is sent and the toggle
				// keeps its new state.
				jObj = new JSONObject(safeZone);
				jObj.remove("active");
				jObj.put("active", isChecked ? 1 : 0);
				sendNewSettings("safe_zone_" + zoneNumber, jObj, tbZone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/*
	 * Set speed limit check changed listener
	 */
	private class SpeedLimitCheckChangedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (firstTime)
				return;
			String speedLimitInfor = BaseTabsActivity.info.getSpeed_limit();
			JSONObject jObj = null;
			try {
				jObj = new JSONObject(speedLimitInfor);
				// The stored flag is flipped instead of isChecked being read: a stored "0" sends
				// "1", and any other value, including a missing one, sends "0".
				String active = jObj.optString("active").equals("0") ? "1" : "0";
				jObj.remove("active");
				jObj.put("active", active);
				sendNewSettings("speed_limit", jObj, tbSpeedLimit);
			} catch (JSONException e) {
				// Without a stored limit nothing is sent, so the toggle stays off.
				buttonView.setChecked(false);
			}
		}
	};
	
}
