/*
 * Lists watches by nickname, one row each, and shades light gray the row whose position equals
 * BaseTabsActivity.mSelectedWatch; every other row is white.
 */
package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.items.WatchNickname;

import java.util.ArrayList;
import java.util.List;

public class AllWatchesAdapter extends ArrayAdapter{

	private List<WatchNickname> list;
	private Context context;

	public AllWatchesAdapter(Context context, int resource, ArrayList<WatchNickname> arrayList) {
		super(context, resource, arrayList);
		this.context = context;
		this.list = arrayList;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View focus = ((Activity) context).getCurrentFocus();
		if(focus != null){
			focus.clearFocus(); 
		}

		String name = list.get(position).getNickname();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses the same item_intervals layout as the interval list, inflating a new row on each
		// call.
		View rowView = inflater.inflate(R.layout.item_intervals, parent, false);
		
		// The selection is matched by list position, so the static index has to follow this list's
		// order.
		if(position == BaseTabsActivity.mSelectedWatch){
			rowView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
		}else {
			rowView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		TextView item = (TextView) rowView.findViewById(R.id.txt_intervals);
		item.setText(name);

		return rowView;
	}
	
}
