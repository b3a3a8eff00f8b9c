/*
 * Builds one list row per alarm, showing its zero-padded time, an on/off toggle and the days it
 * repeats, and sends a toggle change to the server. Flipping a toggle updates the item and calls
 * sendAlarms. That method rebuilds all three alarm slots, replaces the slot whose id matches the
 * item, and sends all three as query parameters. The cached remind string in BaseTabsActivity.info
 * is replaced only when the reply has isok true. The unanswered counter and the alarm1 to alarm3
 * fields are shared by every row of the adapter.
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.items.ItemAlarm;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AlarmsAdapter extends ArrayAdapter<ItemAlarm> {

	protected static final String LOG = "AlarmsAdapter";
	private Context context;
	private List<ItemAlarm> objects;
	private CustomToast myToast;

	public AlarmsAdapter(Context context, int resource, List<ItemAlarm> objects) {
		super(context, resource, objects);
		this.context =context;
		this.objects = objects;
		myToast = new CustomToast();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// Whatever view holds focus in the activity loses it each time a row is built; the context
		// must be an Activity or this cast throws ClassCastException.
		View focus = ((Activity) context).getCurrentFocus();
		if(focus != null){
			focus.clearFocus(); 
		}

		final ItemAlarm item = objects.get(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call; convertView is never reused.
		View row = inflater.inflate(R.layout.item_alarm_lv, parent, false);

		final TextView time = (TextView) row.findViewById(R.id.txt_alarm_hour);
		time.setText(item.getHour()); 
		// Padding example: "8:5" gives hours 8, and 8/10 == 0 adds a leading zero, so the text
		// becomes "08:05". A value with no colon, or with non-numeric parts, throws inside the try
		// and the row shows "--:--".
		String [] time_str = item.getHour().split(":");
		try{
			int hours = Integer.parseInt(time_str[0]);
			int mins = Integer.parseInt(time_str[1]);
			String t = "";
			if (hours/10 == 0) t += "0"+hours;
			else t += ""+hours;
			t += ":";
			if (mins/10 == 0) t += "0"+mins;
			else t += ""+mins;
			time.setText(t);
		}
		catch(Exception e){
			time.setText("--:--");
		}
		
		final ToggleButton alarmTurnedOn  = (ToggleButton) row.findViewById(R.id.tb_alarm_turned_on);
		// The checked state is set before the listener is attached below, so restoring it here
		// does not trigger a request.
		if(item.isTurnedOn())
			alarmTurnedOn.setChecked(true);
		else
			alarmTurnedOn.setChecked(false);
		alarmTurnedOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setTurndOn(isChecked);
				sendAlarms(item,alarmTurnedOn);
			}
		});

		TextView allDays = (TextView) row.findViewById(R.id.txt_all_dais);
		// When all seven flags are 1, only the all-days label is made visible and the single-day
		// labels keep their layout state. Otherwise each day label is shown or removed by its own
		// flag.
		if(item.getMon() == 1 && item.getThu() == 1 && item.getWed() == 1 && item.getTue() == 1 && item.getFri() == 1
				&& item.getSat() == 1 && item.getSun() == 1)
				allDays.setVisibility(View.VISIBLE);
		else{
			TextView day = (TextView) row.findViewById(R.id.txt_alarm_mon);
			if(item.getMon() == 1)
				day.setVisibility(View.VISIBLE);
			else
				day.setVisibility(View.GONE);
			day = (TextView) row.findViewById(R.id.txt_alarm_tue);
			if(item.getTue() == 1)
				day.setVisibility(View.VISIBLE);
			else
				day.setVisibility(View.GONE);
			day = (TextView) row.findViewById(R.id.txt_alarm_wed);
			if(item.getWed() == 1)
				day.setVisibility(View.VISIBLE);
			else
				day.setVisibility(View.GONE);
			day = (TextView) row.findViewById(R.id.txt_alarm_thu);
			if(item.getThu() == 1)
				day.setVisibility(View.VISIBLE);
			else
				day.setVisibility(View.GONE);
			day = (TextView) row.findViewById(R.id.txt_alarm_fri);
			if(item.getFri() == 1)
				day.setVisibility(View.VISIBLE);
			else
				day.setVisibility(View.GONE);
			day = (TextView) row.findViewById(R.id.txt_alarm_sat);
			if(item.getSat() == 1)
				day.setVisibility(View.VISIBLE);
			else
				day.setVisibility(View.GONE);
			day = (TextView) row.findViewById(R.id.txt_alarm_sun);
			if(item.getSun() == 1)
				day.setVisibility(View.VISIBLE);
			else
				day.setVisibility(View.GONE);
		}
		return row;
	}

	/**
	 * The remind string the latest request started from.
	 */
	private String remind = "";
	// requests sent and not yet answered
	private int unanswered = 0;
	/**
	 * The slot strings of the most recent request: the base for the next request while one is
	 * pending, and the value cached on success.
	 */
	private String alarm1 = "";
	private String alarm2 = "";
	private String alarm3 = "";

	private void sendAlarms(final ItemAlarm item, final ToggleButton sender){

		// Only the flipped row's toggle is disabled, so other rows can still send, which is how
		// unanswered can exceed one.
		if (sender != null) sender.setEnabled(false);
		
		// Format: three comma-separated entries, each "HH:MM-on-3-days", where days is seven 0/1
		// digits in Mon..Sun order. An empty value falls back to the three defaults below.
		// While an earlier request is unanswered, the slots start from the strings it sent, since
		// the cached remind string changes only when a request succeeds.
		remind = unanswered++ > 0 ? alarm1+","+alarm2+","+alarm3 : BaseTabsActivity.info.getRemind();
		
		//if remind is empty it is the first time I use it, just put some values
		if (remind.equals(""))
			remind = "08:00-0-3-1111100,10:00-0-3-0000011,20:00-0-3-1111111";

		Utils.logData("remind string is "+remind);

		//get alarms separated by ,
		String [] alarms = remind.split(",");

		// A remind string with fewer than three comma-separated entries throws
		// ArrayIndexOutOfBoundsException here.
		alarm1 = alarms[0];
		alarm2 = alarms[1];
		alarm3 = alarms[2];

		String url =  Utils.baseUrl + "watch/remind";

		// Example: id 2, hour "07:30", turned on, Monday to Friday gives alarm2 =
		// "07:30-1-3-1111100". The hour is used as stored, without padding. An id other than 1 to
		// 3 resends the three slots unchanged.
		if(item.getId() == 1){
			int on; if (item.isTurnedOn())	on = 1;	else on = 0;
			alarm1 = item.getHour() +"-"+on+"-3-"+item.getMon()+""+item.getTue()+""+item.getWed()+""+item.getThu()+""+item.getFri()+""+item.getSat()+""+item.getSun();
		}else if(item.getId() == 2){
			int on; if (item.isTurnedOn())	on = 1;	else on = 0;
			alarm2 = item.getHour() +"-"+on+"-3-"+item.getMon()+""+item.getTue()+""+item.getWed()+""+item.getThu()+""+item.getFri()+""+item.getSat()+""+item.getSun();
		}else if(item.getId() == 3){
			int on; if (item.isTurnedOn())	on = 1;	else on = 0;
			alarm3 = item.getHour() +"-"+on+"-3-"+item.getMon()+""+item.getTue()+""+item.getWed()+""+item.getThu()+""+item.getFri()+""+item.getSat()+""+item.getSun();
		}

		url = url + "?id="+Utils.getWatchId()+
				"&alarm1="+alarm1+
				"&alarm2="+alarm2+
				"&alarm3="+alarm3;

		Response.Listener<JSONObject> listenerObj = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				if (sender != null) sender.setEnabled(true);
				// Both listeners decrement, so the counter falls back to zero once every pending
				// request is answered.
				unanswered--;

				// A reply without isok true leaves the cache as it was and shows no message.
				if (response.optBoolean("isok", false)){
					CustomToast msg = new CustomToast();
					msg.showToast((Activity) context, context.getResources().getString(R.string.request_send_text), false);
					// The joined fields are read when the reply arrives, so they hold whatever
					// request was built last.
					BaseTabsActivity.info.setRemind(alarm1+","+alarm2+","+alarm3);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
				if (sender != null) sender.setEnabled(true);
				unanswered--;

				Utils.getErrorResponse(context, error, LOG, myToast, "");
			}
		};

		MyVolley.requestJSONObject(url, listenerObj, errorListener, new HashMap<String, String>(), true, true);

	}

}
