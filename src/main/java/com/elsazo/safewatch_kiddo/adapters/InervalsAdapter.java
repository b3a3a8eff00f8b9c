/*
 * Shows a list of strings, shading light gray the row at FragmentBaseSettings.mSelectedInterval
 * and the rest white, and slides each newly built row up into place.
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.fragments.FragmentBaseSettings;

import java.util.List;

public class InervalsAdapter extends ArrayAdapter {

	private Context context;
	private List<String> list;

	public InervalsAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		this.context =context;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {			
		View focus = ((Activity) context).getCurrentFocus();
		if(focus != null){
			focus.clearFocus(); 
		}
		String name = list.get(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.item_intervals, parent, false);

		// The highlight is matched by position against a static field, so it must be updated
		// before the list redraws.
		if(position == FragmentBaseSettings.mSelectedInterval){
			row.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
		}else {
			row.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		final TextView item = (TextView) row.findViewById(R.id.txt_intervals);
		item.setText(name);

		// X stays at 0, while Y starts a quarter of the row's own height lower and moves to 0. A
		// 100 px row starts 25 px down. Each getView call inflates a new row, so the slide runs
		// whenever a row is rebuilt, including while scrolling.
		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.25f, Animation.ABSOLUTE, 0.0f);
		animation.setDuration(1000); 
		row.startAnimation(animation); 
	
		return row;
	}

}
