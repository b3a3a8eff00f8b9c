/*
 * Shows speed-limit choices as plain text rows, marking the one whose index equals
 * FragmentMapPath.mSelectedSpeedLimit with a light gray background and the rest white. Every row
 * is freshly inflated and starts a one-second slide each time getView runs.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.fragments.FragmentMapPath;

import java.util.List;

public class SpeedLimitAdapter extends ArrayAdapter {

    private Context context;
    private List<String> list;

    public SpeedLimitAdapter(@NonNull Context context, int resource, @NonNull List<String> list) {
        super(context, resource, list);
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View focusedView = ((Activity)context).getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        String item = list.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_intervals, parent, false);
        // The selection lives in a static field, so a change to it only shows after the list
        // redraws its rows.
        if (position == FragmentMapPath.mSelectedSpeedLimit) {
            view.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        TextView mIntervals = view.findViewById(R.id.txt_intervals);
        mIntervals.setText(item);

        // X stays at 0 while Y starts a quarter of the row's own height below its place and moves
        // up to 0. For example, a 48-pixel row starts 12 pixels lower.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.RELATIVE_TO_SELF, 0.25f, Animation.ABSOLUTE, 0);
        animation.setDuration(1000);
        view.startAnimation(animation);
        return view;
    }
}
