package com.elsazo.safewatch_kiddo.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.adapters.AlarmsAdapter;
import com.elsazo.safewatch_kiddo.items.ItemAlarm;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows the watch's three alarms, lets the user edit one in a dialog and sends all three to the
 * server. Alarms travel as one string of three comma-separated entries "HH:mm-on-3-days", where
 * days holds seven digits from Monday to Sunday.
 */
public class FragmentAlarms extends Fragment {
	// Log tag
	protected static final String LOG = "FragmentAlarms";


	// Alarm list view
	private ListView lvAlarms;
	// Item alarms list
	private List<ItemAlarm> list;
	// Adapter
	private AlarmsAdapter adapter;
	// Activity
	private Activity activity;
	// Toast
	private CustomToast myToast;
	// Alarm Remind String
	private String remind;
	// Alarms settings
	private String alarm1 = "";
	/**
	 * An empty string means the slot is not loaded yet. sendAlarms fills it from the settings, and
	 * empties all three again once the server confirms, so the next send reads the row toggles' changes.
	 */
	private String alarm2 = "";
	private String alarm3 = "";

	// Build view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Try to clear focus of an edit text
		View focusedView = activity.getCurrentFocus();
		if (focusedView != null) {
			focusedView.clearFocus();
		}

		// Check if settings exist
		if (BaseTabsActivity.info == null) {
			// With no settings loaded, the fragment gets no view at all, so nothing below runs.
			return null;
		}

		// Init toast
		myToast = new CustomToast();

		// View
		View layout = inflater.inflate(R.layout.fragment_alarms, container,
				false);

		// Get list view from layout
		lvAlarms = (ListView) layout.findViewById(R.id.lv_alarms);

		// Get alarms to show
		list = getAlarms();

		// Set adapter with alarms
		adapter = new AlarmsAdapter(activity, 0, list);
		// Set adapter to list view
		lvAlarms.setAdapter(adapter);

		/*
		 * Set listener on list item
		 */
		lvAlarms.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, final long id) {

				// Get alarm
				final ItemAlarm alarm = list.get(position);

				// Get dialog custom view
				final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
				// Each click builds a new dialog bound to the clicked list item. The day buttons
				// and Ready change that same item object.
				dialog.setContentView(R.layout.custom_dialog_alarm);

				/*
				 * Set time
				 */
				final TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.numberPickerHours);
				// The picker is fixed to 24-hour mode so hours map straight onto the 00-23 "HH"
				// part of the stored time.
				timePicker.setIs24HourView(true);

				// Split "HH:mm" into hour and minute
				String[] split = alarm.getHour().split(":");

				// The stored time must contain a colon with numbers on both sides. Otherwise this
				// throws inside the click handler.
				int hour = Integer.parseInt(split[0]);
				int min = Integer.parseInt(split[1]);

				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(min);
				
				/*
				 * Set buttons for WeekDays
				 */

				// Monday
				final Button buttonDayMon = (Button) dialog
						.findViewById(R.id.btn_day_mon);
				if (alarm.getMon() == 1) {
					// Set pink
					buttonDayMon.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_light_pink));
				} else {
					// Set white-gray
					buttonDayMon.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_white_gray));
				}
				// On click listener
				buttonDayMon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Change value
						int val = (alarm.getMon() == 1) ? 0 : 1;
						alarm.setMon(val);

						// Change background
						if (alarm.getMon() == 1) {
							buttonDayMon
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_light_pink));
						} else {
							buttonDayMon
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_white_gray));
						}
					}
				});

				// Tuesday
				final Button buttonDayTue = (Button) dialog
						.findViewById(R.id.btn_day_tue);
				if (alarm.getTue() == 1) {
					// Set pink
					buttonDayTue.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_light_pink));
				} else {
					// Set white-gray
					buttonDayTue.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_white_gray));
				}
				// On click listener
				buttonDayTue.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Change value
						int val = (alarm.getTue() == 1) ? 0 : 1;
						alarm.setTue(val);

						// Change background
						if (alarm.getTue() == 1) {
							buttonDayTue
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_light_pink));
						} else {
							buttonDayTue
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_white_gray));
						}
					}
				});

				// Wednesday
				final Button buttonDayWed = (Button) dialog
						.findViewById(R.id.btn_day_wed);
				if (alarm.getWed() == 1) {
					// Set pink
					buttonDayWed.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_light_pink));
				} else {
					// Set white-gray
					buttonDayWed.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_white_gray));
				}
				// On click listener
				buttonDayWed.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Change value
						int val = (alarm.getWed() == 1) ? 0 : 1;
						alarm.setWed(val);

						// Change background
						if (alarm.getWed() == 1) {
							buttonDayWed
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_light_pink));
						} else {
							buttonDayWed
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_white_gray));
						}
					}
				});

				// Thursday
				final Button buttonDayThu = (Button) dialog
						.findViewById(R.id.btn_day_thu);
				if (alarm.getThu() == 1) {
					// Set pink
					buttonDayThu.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_light_pink));
				} else {
					// Set white-gray
					buttonDayThu.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_white_gray));
				}
				// On click listener
				buttonDayThu.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Change value
						int val = (alarm.getThu() == 1) ? 0 : 1;
						alarm.setThu(val);

						// Change background
						if (alarm.getThu() == 1) {
							buttonDayThu
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_light_pink));
						} else {
							buttonDayThu
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_white_gray));
						}
					}
				});

				// Friday
				final Button buttonDayFri = (Button) dialog
						.findViewById(R.id.btn_day_fri);
				if (alarm.getFri() == 1) {
					// Set pink
					buttonDayFri.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_light_pink));
				} else {
					// Set white-gray
					buttonDayFri.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_white_gray));
				}
				// On click listener
				buttonDayFri.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Change value
						int val = (alarm.getFri() == 1) ? 0 : 1;
						alarm.setFri(val);

						// Change background
						if (alarm.getFri() == 1) {
							buttonDayFri
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_light_pink));
						} else {
							buttonDayFri
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_white_gray));
						}
					}
				});

				// Saturday
				final Button buttonDaySat = (Button) dialog
						.findViewById(R.id.btn_day_sat);
				if (alarm.getSat() == 1) {
					// Set pink
					buttonDaySat.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_light_pink));
				} else {
					// Set white-gray
					buttonDaySat.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_white_gray));
				}
				// On click listener
				buttonDaySat.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Change value
						int val = (alarm.getSat() == 1) ? 0 : 1;
						alarm.setSat(val);

						// Change background
						if (alarm.getSat() == 1) {
							buttonDaySat
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_light_pink));
						} else {
							buttonDaySat
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_white_gray));
						}
					}
				});

				// Sunday
				final Button buttonDaySun = (Button) dialog
						.findViewById(R.id.btn_day_sun);
				if (alarm.getSun() == 1) {
					// Set pink
					buttonDaySun.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_light_pink));
				} else {
					// Set white-gray
					buttonDaySun.setBackground(activity.getResources()
							.getDrawable(R.drawable.round_shape_white_gray));
				}
				// On click listener
				buttonDaySun.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Change value
						int val = (alarm.getSun() == 1) ? 0 : 1;
						alarm.setSun(val);

						// Change background
						if (alarm.getSun() == 1) {
							buttonDaySun
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_light_pink));
						} else {
							buttonDaySun
									.setBackground(activity
											.getResources()
											.getDrawable(
													R.drawable.round_shape_white_gray));
						}
					}
				});

				/*
				 * Button alarm ready
				 */
				Button butAlarmReady = (Button) dialog
						.findViewById(R.id.btn_alarm_ready);
				// Nothing is saved or sent until Ready is pressed with at least one day chosen.
				butAlarmReady.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Check if chose days
						if (alarm.getMon() == 0 && alarm.getTue() == 0
								&& alarm.getWed() == 0 && alarm.getThu() == 0
								&& alarm.getFri() == 0 && alarm.getSat() == 0
								&& alarm.getSun() == 0) {
							// An alarm with no weekday is refused. The dialog stays open so the
							// user can pick a day.
							myToast.showToast(
									activity,
									activity.getResources().getString(
											R.string.choose_day), true);

						} else {
							// Set hour to alarm

							String time = "";
							// Hour
							int pickedHour = timePicker.getCurrentHour();
							String hourText = "" + pickedHour;
							// Values 0-9 get a leading zero, so hour 7 and minute 5 give "07:05",
							// while 15 stays "15".
							if((pickedHour/10) == 0) {
								// add zero
								hourText = "0" + pickedHour;
							}
							time += hourText + ":";
							
							
							// Minute
							int pickedMinute = timePicker.getCurrentMinute();
							String minuteText = "" + pickedMinute;
							if((pickedMinute/10) == 0) {
								// add zero
								minuteText = "0" + pickedMinute;
							 }
							
							time += minuteText;
							// The hour is written back in the same "HH:mm" form that getAlarms
							// reads and sendAlarms sends.
							alarm.setHour(time);
							
							
							// Alarm remind
							alarm.setTurndOn(true);

							// Send alarms to device
							sendAlarms(alarm);

							// Dismiss dialog
							dialog.dismiss();

							// Reset adapter
							adapter.notifyDataSetChanged();
						}
					}
				});

				// Show dialog
				dialog.show();

			}
		});

		return layout;
	}

	// Keep reference to the hosting activity
	@Override
	public void onAttach(Context _activity) {
		super.onAttach(_activity);
		// The host context must be an Activity, or this cast throws. onCreateView relies on this
		// field being set before it runs.
		activity = (Activity) _activity;
	}

	// Get and parse alarms
	private List<ItemAlarm> getAlarms() {
		// Get device settings
		remind = BaseTabsActivity.info.getRemind();
		// Check settings
		if (remind.equals("00:00-0-3-0000000,00:00-0-3-0000000,00:00-0-3-0000000") || remind.equals("")) {
			// An empty string or three all-zero entries count as never configured. Either one is
			// replaced by three sample alarms, which all stay off.
			remind = "08:00-0-3-1111100,10:00-0-3-0000011,20:00-0-3-1111111";
		}
		
		// Any parse failure below lands in the catch: a missing entry or field, a non-numeric
		// on-flag, or a days part shorter than seven characters.
		try {
		
			List<ItemAlarm> alarms = new ArrayList<ItemAlarm>();
	
			// Parse settings string to separate alarms
			String[] alarmsStr = remind.split(",");
			String alarm1Str = alarmsStr[0]; // 08:00-0-3-1111100 hour-on-3-days
												// (1-mon 7-sun)
			String alarm2Str = alarmsStr[1];
			String alarm3Str = alarmsStr[2];
	
			// Parse and create alarm items list
	
			// Alarm 1
			ItemAlarm alarm1 = new ItemAlarm();
			// For example, "08:00-0-3-1111100" splits into "08:00", "0", "3" and "1111100". The
			// third field is never read here.
			String[] alarm1Vals = alarm1Str.split("-");
			alarm1.setHour(alarm1Vals[0]);
			// Any nonzero number in the second field marks the alarm as on.
			alarm1.setTurndOn(Integer.valueOf(alarm1Vals[1]) != 0);
			alarm1.setId(1); // alarm number
			// Each day of week
			Character[] days1 = Utils.toCharacterArray(alarm1Vals[3]); // 1pos==1day
			// Reading index 6 here throws for a days part under seven characters, which sends the
			// whole parse to the defaults below.
			Utils.logData("alarms days1 " + days1[0] + days1[1] + days1[2]
					+ days1[3] + days1[4] + days1[5] + days1[6]);
			// Set days
			alarm1.setMon(Character.getNumericValue(days1[0])); // 1pos==1day
			alarm1.setTue(Character.getNumericValue(days1[1]));
			alarm1.setWed(Character.getNumericValue(days1[2]));
			alarm1.setThu(Character.getNumericValue(days1[3]));
			alarm1.setFri(Character.getNumericValue(days1[4]));
			alarm1.setSat(Character.getNumericValue(days1[5]));
			alarm1.setSun(Character.getNumericValue(days1[6]));
			// Add alarm
			alarms.add(alarm1);
	
			// Alarm 2
			ItemAlarm alarm2 = new ItemAlarm();
			String[] alarm2Vals = alarm2Str.split("-");
			alarm2.setHour(alarm2Vals[0]);
			alarm2.setTurndOn(Integer.valueOf(alarm2Vals[1]) != 0);
			alarm2.setId(2); // alarm number
			// Each day of week
			Character[] days2 = Utils.toCharacterArray(alarm2Vals[3]); // 1pos==1day
			// Set days
			alarm2.setMon(Character.getNumericValue(days2[0])); // 1pos==1day
			alarm2.setTue(Character.getNumericValue(days2[1]));
			alarm2.setWed(Character.getNumericValue(days2[2]));
			alarm2.setThu(Character.getNumericValue(days2[3]));
			alarm2.setFri(Character.getNumericValue(days2[4]));
			alarm2.setSat(Character.getNumericValue(days2[5]));
			alarm2.setSun(Character.getNumericValue(days2[6]));
			// Add alarm
			alarms.add(alarm2);
	
			// Alarm 3
			ItemAlarm alarm3 = new ItemAlarm();
			String[] alarm3Vals = alarm3Str.split("-");
			alarm3.setHour(alarm3Vals[0]);
			alarm3.setTurndOn(Integer.valueOf(alarm3Vals[1]) != 0);
			alarm3.setId(3); // alarm number
			// Each day of week
			Character[] days3 = Utils.toCharacterArray(alarm3Vals[3]); // 1pos==1day
			// Set days
			alarm3.setMon(Character.getNumericValue(days3[0])); // 1pos==1day
			alarm3.setTue(Character.getNumericValue(days3[1]));
			alarm3.setWed(Character.getNumericValue(days3[2]));
			alarm3.setThu(Character.getNumericValue(days3[3]));
			alarm3.setFri(Character.getNumericValue(days3[4]));
			alarm3.setSat(Character.getNumericValue(days3[5]));
			alarm3.setSun(Character.getNumericValue(days3[6]));
			// Add alarm
			alarms.add(alarm3);
			
			// Return all alarms
			return alarms;
		} catch (Exception e) {
			// Default alarms
			List<ItemAlarm> defaultAlarms = new ArrayList<ItemAlarm>();
			
			//Reset all alarms
			
			//1 alarm
			ItemAlarm alarm1 = new ItemAlarm();
			alarm1.setHour("00:00");
			alarm1.setTurndOn(false);
			alarm1.setId(1);
			alarm1.setMon(0);
			alarm1.setThu(0);
			alarm1.setWed(0);
			alarm1.setThu(0);
			alarm1.setFri(0);
			alarm1.setSat(0);
			alarm1.setSun(0);
			// Add alarm
			defaultAlarms.add(alarm1);
			// Set alarm string
			int active = 0;
			if (alarm1.isTurnedOn()) {
				active = 1;
			}
			// Unlike the normal path, this branch fills the send fields directly, so the next send
			// uses these reset entries and not the settings. For example, "00:00" with active 0
			// and days 0000000 gives "00:00-0-3-0000000".
			this.alarm1 = alarm1.getHour() + "-" + active + "-3-" + alarm1.getMon() + alarm1.getTue() + alarm1.getWed()
							+ alarm1.getThu() + alarm1.getFri() + alarm1.getSat() + alarm1.getSun(); // 1pos==1day
			
			//Alarm 2
			ItemAlarm alarm2 = new ItemAlarm();
			alarm2.setHour("00:00");
			alarm2.setTurndOn(false);
			alarm2.setId(2);
			alarm2.setMon(0);
			alarm2.setThu(0);
			alarm2.setWed(0);
			alarm2.setThu(0);
			alarm2.setFri(0);
			alarm2.setSat(0);
			alarm2.setSun(0);
			// Add alarm
			defaultAlarms.add(alarm2);
			// Set alarm string
			active = 0;
			if (alarm2.isTurnedOn()) {
				active = 1;
			}
			this.alarm2 = alarm2.getHour() + "-" + active + "-3-" + alarm2.getMon() + alarm2.getTue() + alarm2.getWed()
							+ alarm2.getThu() + alarm2.getFri() + alarm2.getSat() + alarm2.getSun(); // 1pos==1day
			
			//Alarm 3
			ItemAlarm alarm3 = new ItemAlarm();
			alarm3.setHour("00:00");
			alarm3.setTurndOn(false);
			alarm3.setId(3);
			alarm3.setMon(0);
			alarm3.setThu(0);
			alarm3.setWed(0);
			alarm3.setThu(0);
			alarm3.setFri(0);
			alarm3.setSat(0);
			alarm3.setSun(0);
			// Add alarm
			defaultAlarms.add(alarm3);
			// Set alarm string
			active = 0;
			if (alarm3.isTurnedOn()) {
				active = 1;
			}
			this.alarm3 = alarm3.getHour() + "-" + active + "-3-" + alarm3.getMon() + alarm3.getTue() + alarm3.getWed()
							+ alarm3.getThu() + alarm3.getFri() + alarm3.getSat() + alarm3.getSun(); // 1pos==1day
			
			// Return default alarms
			return defaultAlarms;

		}
	}
	
	//Send alarm to device
	private void sendAlarms(ItemAlarm alarm) {

		// Get device settings
		remind = BaseTabsActivity.info.getRemind();
		// Check settings
		if (remind.equals("00:00-0-3-0000000,00:00-0-3-0000000,00:00-0-3-0000000") || remind.equals("")) {
			// As in getAlarms, the slots not edited are sent as the sample alarms the list shows.
			remind = "08:00-0-3-1111100,10:00-0-3-0000011,20:00-0-3-1111111";
		}

		// Parse settings string to separate alarms
		String[] alarmsStr = remind.split(",");

		// Fill alarm strings not set yet from settings
		if (alarm1.equals("")) {
			// 08:00-0-3-1111100 hour-on-3-days (1-mon 7-sun)
			try {
				// A settings string with fewer than three entries makes this throw, and that slot
				// falls back to its own default below.
				alarm1 = alarmsStr[0];
			} catch (IndexOutOfBoundsException e) { // parse error, use default
				alarm1 = "08:00-0-3-1111100";
			}
		}
		if (alarm2.equals("")) {
			try {
				alarm2 = alarmsStr[1];
			} catch (IndexOutOfBoundsException e) { // parse error, use default
				alarm2 = "10:00-0-3-0000011";
			}
		}
		if (alarm3.equals("")) {
			try {
				alarm3 = alarmsStr[2];
			} catch (IndexOutOfBoundsException e) { // parse error, use default
				alarm3 = "20:00-0-3-1111111";
			}
		}

		// If choosen alarm then get alarm string from this current alarm
		if (alarm.getId() == 1) {
			// Only the slot matching the edited alarm's id is rebuilt. The other two slots keep
			// whatever they already held. An id outside 1-3 changes no slot.
			int active = 0;
			if (alarm.isTurnedOn()) {
				active = 1;
			}
			// For example, 07:05, on, Monday to Friday gives "07:05-1-3-1111100". The "3" is
			// always written as it stands.
			alarm1 = alarm.getHour() + "-" + active + "-3-" + alarm.getMon() + alarm.getTue() + alarm.getWed()
					+ alarm.getThu() + alarm.getFri() + alarm.getSat() + alarm.getSun(); // 1pos==1day
		} else if (alarm.getId() == 2) {
			int active = 0;
			if (alarm.isTurnedOn()) {
				active = 1;
			}
			alarm2 = alarm.getHour() + "-" + active + "-3-" + alarm.getMon() + alarm.getTue() + alarm.getWed()
					+ alarm.getThu() + alarm.getFri() + alarm.getSat() + alarm.getSun(); // 1pos==1day
		} else if (alarm.getId() == 3) {
			int active = 0;
			if (alarm.isTurnedOn()) {
				active = 1;
			}
			alarm3 = alarm.getHour() + "-" + active + "-3-" + alarm.getMon() + alarm.getTue() + alarm.getWed()
					+ alarm.getThu() + alarm.getFri() + alarm.getSat() + alarm.getSun(); // 1pos==1day
		}

		// Alarm string
		String url = Utils.baseUrl + "watch/remind?id=" + Utils.getWatchId()
				+ "&alarm1=" + alarm1 + "&alarm2=" + alarm2 + "&alarm3="
				+ alarm3;

		// All three alarms go in one request, so sending one edit also sends the current values of
		// the other two.
		final String newRemind = alarm1 + "," + alarm2 + "," + alarm3;
		MyVolley.requestJSONObject(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						// Check if post is ok
						if (json.optBoolean("isok", false)) {
							// Show toast to user
							myToast.showToast(
									activity,
									activity.getResources().getString(
											R.string.request_send_text), false);
							// Reset adapter
							adapter.notifyDataSetChanged();

							// Put new remind to user settings
							// The stored settings change only after the server reports "isok". The
							// send fields keep the new string even when the request fails.
							BaseTabsActivity.info.setRemind(newRemind);
							alarm1 = alarm2 = alarm3 = "";
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Return error message
						Utils.getErrorResponse(getActivity(), error, LOG,
								myToast, "");
					}
				}, new HashMap<>(), true, true);
	}
	
	// Refresh info when the tab becomes visible
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Runs every time this tab becomes visible, so settings are fetched again on each visit.
		if (isVisibleToUser) {
			// Set position for tab
			BaseTabsActivity.startPosition = 4;
			// Any exception from the refresh is ignored. This covers a null activity before
			// attach, which throws a NullPointerException here.
			try {
				((BaseTabsActivity) activity).getInfo(false, true);
			} catch (Exception e) {
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

}
