/*
 * Turns each logged watch event into a row with an icon, a localized description and a time. The
 * event type string picks the icon and text from a fixed chain of cases. The timestamp is split
 * into date and hour parts. Events from today show only hour and minute; older ones show "dd MMM
 * HH:mm".
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.items.ItemLogEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventLogAdapter extends ArrayAdapter<ItemLogEvent> {

	private Context context;
	private List<ItemLogEvent> objects;

	public EventLogAdapter(Context context, int resource, List<ItemLogEvent> objects) {
		super(context, resource, objects);
		this.context =context;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View focus = ((Activity) context).getCurrentFocus();
		if(focus != null){
			focus.clearFocus(); 
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.item_event_log, parent, false);

		ImageView event_type = (ImageView) row.findViewById(R.id.iv_item_event_log);
		TextView text = (TextView) row.findViewById(R.id.txt_item_log);
		TextView date = (TextView) row.findViewById(R.id.txt_item_date);

		String type = objects.get(position).getType();
		// A type that matches no case leaves the icon and text at their layout defaults. Zone
		// events append the zone number to the shared text, so "safe_zone_2_entry" shows the
		// entered-zone string followed by " 2".
		if(type.equals("safe_zone_1_leave")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.drop_zone));
			text.setText(context.getResources().getString(R.string.left_safe_zone) +" "+ 1);
		}else if(type.equals("safe_zone_1_entry")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.drop_zone));
			text.setText(context.getResources().getString(R.string.entered_safe_zone) +" "+ 1);
		}else if(type.equals("safe_zone_2_leave")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.drop_zone));
			text.setText(context.getResources().getString(R.string.left_safe_zone) +" "+ 2);
		}else if(type.equals("safe_zone_2_entry")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.drop_zone));
			text.setText(context.getResources().getString(R.string.entered_safe_zone) +" "+ 2);
		}else if(type.equals("sos_alarm")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.high_importance));
			text.setText(context.getResources().getString(R.string.sos_button_text));
		}else if(type.equals("watch_off")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.passenger_filled));
			text.setText(context.getResources().getString(R.string.watch_removed_text));
		}else if(type.equals("watch_on")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.passenger_filled));
			text.setText(context.getResources().getString(R.string.watch_on_text));
		}else if(type.equals("speed_limit")){		
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.speedometer_filled));
			text.setText(context.getResources().getString(R.string.speed_limit_text));
		}else if(type.equals("low_battery")){		
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.no_battery));
			text.setText(context.getResources().getString(R.string.low_battery_text));
		}else if(type.equals("safe_zone_wifi_leave")){
			event_type.setImageDrawable(context.getResources().getDrawable(R.drawable.drop_zone));
			// Only leaving the WiFi zone has a case; there is no WiFi entry case.
			text.setText(context.getResources().getString(R.string.left_safe_zone) +" WiFi");
		}

		String time_stamp = objects.get(position).getDate();

		//get day, month and hour
		Utils.logData("event date is "+ objects.get(position).getDate());
		// The timestamp must be "date hour", with a dash-separated date and a colon-separated
		// hour. Any other shape throws from getView, because these splits are not caught.
		String [] event_date_hour = time_stamp.split(" ");
		String event_date = event_date_hour[0];
		String event_hour =  event_date_hour[1];

		//go through date and get year, month, day
		String [] str_date = event_date.split("-");
		String year = str_date[0];
		String month = str_date[1];
		String day = str_date[2];

		//go through hour and get hour and minute
		String [] str_hour = event_hour.split(":");
		String hour = str_hour[0];
		String minute = str_hour[1];
		//compare today's date with date of alert
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		// Month names follow the device's default locale.
		SimpleDateFormat correctFormatter = new SimpleDateFormat("dd MMM HH:mm");
		// Today's date is compared to the event date as a string, so a date written without
		// leading zeros never matches and falls into the else branch.
		String todaysDate = dateFormatter.format(new Date());
		if (todaysDate.equals(event_date))//if is today
		{
			try{
				// substring needs at least five characters; a shorter hour throws, the exception
				// is caught, and the date text keeps its layout default.
				date.setText(event_hour.substring(0, 5));//get only hour and minute for today
			}
			catch(Exception e){}
		}
		else{
			// The Calendar starts at the current moment and only year through minute are replaced.
			// The data month is 1-based and Calendar's is 0-based, hence the minus one. A
			// non-numeric part throws NumberFormatException here uncaught.
			Calendar calend = Calendar.getInstance();
			calend.set(Calendar.YEAR, Integer.parseInt(year));
			calend.set(Calendar.MONTH, Integer.parseInt(month)-1);
			calend.set(Calendar.DATE, Integer.parseInt(day));
			calend.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
			calend.set(Calendar.MINUTE, Integer.parseInt(minute));
			date.setText(correctFormatter.format(calend.getTime()));
		}
		return row;//end of get view
	}

}
