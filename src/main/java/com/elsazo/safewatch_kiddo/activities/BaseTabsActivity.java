/*
 * Shows the main tabbed screen for the selected watch. It fetches the watch's data from the
 * server, builds the pager and tabs on the first successful reply, and broadcasts "DATA" after
 * each one. Header buttons open settings, a watch chooser, a ring request, an event log and
 * support. The profile picture goes from a permission check to a camera-or-picker chooser, then a
 * copy and rotation, a square crop, and finally a preference keyed by the watch id. Several fields
 * are static, so each new instance overwrites them and they outlast the instance. A receiver
 * registered in onCreate and unregistered in onDestroy reacts to support, language and logout
 * broadcasts.
 */
package com.elsazo.safewatch_kiddo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.GenericFileProvider;
import com.elsazo.safewatch_kiddo.LockableViewPager;
import com.elsazo.safewatch_kiddo.MyKiAplication;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.adapters.AllWatchesAdapter;
import com.elsazo.safewatch_kiddo.adapters.EventLogAdapter;
import com.elsazo.safewatch_kiddo.adapters.FragmentsPagerAdapter;
import com.elsazo.safewatch_kiddo.fragments.FragmentMapPath;
import com.elsazo.safewatch_kiddo.items.ItemLogEvent;
import com.elsazo.safewatch_kiddo.items.LocaleHelper;
import com.elsazo.safewatch_kiddo.items.WatchInfo;
import com.elsazo.safewatch_kiddo.items.WatchNickname;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.google.android.material.tabs.TabLayout;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class BaseTabsActivity extends FragmentActivity {
	/**
	 * Tag passed to Utils.getErrorResponse to mark which screen an error came from.
	 */
	private static String LOG = "BaseTabsActivity";
	private ImageView ivProfile, ivCamera;
	private PackageManager pm;
	CustomToast myToast;
	private RelativeLayout rlLoading;
	/**
	 * True until the first successful watch-info reply. While true, the progress dialog is
	 * suppressed because the full-screen loading layout is shown instead; that first reply hides
	 * the layout and clears this flag.
	 */
	private boolean firstStart = true;
	/**
	 * Latest watch data parsed from the server. It stays null until a successful reply arrives and
	 * is replaced on every later reply.
	 */
	public static WatchInfo info;
	/**
	 * Set to this instance in onCreate. The download task uses it for runOnUiThread, and the
	 * permission dialogs use it as their context.
	 */
	public static Activity activity;

	private LockableViewPager pager;

	private TabLayout tabLayout;
	private ListView lvLogs;
	/**
	 * Unselected tab icons, indexed by tab position. The tab listener swaps to tabIconsSelected at
	 * the same index, so both arrays must keep the same order as the pager's pages.
	 */
	int[] tabIcons = { R.drawable.location2, R.drawable.footprints2,
			R.drawable.intercom2, R.drawable.health_rewards2, R.drawable.alarms2 };
	int[] tabIconsSelected = { R.drawable.location_2, R.drawable.footprints_2,
			R.drawable.intercom_2, R.drawable.health_rewards_red2, R.drawable.alarms_2 };
	/**
	 * Tab shown when the pager is first built; the "chat" launch type sets it to 2. Being static,
	 * it keeps its last value across instances until something writes it again.
	 */
	public static int startPosition = 0;

	/**
	 * Capture state for the picture flow. mCapturedImageURI is the crop source and mTargetImageURI
	 * the crop destination. Both start as the same content URI of mCapturedImageFile, and all
	 * three are cleared once the crop result is handled.
	 */
	private Uri mCapturedImageURI=null, mTargetImageURI=null;
	private File mCapturedImageFile=null;

	private BroadcastReceiver supportReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				String action=intent.getAction();
				if( action!=null ) {
					switch (action) {
						// Re-evaluates which support tooltip, if any, to show now.
						case "support_message":
							checkForSupportTooltip();
							break;
						case "language_changed":
							Utils.logData("Language changed. Restarting...");
							// Finishing before starting MainActivity ends this screen with its old
							// locale instead of leaving it behind the restarted flow.
							finish();
							startActivity(new Intent(BaseTabsActivity.this, MainActivity.class));
							break;
						case "logged_out":
							Utils.logOut(BaseTabsActivity.this);
							break;
					}
				}


			}
		}
	};

	/**
	 * Index of the row last tapped in the watch chooser.
	 */
	public static int mSelectedWatch = 0;
	public static TextView txtNickname;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with the stored language before any resources load, so strings
		// follow the app setting. An empty value keeps the device locale.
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

		// A recreation while the camera or crop screen is open keeps the capture state for its result.
		if (savedInstanceState != null) {
			mCapturedImageFile = (File) savedInstanceState.getSerializable("capturedImageFile");
			mCapturedImageURI = savedInstanceState.getParcelable("capturedImageURI");
			mTargetImageURI = savedInstanceState.getParcelable("targetImageURI");
		}

		// Points the shared request helper at this activity; onResume repeats the call each time
		// the screen returns to the front.
		MyVolley.setVolleyContext(this);
		myToast = new CustomToast();

		setContentView(R.layout.activity_base_tabs);

		rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
		tabLayout = (TabLayout) findViewById(R.id.tabs);

		pager = (LockableViewPager) findViewById(R.id.pager);
		// Swiping between pages is locked when a device check in Utils returns true. Tab taps
		// still change pages through the tab listener.
		pager.setSwipeLocked(Utils.isHuawei());

		Intent intent=getIntent();
		String type="";

		// Only the "chat" type changes the start tab; any other or missing type leaves
		// startPosition as it was.
		if (intent.getExtras() != null && intent.hasExtra("type"))
			type = intent.getExtras().getString("type");
		if ("chat".equals(type)) {
			startPosition = 2;
		}

		activity = this;

		// Runs the registration and location-permission step synchronously on the main thread.
		load.run();

		ImageView ibSettings = (ImageView) findViewById(R.id.iv_settings);
		ibSettings.setOnClickListener(v -> {
			Intent activitySettings = new Intent(BaseTabsActivity.this, SettingsActivity.class);
			// The value sent is whatever info holds at click time.
			activitySettings.putExtra("watch_info_send", info);
			startActivity(activitySettings);
			overridePendingTransition(R.anim.from_middle, R.anim.to_middle);

		});

		ImageView ibAllWatches = (ImageView) findViewById(R.id.iv_all_watches);
		// With fewer than two watches the button is hidden but keeps its space, so the header
		// layout does not shift; the nickname text still opens the chooser.
		if (Utils.getAllWatches().size() < 2)
			ibAllWatches.setVisibility(View.INVISIBLE);
		else
			ibAllWatches.setVisibility(View.VISIBLE);

		ibAllWatches.setOnClickListener(v -> chooseWatch());

		ImageView ibWatchFinder = (ImageView) findViewById(R.id.iv_find_watch);

		ibWatchFinder.setOnClickListener(v -> {
			Dialog dialogWatchFinder = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
			dialogWatchFinder.setContentView(R.layout.custom_dialog_watch_finder);

			Button btnClose = (Button) dialogWatchFinder.findViewById(R.id.btn_watch_finder_close);
			btnClose.setOnClickListener(view -> dialogWatchFinder.dismiss());

			Button btnFinder = (Button) dialogWatchFinder.findViewById(R.id.btn_watch_finder);
			// Each tap sends a new ring request, and the dialog stays open.
			btnFinder.setOnClickListener(view -> startWatchRinging());

			dialogWatchFinder.show();
		});

		ImageView ibWatchEventLog = findViewById(R.id.iv_log_alarms);
		ibWatchEventLog.setOnClickListener(v -> {
			Dialog dialogWatchEventLog = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
			dialogWatchEventLog.setContentView(R.layout.custom_dialog_watch_event_log);
			// lvLogs is reassigned for every log dialog opened, and setAllEvents fills whichever
			// list it points to when the reply arrives.
			lvLogs = (ListView) dialogWatchEventLog.findViewById(R.id.lv_event_log);
			setAllEvents();

			Button btnClose = (Button) dialogWatchEventLog.findViewById(R.id.btn_watch_event_log_close);
			btnClose.setOnClickListener(view -> dialogWatchEventLog.dismiss());

			dialogWatchEventLog.show();
		});

		ivProfile = (ImageView) findViewById(R.id.iv_picture);
		ivCamera = (ImageView) findViewById(R.id.iv_camera);
		ImageView ivSupport = (ImageView) findViewById(R.id.iv_support);

		// Runs before the first reply and uses the watch id already held by Utils, so a saved
		// picture appears at once.
		setImageProfile();

		pm = getPackageManager();

		ivProfile.setOnClickListener(v -> checkCameraAndStoragePermissions());

		ivCamera.setOnClickListener(v -> checkCameraAndStoragePermissions());

		ivSupport.setOnClickListener(v -> {
			// Tapping support while the tooltip is visible also removes it and clears the flag it
			// stood for. The new-message flag takes precedence over the general tip, in the same
			// order as checkForSupportTooltip.
			if (myToolTipView != null && myToolTipView.getVisibility() == View.VISIBLE){
				myToolTipView.remove();
				showTip = Preferences.getBoolean(BaseTabsActivity.this, "support_base", true);
				showNewMessage = Preferences.getBoolean(BaseTabsActivity.this,"support_message", false);
				if (showNewMessage) {
					Preferences.putBoolean(BaseTabsActivity.this, "support_message", false);
				} else if (showTip) {
					Preferences.putBoolean(BaseTabsActivity.this, "support_base", false);
				}
			}
			Utils.showSupportDialog(BaseTabsActivity.this, info.getApi(), Preferences.getString(BaseTabsActivity.this, "language", "EN"));
		});

		txtNickname = (TextView) findViewById(R.id.txt_nickname);
		txtNickname.setOnClickListener(v -> chooseWatch());

		// With isFirst true, the first reply builds the pager and tabs. No progress dialog appears
		// yet because firstStart is still true.
		getInfo(true, true);

		IntentFilter filter = new IntentFilter();
		filter.addAction("support_message");
		filter.addAction("logged_out");
		filter.addAction("language_changed");
		// Unregistered in onDestroy, so the receiver lives exactly as long as the activity.
		registerReceiver(supportReceiver, filter);

		Utils.logData("Checking user email: " + Utils.getEmailAddress());
		// An empty address skips the check. Only a non-empty, invalid one prompts the user to open
		// settings with need_account_email set.
		if (Utils.getEmailAddress().length() > 0 && !Utils.isValidEmail(Utils.getEmailAddress())){
			new AlertDialog.Builder(BaseTabsActivity.this, R.style.DialogTheme)
					.setMessage(R.string.invalid_email_address)
					.setPositiveButton(R.string.ok_text, (dialogInterface, i) -> {
						Intent activitySettings = new Intent(BaseTabsActivity.this, SettingsActivity.class);
						activitySettings.putExtra("watch_info_send", info);
						activitySettings.putExtra("need_account_email", true);
						startActivity(activitySettings);
						overridePendingTransition(R.anim.from_middle, R.anim.to_middle);
					})
					.setNegativeButton(R.string.cancel_text, null)
					.create()
					.show();
		}

		Utils.logData("onCreate finished!");
	}



	/**
	 * Kept as a field so a tap while the chooser is already showing does nothing instead of
	 * stacking a second dialog.
	 */
	Dialog dialogAllWatches;

	private void chooseWatch() {
		if (dialogAllWatches == null || !dialogAllWatches.isShowing()) {
			dialogAllWatches = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
			dialogAllWatches.setContentView(R.layout.custom_dialog_all_watches);

			if (dialogAllWatches.getWindow() != null) {
				// Anchors the chooser at the top start corner and leaves the screen behind it
				// undimmed.
				dialogAllWatches.getWindow().getAttributes().gravity = Gravity.START | Gravity.TOP;
				dialogAllWatches.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}

			ListView listview = (ListView) dialogAllWatches.findViewById(R.id.lv_all_watches);
			ArrayList<WatchNickname> arrNicknames = Utils.getAllWatches();

			final AllWatchesAdapter adapter = new AllWatchesAdapter(BaseTabsActivity.this, R.layout.custom_dialog_all_watches, arrNicknames);

			RelativeLayout rl = (RelativeLayout) dialogAllWatches.findViewById(R.id.rl_dialog_background);
			// Tapping the background layout dismisses the chooser without changing the watch.
			rl.setOnClickListener(v -> {
				if (dialogAllWatches != null && dialogAllWatches.isShowing())
					dialogAllWatches.dismiss();
			});

			listview.setAdapter(adapter);
			listview.setOnItemClickListener((parent, view, position, id) -> {
				// The id is stored under the user name plus "SELECTED_WATCH", so each account
				// remembers its own choice. An empty id is still stored but does not replace the
				// current watch id, so the reload below fetches the previous watch again.
				mSelectedWatch = position;

				Preferences.putString(BaseTabsActivity.this, Utils.getUserName() + "SELECTED_WATCH", Utils.getAllWatches().get(position).getId());
				if (!Utils.getAllWatches().get(position).getId().equals(""))
					Utils.setWatchId(Utils.getAllWatches().get(position).getId());

				// Refetches with isFirst true, so the pager and tabs are rebuilt for the newly
				// chosen watch.
				getInfo( true, true);
				adapter.notifyDataSetChanged();

				try {
					FragmentMapPath.firstTime = true;
				} catch (Exception e) {
					// ignore
				}

				dialogAllWatches.dismiss();
			});
			dialogAllWatches.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the three capture fields so onCreate can restore them if the activity is recreated
		// while the camera or crop screen is in front.
		Utils.saveCaptureState(outState, mCapturedImageFile, mCapturedImageURI, mTargetImageURI);
	}

	private void chooseFileOrTakePicture(int callbackCode)
	{
		// Prefers a public Pictures subfolder. If it cannot be created, the first writable
		// app-specific Pictures directory is used; if none is writable, the method returns without
		// starting any picker.
		File imageStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyKiWatch");
		if (! imageStorageDirectory.exists() )
		{
			if (! imageStorageDirectory.mkdirs() )
			{
				Utils.logData("Could not create "+imageStorageDirectory.getAbsolutePath()+" !!!!");
				boolean workingDirFound=false;
				for( File dir : getExternalFilesDirs(Environment.DIRECTORY_PICTURES) )
				{
					Utils.logData("Trying " + dir.getAbsolutePath() );
					if(dir.canWrite())
					{
						Utils.logData("Looks like we can use this one!");
						workingDirFound=true;
						imageStorageDirectory=dir;
						break;
					}
				}
				if(!workingDirFound)
				{
					Utils.logData("COULD NOT FIND SUITABLE DIRECTORY TO SAVE PICTURES!");
					return;
				}
			}
			else
				Utils.logData( imageStorageDirectory.getAbsolutePath()+" created!!!");
		}

		// Named by the current millisecond time so each capture gets a new file. It is created
		// empty in advance so the camera can write into it and a picked file can be copied into
		// it.
		mCapturedImageFile = new File(imageStorageDirectory.getAbsolutePath() + "/IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

		if (! mCapturedImageFile.exists() )
		{
			Utils.logData( mCapturedImageFile.getAbsolutePath() +" does not exist, naturally.");
			try
			{
				mCapturedImageFile.createNewFile();
				Utils.logData( mCapturedImageFile.getAbsolutePath()+" created!");
			}
			catch (IOException e)
			{
				Utils.logData("Could not pre-create image mCapturedImageFile. Resulting image will be of a unusable resolution");
				e.printStackTrace();
			}
		}

		// Both URIs start as the provider's content URI for the file. The camera writes its output
		// there, and the crop later reads from and writes back to it.
		mTargetImageURI=mCapturedImageURI = GenericFileProvider.getUriForFile( getApplicationContext(), getPackageName()+".fileProvider", mCapturedImageFile);

		Utils.logData("mCapturedImageURI: " + mCapturedImageURI.toString());

		Intent cameraIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, mCapturedImageURI );

		Intent pickIntent=new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		pickIntent.setType("image/*");

		// The chooser lists content pickers plus the camera as an extra option. Every result comes
		// back with callbackCode, which both callers pass as 55.
		Intent openInChooser = Intent.createChooser(pickIntent, "Image Chooser");
        Parcelable[] extraIntents = new Parcelable[]{ cameraIntent };
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        openInChooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Utils.logData("Starting activity for result with code " + callbackCode);
		startActivityForResult(openInChooser, callbackCode);
	}

	private void doCrop(int resultCode)
	{
		Utils.logData("Cropping image at " + mCapturedImageURI.getPath());
		// Source and destination resolve to the same file, so the cropped result overwrites
		// mCapturedImageFile. Both asSquare and the 512 by 512 aspect give a 1:1 ratio.
		Crop.of(mCapturedImageURI, mTargetImageURI).asSquare().withAspect(512,512).start(this, resultCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		Utils.logData( "BaseTabsActivity::onActivityResult( "+requestCode+", "+resultCode+", "+intent+" )" );
		// 55 is the picker-or-camera result and 155 the crop result, since doCrop is called with
		// 55 + 100.
		switch(requestCode)
		{
			case 55: // Intent started by chooseFileOrTakePicture(55)
			{
				if(resultCode==RESULT_OK)
				{
					// A picker returns a data URI. The camera, given EXTRA_OUTPUT, typically
					// returns no data, which selects the else branch.
					if(intent!=null && intent.getData()!=null) // If we have data, then file was chosen from the filesystem
					{
						Utils.logData("A file was selected: "+intent.getData());
						mCapturedImageURI=intent.getData();
						try( InputStream inStream=getContentResolver().openInputStream(mCapturedImageURI);
							 OutputStream outStream=new FileOutputStream(mCapturedImageFile) )
						{
							// Copies in 2048-byte chunks. The crop starts only when the first read
							// returned data, so an empty source ends the flow here.
							int bytesRead=0;
							byte[] buffer=new byte[2048];

							if( inStream!=null )
								bytesRead = inStream.read(buffer);

							if( bytesRead > 0 )
							{
								do
								{
									outStream.write(buffer, 0, bytesRead);
								} while( (bytesRead = inStream.read(buffer)) != -1 );

								mCapturedImageFile = new File(mCapturedImageFile.getAbsolutePath()); // Update mCapturedImageFile.length()
								Utils.rotateBitmap(mCapturedImageFile);
								mCapturedImageURI = Uri.fromFile(mCapturedImageFile);
								doCrop(requestCode + 100);
							}
						}
						catch( Exception e )
						{
							// Any copy failure removes the pre-created file.
							Utils.logData( "Failed to copy image to "+mCapturedImageFile.getAbsolutePath()+": "+e.getMessage() );
							e.printStackTrace();
							deleteCapturedImageFile();
						}

					}
					else // Otherwise a photo was taken and saved at specified location
					{
						Utils.logData("A picture was taken");
						// An empty file means the camera saved nothing, so the file is deleted and
						// no crop starts.
						if (mCapturedImageFile.length() > 0) {
							Utils.rotateBitmap(mCapturedImageFile);
							// Tells content observers that the image at this URI has changed.
							getContentResolver().notifyChange(mCapturedImageURI, null);
							doCrop(requestCode + 100);
						} else {
							Utils.logData("mCapturedImageFile size is 0");
							deleteCapturedImageFile();
						}
					}
				}
				else
				{
					// Cancelling the picker or camera deletes the empty pre-created file and
					// resets all capture state.
					deleteCapturedImageFile();
					mCapturedImageFile=null;
					mCapturedImageURI=null;
					mTargetImageURI=null;
				}
				break;
			}
			case 155: // Intent started by doCrop(155)
			{
				if(resultCode==RESULT_OK)
				{
					Utils.logIntentExtras(intent);
					// The cropped image is stored under the watch id as key, the same key
					// setImageProfile reads first.
					final String path = mCapturedImageFile.getAbsolutePath();
					Utils.logData("Saving profile picture: "+path);
					Preferences.putString(this, Utils.getWatchId(), path );
					FileInputStream fis = null;
					try
					{
						fis = new FileInputStream(mCapturedImageFile);
					}
					catch (FileNotFoundException e)
					{
						Utils.logData("Failed to parse IS: "+ e.getMessage());
						e.printStackTrace();
						return;
					}

					// Decodes the whole file and clips it with Utils.getCroppedBitmap before
					// showing it. The camera placeholder is hidden once a picture exists.
					Bitmap bmp = BitmapFactory.decodeStream(fis);
					try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
					Bitmap profileBitmap = Utils.getCroppedBitmap(bmp);
					ivProfile.setImageBitmap(profileBitmap);
					ivProfile.setVisibility(View.VISIBLE);
					ivCamera.setVisibility(View.INVISIBLE);

					// The "image" broadcast announces that the profile picture changed.
					sendBroadcast(new Intent("image"));
				}
				else
				{
					deleteCapturedImageFile();
				}
				// Capture state is cleared after both outcomes, so a later result cannot reuse
				// this file.
				mCapturedImageFile=null;
				mCapturedImageURI=null;
				mTargetImageURI=null;

				break;
			}
		}
	}

	private void deleteCapturedImageFile()
	{
		// A path with no slash is treated as a private app file name. Absolute paths take the
		// File.delete branch.
		if( !mCapturedImageFile.getAbsolutePath().contains("/") )
			deleteFile(mCapturedImageFile.getAbsolutePath());
		else
			mCapturedImageFile.delete();
	}

	private void startWatchRinging() {
		// Uses the watch id current at tap time. A toast appears only when the reply has isok
		// true; a false isok shows nothing.
		String url = Utils.baseUrl + "watch/find?id=" + Utils.getWatchId();

		MyVolley.requestJSONObject(url, response -> {
			if (response.optBoolean("isok", false)) {
				myToast.showToast(BaseTabsActivity.this, getResources().getString(R.string.request_send_text), false);
			}
		}, error -> {
			Utils.getErrorResponse(BaseTabsActivity.this, error, LOG, myToast, "");
			error.printStackTrace();
		}, new HashMap<>(), true, true);
	}

	private Runnable load = new Runnable() {

		@Override
		public void run() {
			try {
				// Registration runs first. Any exception in this block is swallowed so onCreate
				// continues.
				Utils.registerInBackground(BaseTabsActivity.this);
				if (ContextCompat.checkSelfPermission(BaseTabsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// When the system says a rationale is due, a custom dialog is shown instead,
					// unless the "location_ask" preference is false. Otherwise the permission is
					// requested with code 107.
					if (ActivityCompat.shouldShowRequestPermissionRationale(BaseTabsActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						if (Preferences.getBoolean(BaseTabsActivity.this, "location_ask", true))
							Utils.openDialogPermissionDisabled(activity, "Location");
					} else {
						String[] permissions = new String[1];
						permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
						ActivityCompat.requestPermissions(BaseTabsActivity.this, permissions, 107);
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
	};

	public void getInfo(boolean isFirst, boolean showProgress) {
		// Each call creates a new task because an AsyncTask runs only once. THREAD_POOL_EXECUTOR
		// lets downloads run in parallel instead of queuing on the serial executor.
		DownloadWatchInfo downloader = new DownloadWatchInfo(isFirst, showProgress);
		downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// -------------------------------------------------------------------------------------------------
	boolean showTip = false;
	boolean showNewMessage = false;
	ToolTipView myToolTipView;

	private void checkForSupportTooltip() {
		// The old tooltip is removed first, so calls from onResume and from the broadcast never
		// stack two tips.
		if (myToolTipView != null)
			myToolTipView.remove();
		showTip = Preferences.getBoolean(this, "support_base", true);
		showNewMessage = Preferences.getBoolean(this, "support_message", false);
		// A new message outranks the general tip but is skipped while the support dialog is open.
		// For example, support_message true with the dialog open and support_base true shows the
		// general tip instead.
		if (showNewMessage && !MyKiAplication.isSupportDialogOpened) {
			showTipMessage(getString(R.string.new_nessage));
		} else if (showTip) {
			showTipMessage(getString(R.string.support_tip));
		}
	}

	private void showTipMessage(String message) {
		ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.support_tip);
		myToolTipView = toolTipRelativeLayout
				.showToolTipForView(new ToolTip()
								.withText(Html.fromHtml("<font color=\"black\"><small>" + message + "</small></font>"))
								.withColor(getResources().getColor(R.color.white_gray))
								.withTextColor(Color.BLACK)
								.withShadow()
								.withAnimationType(ToolTip.AnimationType.FROM_TOP)
						, findViewById(R.id.iv_support));
		// Width is fixed at 130 dp with a 10 dp right margin, both converted to pixels for this
		// screen's density.
		myToolTipView.getLayoutParams().width = Utils.convertDpToPx(130, this);
		if (myToolTipView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) myToolTipView.getLayoutParams()).setMargins(0, 0, Utils.convertDpToPx(10, this), 0); // LTRB
		}
		myToolTipView.requestLayout();

		// Clicking the tooltip clears only the flag that was shown, new message first.
		myToolTipView.setOnToolTipViewClickedListener(view -> {
			if (showNewMessage)
				Preferences.putBoolean(BaseTabsActivity.this, "support_message", false);
			else if (showTip)
				Preferences.putBoolean(BaseTabsActivity.this, "support_base", false);
		});
	}

	// -------------------------------------------------------------------------------------------------
	public class DownloadWatchInfo extends AsyncTask<Void, Void, Void> {
		/**
		 * Never filled in here; it is sent as empty request parameters.
		 */
		Map<String, String> parametres = new HashMap<>();
		Dialog pd;
		boolean isFirst;
		boolean showProgress;

		DownloadWatchInfo(boolean isFirst, boolean showProgress) {
			this.isFirst = isFirst;
			this.showProgress = showProgress;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (!isFinishing()) {
					activity.runOnUiThread(() -> {
						try {
							// The dialog appears only for loads after the first one, and only when
							// a network is available.
							if (showProgress && Utils.isNetworkAvailable(BaseTabsActivity.this) && !firstStart) {
								pd = new Dialog(BaseTabsActivity.this, R.style.DialogTheme);
								pd.setContentView(R.layout.custom_progress_dialog);
								TextView text = (TextView) pd.findViewById(R.id.txt_progress_text);
								text.setText(getResources().getString(R.string.wait_message));
								pd.setCancelable(false);
								pd.show();
							}
						} catch (Exception e) {
							// Ignore
						}
					});
				}
			} catch (Exception e) {
				// ignore
			}

			// The watch id is read when the task runs, not when getInfo was called.
			String urlInfo = Utils.baseUrl + "watch/app-data?id=" + Utils.getWatchId();
			MyVolley.requestJSONObject(urlInfo, response -> {
				if (response.optBoolean("isok", false)) {
					info = Utils.convertJsonToWatchInfo(response.optJSONObject("data"));

					String language = Preferences.getString(BaseTabsActivity.this, "language", "");
					// When the stored app language differs from the watch's language, ignoring
					// case, it is pushed to every watch on the account. An empty stored language
					// skips this.
					if (!language.equals("") && !language.equalsIgnoreCase(info.getLang()))
						saveDeviceLanguageForAccount(language);

					txtNickname.setText(info.getNickname());

					if (isFirst) {
						// Reads the static start tab once, so the pager page and the highlighted
						// icon use the same index.
						int startPos = startPosition;

						setImageProfile();

						FragmentsPagerAdapter adapter = new FragmentsPagerAdapter(BaseTabsActivity.this, getSupportFragmentManager());
						if (pager != null) {
							try {
								// Exceptions from setAdapter are swallowed, and setCurrentItem
								// still runs.
								pager.setAdapter(adapter);
							} catch (Exception e) {
								//ignore
							}
							pager.setCurrentItem(startPos);
						} else {
							finish();
						}

						findViewById(R.id.devider).setVisibility(View.VISIBLE);
						// setupWithViewPager recreates the tabs from the adapter and drops any
						// icons, so setupTabIcons must run after it.
						tabLayout.setupWithViewPager(pager);
						setupTabIcons();

						try {
							TabLayout.Tab startTab = tabLayout.getTabAt(startPos);
							if(startTab != null) {
								// The start page was selected before the listener below is
								// attached, so its selected icon is set here by hand.
								startTab.setIcon(tabIconsSelected[startPos]);
							}
						} catch (Exception e) {
							// ignore
						}

						// Extends the pager listener so tab taps still move the pager through
						// super, while each tab's icon is swapped between the two arrays by
						// position.
						tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager) {
							@Override
							public void onTabSelected(TabLayout.Tab tab) {
								final int position = tab.getPosition();
								Utils.logData("tab selected: "+position);
								tab.setIcon(tabIconsSelected[position]);
								super.onTabSelected(tab);
							}

							@Override
							public void onTabUnselected(TabLayout.Tab tab) {
								super.onTabUnselected(tab);
								try {
									final int position = tab.getPosition();
									Utils.logData("tab unselected: "+position);
									tab.setIcon(tabIcons[position]);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onTabReselected(TabLayout.Tab tab) {
								super.onTabReselected(tab);
							}
						});
					}

					// Only the first successful reply hides the full-screen loading layout; later
					// ones just dismiss the dialog.
					if (firstStart) {
						firstStart = false;
						rlLoading.setVisibility(View.GONE);
					}

					try {
						if (pd != null && pd.isShowing())
							pd.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// "DATA" is broadcast after every successful reply so listeners can reread
					// info.
					Intent intent = new Intent("DATA");
					sendBroadcast(intent);
				}
			}, error -> {
				// On error the dialog is dismissed and the failure reported, while info keeps its
				// previous value.
				try {
					if (pd != null && pd.isShowing())
						pd.dismiss();
				} catch (Exception e) {
					//ignore
				}
				Utils.getErrorResponse(BaseTabsActivity.this, error, LOG, myToast, "");
			}, parametres, true, true);

			return null;
		}
	}

	private void saveDeviceLanguageForAccount(String language) {
		// Sends one save request for each watch on the account, not just the current one.
		for (int i = 0; i < Utils.getAllWatches().size(); i++) {
			updateLanguage(language, Utils.getAllWatches().get(i).getId());
		}
	}

	private void updateLanguage(String language, String imei) {
		String url = Utils.baseUrl + "watch/save-settings?id=" + imei + "&key=lang&val=" + language;
		// info is updated locally before the request goes out. Replies are ignored and errors only
		// printed.
		info.setLang(language);
		MyVolley.requestJSONObject(url, response -> {
			//ignore
		}, Throwable::printStackTrace,
				new HashMap<>(), true, true);
	}

	private void setupTabIcons() {
		// Fixed at 5 to match the icon arrays. A tab index with no tab returns null and is
		// skipped.
		for (int i = 0; i < 5; i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab != null)
				tab.setIcon(tabIcons[i]);
		}
	}

	private void setAllEvents() {

		// Filled only inside the response callback, so the list gets its adapter when the reply
		// arrives, not when this method returns.
		final ArrayList<ItemLogEvent> arrayList = new ArrayList<>();

		String url = Utils.baseUrl + "watch/history/events?id=" + Utils.getWatchId();
		final Map<String, String> parametres = new HashMap<>();
		MyVolley.requestJSONObject(url, response -> {
			// An error reply may come without a data object, and then the log stays empty.
			JSONArray jsonArray = response.optJSONObject("data") == null ? null : response.optJSONObject("data").optJSONArray("events");

			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {

					// Entries whose timestamp equals the all-zero text are left out. Each kept
					// entry pairs event_name with timestamp.
					if (!jsonArray.optJSONObject(i).optString("timestamp").equals("0000 - 00 - 00 00:00:00")) {
						ItemLogEvent item = new ItemLogEvent(jsonArray.optJSONObject(i).optString("event_name"), jsonArray.optJSONObject(i).optString("timestamp"));
						arrayList.add(item);
					}
				}
			}

			EventLogAdapter adapter = new EventLogAdapter(BaseTabsActivity.this, R.layout.custom_dialog_watch_event_log, arrayList);
			// Fills the list of the most recently opened log dialog.
			lvLogs.setAdapter(adapter);

		}, error -> Utils.getErrorResponse(BaseTabsActivity.this, error, LOG, myToast, ""), parametres, true, true);
	}

	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		} catch (Exception e) {
			//ignore
		}
		// insertImage adds the bitmap to the shared image store and returns its URI as text. A
		// null result returns an empty URI instead of null.
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		if(path == null)
			return Uri.parse("");
		return Uri.parse(path);
	}

	public String getRealPathFromURI(Uri uri) {
		String path = "";
		// Reads the DATA column of the first row as a file path. A null cursor or a null value
		// yields the empty string.
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			String tmpPath = cursor.getString(idx);
			cursor.close();
			if (tmpPath != null)
				path = tmpPath;
		}
		return path;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each code matches its request: 100 is camera and storage for the picture, 102 is calling
		// the watch number, 104 is registration, and 105 is gallery access.
		switch (requestCode) {
			case 104: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					Utils.registerInBackground(BaseTabsActivity.this);
				break;
			}
			case 105: {
				// Both permissions must be granted; a single entry or any denial does nothing.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 56);
				break;
			}
			case 102: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + info.getMsisdn()));
					// CALL_PHONE is checked again just before the call, since ACTION_CALL needs it
					// when the activity starts.
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					startActivity(dialIntent);
				}
				break;
			}
			case 100: {
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
					chooseFileOrTakePicture(55);
				break;
			}
		}
	}

	private void prepareImageFile() {
		// Builds a capture file and content URI as chooseFileOrTakePicture does, but starts no
		// activity, leaves mTargetImageURI alone and uses a different provider authority.
		File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyKiWatch");
		if (!imageStorageDir.exists())
			imageStorageDir.mkdirs();

		mCapturedImageFile = new File(imageStorageDir.getAbsolutePath() + "/IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

		if (! mCapturedImageFile.exists())
		{
			Utils.logData( mCapturedImageFile.getAbsolutePath() +" does not exist, naturally.");
			try
			{
				mCapturedImageFile.createNewFile();
			}
			catch (IOException e)
			{
				Utils.logData("Could not pre-create image mCapturedImageFile. Resulting image will be of a unusable resolution");
				e.printStackTrace();
			}
		}

		mCapturedImageURI  = GenericFileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".my.package.name.provider", mCapturedImageFile);
	}

	private void setImageProfile() {
		// First looks up the path by watch id. A registration extra overrides it, is saved under
		// that id, and is removed so it applies only once. The nickname key is the last fallback.
		String imageUrl = Preferences.getString(BaseTabsActivity.this, Utils.getWatchId(), "");
		if(getIntent().hasExtra("imagePathFromRegistration")){
			imageUrl = getIntent().getStringExtra("imagePathFromRegistration");
			Preferences.putString(this, Utils.getWatchId(), imageUrl );
			getIntent().removeExtra("imagePathFromRegistration");
		}

		if (imageUrl.length() == 0)
			imageUrl = Preferences.getString(BaseTabsActivity.this, Utils.getWatchNickname(), "");

		Bitmap bitmap;

		if (!imageUrl.equals("")) {
			try {
				// The stored path becomes a file URI. Any load or decode failure shows the camera
				// placeholder instead.
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse("file:///" + imageUrl));
				Bitmap profileBitmap = Utils.getCroppedBitmap(Utils.getQuadradBitmap(bitmap));
				ivProfile.setImageBitmap(profileBitmap);
				ivProfile.setVisibility(View.VISIBLE);
				ivCamera.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				ivProfile.setVisibility(View.INVISIBLE);
				ivCamera.setVisibility(View.VISIBLE);
			}
		} else {
			ivProfile.setVisibility(View.INVISIBLE);
			ivCamera.setVisibility(View.VISIBLE);
		}
	}

	private void checkCameraAndStoragePermissions() {
		String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// On devices without a camera the tap has no effect.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			if (ContextCompat.checkSelfPermission(BaseTabsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(BaseTabsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				chooseFileOrTakePicture(55);
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
					Utils.openDialogPermissionDisabled(activity, "Camera");
				} else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					Utils.openDialogPermissionDisabled(activity, "Storage");
				}
			} else {
				ActivityCompat.requestPermissions(BaseTabsActivity.this, permissions, 100);
			}
		}
	}

	private void getPictureFromGallery() {
		// Uses request code 56. When read permission is missing it asks with code 105, whose grant
		// opens the same gallery picker.
		if (ContextCompat.checkSelfPermission(BaseTabsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 56);
		}
		else
			ActivityCompat.requestPermissions(BaseTabsActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 105);
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(supportReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyVolley.setVolleyContext(this);
		// Tooltips are rechecked each time the screen returns, since the support flags may have
		// changed in the meantime.
		checkForSupportTooltip();
	}
}
