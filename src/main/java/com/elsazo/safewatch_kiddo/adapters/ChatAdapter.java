package com.elsazo.safewatch_kiddo.adapters;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.items.ItemMessage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends ArrayAdapter implements MediaPlayer.OnPreparedListener {

	/**
	 * One player is shared by all rows; each tap on a sound icon releases and replaces it.
	 */
	public MediaPlayer mPlayer = new MediaPlayer();
	// the progress bar of the row whose message mPlayer plays
	private ProgressBar mPlaying;
	
	private Context context;
	private List<ItemMessage> list;

	public ChatAdapter(Context context, int resource, List<ItemMessage> objects) {
		super(context, resource, objects);
		this.context = context;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// Context must be an Activity, or this cast throws.
		View focus = ((Activity) context).getCurrentFocus();
		if(focus != null){
			focus.clearFocus(); 
		}
		final ItemMessage message = list.get(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row ;
		// getSender() must not be null; any value other than "watch" uses the phone layout.
		if (!message.getSender().equals("watch"))
			row = inflater.inflate(R.layout.item_chat_phone, parent, false);
		else
			row = inflater.inflate(R.layout.item_chat_watch, parent, false);

		TextView day = (TextView) row.findViewById(R.id.txt_message_day);
		TextView msg = (TextView) row.findViewById(R.id.txt_message);
		ImageView sound = (ImageView) row.findViewById(R.id.iv_sound_message);
		ImageView imgMsg = (ImageView) row.findViewById(R.id.iv_img_message);
		final ProgressBar playing = (ProgressBar) row.findViewById(R.id.pb_playing);
		sound.setOnClickListener(v->{
			//release the previous player, even while it is playing
			try{	
				killMediaPlayer();
				if (mPlaying != null) mPlaying.setVisibility(View.GONE);
				mPlaying = playing;
				//choose audio
				String path_audio =  Utils.baseUrlChat +message.getMessageText();					
				// Playback starts in onPrepared once prepareAsync finishes, so the UI thread is
				// not blocked while the audio loads.
				mPlayer = new MediaPlayer();
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setOnPreparedListener(this);						
				try {
					mPlayer.setDataSource(path_audio);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				}catch (IOException e1) {
					e1.printStackTrace();
				}
				try{
					// If setDataSource failed above, this call throws IllegalStateException, and
					// the progress bar is not shown.
					mPlayer.prepareAsync();
				}
				catch(IllegalStateException e){ return; }

				playing.setVisibility(View.VISIBLE);
				Utils.logData("progress dialog is shown ");						
				mPlayer.setOnCompletionListener(mp -> {
					playing.setVisibility(View.GONE);
				});
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				mPlayer.setOnErrorListener((mp, what, extra) -> {
					playing.setVisibility(View.GONE);
					return true;
				});
			}
			catch(Exception e){} 
		});//end set on click listener

		//get day, month and hour
		// The date must be "date hour" with the date as year-month-day. These splits sit outside
		// the try, so other shapes throw from getView.
		String [] date_hour = message.getDate().split(" ");
		String date = date_hour[0];
		String hour =  date_hour[1];
		Utils.logData("hour: "+hour);
		//go through date and get year, month, day
		String [] str_date = date.split("-");
		String year = str_date[0];
		String month = str_date[1];
		String dayOfMonth = str_date[2];
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat dateFormatterTxt = new SimpleDateFormat("dd MMM", Locale.getDefault());
		String todaysDate = dateFormatter.format(new Date());
		try{
			Calendar cal = Calendar.getInstance();
			// Calendar months are zero-based, hence month-1. An hour of "14:07:33" shows as
			// "14:07" today, and with "dd MMM" in front on any other day.
			cal.set(Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(dayOfMonth));
			String date_str = dateFormatterTxt.format(cal.getTime());
			if (todaysDate.equals(date))//if is today
				day.setText(hour.substring(0, 5));//get only hour and minute for today
			else{
				day.setText(date_str+" "+hour.substring(0, 5));
			}
		}
		catch(Exception e){}



		String type = message.getType();

		// Unknown types leave the row as inflated.
		switch (type) {
		case "message":
			msg.setText(message.getMessageText());
			sound.setVisibility(View.GONE);
			break;
		case "audio_msg":
			msg.setVisibility(View.GONE);
			sound.setVisibility(View.VISIBLE);
			break;
		case "image_msg":
			msg.setText("This is an image_msg");
			sound.setVisibility(View.GONE);
			imgMsg.setVisibility(View.VISIBLE);
			Picasso.get()
				.load(Utils.baseUrlChat +message.getMessageText())
				.placeholder(android.R.drawable.ic_popup_sync)
				.into(imgMsg, new Callback() {
					@Override
					public void onSuccess() {
						// FIT_XY is applied only after a successful load, so the placeholder keeps
						// the layout's scale type.
						imgMsg.setScaleType(ImageView.ScaleType.FIT_XY);						
					}
					@Override
					public void onError(Exception e) {
					}
				});
			break;

		default:
			break;
		}

		return row;
	}
	@Override
	public void onPrepared(MediaPlayer mplayer){
		// Starts whichever player finished preparing, not necessarily the current mPlayer.
		mplayer.start();
	}		
	private void killMediaPlayer() {
		if(mPlayer!=null) {
			try {
				mPlayer.release();
			} catch(Exception e) {
				;
			}
		}
	}
}
