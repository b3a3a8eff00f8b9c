/*
 * Shows a watch's last reported position on a Google map, with a details panel for time, signal,
 * battery, speed and position source, and tappable mode indicators, all read from the shared
 * BaseTabsActivity.info. Fresh data comes from polling: a handler runnable asks the host activity
 * to refetch every mInterval ms while the fragment is resumed, and each "DATA" broadcast runs
 * updateInformation, which moves the camera and redraws through addMapMarker and drawCircle.
 * Commands to the watch are sent as MyVolley GET requests to Utils.baseUrl and update local state
 * or refetch on success; these cover ring profile, Wi-Fi safe zone, DND and auto-answer off,
 * battery saving off, calls and locate. The map field is set in the getMapAsync callback and
 * cleared in onDestroyView, so every drawing method checks it first.
 */
package com.elsazo.safewatch_kiddo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.ServerErrorCommands;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.items.WatchInfo;
import com.elsazo.safewatch_kiddo.items.WifiInfo;
import com.elsazo.safewatch_kiddo.volley.MyVolley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound only when BaseTabsActivity.info was non-null at onCreateView. Many methods below
 * dereference that static info and the view fields without checks, so they rely on both being set.
 */
public class FragmentMapPosition extends Fragment {

    /**
     * Tag passed to Utils.getErrorResponse by every request error handler.
     */
    public static final String LOG = "FragmentMapPosition";

    private Activity activity;
    /**
     * Off-screen view inflated from custom_marker and never attached. addMapMarker fills its
     * images and renders it into the bitmap of the detailed map marker.
     */
    private View marker;
    /**
     * showDetails picks the detailed or the compact marker; map taps toggle it and the "image"
     * broadcast sets it back to true. initMarker makes the first updateInformation that has a map
     * place the marker and camera even when the position is unchanged. isStart limits the startup
     * dialogs and the first polling start to the first onCreateView.
     */
    private boolean showDetails = true, isVisible = true, initMarker = true, isStart = true;
    private TextView txtGPS, txtHour, txtGPRS, txtSpeed, txtBattery;
    private ImageView imgSpeed, imgGPRS, imgGPS, imgBattery, imgProfile, ivMarkerBig,
           imgSignal, ivWatchRingMode, ivWifiZone;
    private GoogleMap map;
    /**
     * zoom is the level used for camera moves. updateInformation resets it to defaultZoom, while
     * the center button first captures the user's current map zoom.
     */
    private float zoom = 16.0f, defaultZoom = 16.0f;
    private RelativeLayout rlBackground, rlKiddoCall, rlCenterMarker, rlCallKiddo, rlSleepMode,
            rlWatchedRemovedMode, rlBatterySaveMode, rlDndMode, rlAutoAnswerMode, rlRingTypeMode,
            rlWifiZone;
    private CustomToast myToast;
    private Dialog pd;
    /**
     * Fill and stroke colours of the position circle: red for an ordinary fix, blue while a Wi-Fi
     * safe zone is set. Both are partly transparent, so the map stays visible under the circle.
     */
    private int redTransparentColor = Color.parseColor("#66D11F1F");
    private int blueTransparentColor = Color.parseColor("#662A85C0");
    /**
     * The ring profile being requested, kept so the success callback can store it and pick the
     * toast label.
     */
    private int nextProfile = -1;
    /**
     * Runs the delayed end of a locate cycle started by sendCRRequest.
     */
    private Handler crHandler;
    /**
     * Static, so it is shared by all instances and survives view recreation. It is the centre of
     * the marker, the circle and every camera move.
     */
    private static LatLng currentPosition;
    /**
     * Id of the watch last drawn. It starts empty, so the first update with a map counts as a
     * watch change and loads the profile picture.
     */
    private String watch_id = "";
    private WatchInfo info;
    /**
     * Position-source code last drawn, using the codes assigned in updateInformation. Those codes
     * run from 1 to 4, so the starting 0 never matches and the first comparison always differs.
     */
    private int lastType = 0;
    /**
     * Last profile picture loaded by the "image" broadcast.
     */
    private Bitmap bitmap = null;

    /* Need handler for callbacks to the UI thread */
    private Handler mHandler;
    /**
     * Registered in onCreateView and unregistered in onDestroyView. "image" reloads the profile
     * picture and redraws the marker; "DATA" refreshes the map and panel from the latest info.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if ("image".equals(intent.getAction())) {
                try {
                    // The picture path is stored in Preferences under the watch id, or else under
                    // the watch nickname.
                    String path = Preferences.getString(activity, Utils.getWatchId(), "");
                    if (path.length() == 0) {
                        path = Preferences.getString(activity, Utils.getWatchNickname(), "");
                    }

                    if (!path.equals("")) {
                        try {
                            // If loading fails, bitmap keeps its previous value (null at first)
                            // and the crop step below still runs.
                            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse("file:///" + path));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The picture is shown only inside the detailed marker, so the
                            // detailed view is forced before redrawing.
                            showDetails = true;
                            bitmap = Utils.getCroppedBitmap(bitmap);
                            imgProfile.setImageBitmap(bitmap);

                            if (map != null) {
                                addMapMarker();
                                // Recentres at the current zoom field after the redraw, since
                                // addMapMarker does not move the camera.
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoom));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ("DATA".equals(intent.getAction())) {
                try {
                    updateInformation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private int mInterval = 5000; // 5 seconds
     /**
      * Reschedules itself, so one post keeps a loop running every mInterval ms until
      * stopRepeatingTask removes it. The re-post is inside the try, so if getInfo throws the loop
      * ends until startRepeatingTask runs again.
      */
     private Runnable mPositionChecker = new Runnable() {
        @Override
        public void run() {
            try {
                ((BaseTabsActivity)activity).getInfo(false, false);
                /* Run once every 5 seconds */
                mHandler.postDelayed(mPositionChecker, mInterval);
            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without watch info onCreateView bound no views, so there are no modes to show.
        if (getView() != null)
            manageModes();

        // Polling restarts on every resume; onPause stops it.
        if (isVisible) {
            try {
                startRepeatingTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (map != null) {
            // Any stored map_type other than MAP_TYPE_NORMAL gives satellite. With nothing stored,
            // the default is normal.
            if (Preferences.getInt(activity, "map_type", GoogleMap.MAP_TYPE_NORMAL) == GoogleMap.MAP_TYPE_NORMAL) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            }
        }
    }

    private View v;
    /**
     * Binds the panel, mode indicators and buttons, shows startup dialogs, starts polling, then
     * sets up the map and the marker view. The map setup is asynchronous.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View currentFocusView = activity.getCurrentFocus();
        if (currentFocusView != null) {
            currentFocusView.clearFocus();
        }

        // With no watch info the fragment gets no view at all. The lifecycle methods below guard
        // against the unbound views this leaves.
        if (BaseTabsActivity.info == null) {
            return null;
        }

        myToast = new CustomToast();
        // Registered on each view creation; the matching unregister is in onDestroyView.
        IntentFilter iF = new IntentFilter();
        iF.addAction("image");
        iF.addAction("DATA");
        activity.registerReceiver(receiver, iF);

        // A view inflated before for this fragment is detached from any previous parent before
        // a new one is inflated.
        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null)
                parent.removeView(v);
        }
        try {
            v = inflater.inflate(R.layout.fragment_map_information, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        rlBackground = v.findViewById(R.id.ll_background);
        rlCenterMarker = v.findViewById(R.id.rl_center_marker);
        txtHour = (TextView) v.findViewById(R.id.txt_hour);
        txtGPRS = (TextView) v.findViewById(R.id.txt_gprs);
        txtGPS = (TextView) v.findViewById(R.id.txt_gps);
        txtSpeed = (TextView) v.findViewById(R.id.txt_speed);
        txtBattery = (TextView) v.findViewById(R.id.txt_battery);
        imgGPRS = (ImageView) v.findViewById(R.id.iv_gprs);
        imgGPS = (ImageView) v.findViewById(R.id.iv_gps);
        imgBattery = (ImageView) v.findViewById(R.id.iv_battery);
        imgSpeed = (ImageView) v.findViewById(R.id.iv_speed);
        ivWatchRingMode = (ImageView) v.findViewById(R.id.iv_watch_ring_mode);
        rlCallKiddo = v.findViewById(R.id.rl_call_kiddo);
        // Type 1 asks for confirmation and then calls the watch's own number from this phone.
        rlCallKiddo.setOnClickListener(view -> showDialogConfirmCall(1, ""));
        rlSleepMode = (RelativeLayout) v.findViewById(R.id.rl_sleeping_mode);
        rlWatchedRemovedMode = (RelativeLayout) v.findViewById(R.id.rl_watch_removed_mode);
        rlBatterySaveMode = (RelativeLayout) v.findViewById(R.id.rl_battery_saving_mode);
        rlDndMode = (RelativeLayout) v.findViewById(R.id.rl_dnd_mode);
        rlAutoAnswerMode = (RelativeLayout) v.findViewById(R.id.rl_auto_answer_mode);
        rlRingTypeMode = (RelativeLayout) v.findViewById(R.id.rl_watch_ring_mode);
        rlWifiZone = v.findViewById(R.id.rl_wifi_zone);
        ivWifiZone = v.findViewById(R.id.iv_wifi_zone);

        // Each indicator opens the explanation dialog whose number matches a case in
        // showDialogModes.
        rlDndMode.setOnClickListener(view -> showDialogModes(1));
        rlAutoAnswerMode.setOnClickListener(view -> showDialogModes(2));
        rlBatterySaveMode.setOnClickListener(view -> showDialogModes(3));
        rlSleepMode.setOnClickListener(view -> showDialogModes(4));
        rlWatchedRemovedMode.setOnClickListener(view -> showDialogModes(5));
        rlWifiZone.setOnClickListener(view -> showDialogWifiSafeZone());
        rlRingTypeMode.setOnClickListener(view -> {
            changeWatchRingMode();
        });
        // Keeps the user's current zoom, recentres on the last known position, shows "searching"
        // and disables the button. The button is re-enabled when sendCRRequest's cycle ends.
        rlCenterMarker.setOnClickListener(view -> {
            final GoogleMap map = this.map;
            if (map != null) {
                zoom = map.getCameraPosition().zoom;
            }

            moveCamera();

            txtHour.setText(activity.getResources().getString(R.string.searching));
            rlCenterMarker.setEnabled(false);

            sendCRRequest();
        });

        // Startup dialogs appear only on the first creation. The offline dialog takes priority
        // over the Wi-Fi safe-zone notice, and the notice needs the stored JSON to hold a
        // non-empty "ssid".
        if (BaseTabsActivity.info != null && BaseTabsActivity.info.getOnline() == 0 && isStart) {
            showDialogOffline();
        } else if (BaseTabsActivity.info != null && !BaseTabsActivity.info.getSafeZoneWifi().equals("") && isStart) {
            try {
                JSONObject sz = new JSONObject(BaseTabsActivity.info.getSafeZoneWifi());
                String ssid = sz.optString("ssid", "");
                if (!ssid.equals("")) {
                    showDialogwifiZoneOn(ssid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The number field is prefilled with the last number whose call request succeeded;
        // callPhoneFromWatch stores it. If the formatted number is empty, the dialog stays open
        // and nothing is sent.
        rlKiddoCall = (RelativeLayout) v.findViewById(R.id.rl_kiddo_call);
        rlKiddoCall.setOnClickListener(view -> {
            final Dialog dialogWarning = new Dialog(activity, R.style.DialogTheme);
            dialogWarning.setContentView(R.layout.custom_dialog_watch_call);
            final EditText phoneNumber = (EditText) dialogWarning.findViewById(R.id.et_phone_number);
            phoneNumber.setText(Preferences.getString(activity, Utils.getUserName() + "_callNUmber", ""));
            Button btnCancel = (Button) dialogWarning.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(view1 -> dialogWarning.dismiss());
            Button btnCall = (Button) dialogWarning.findViewById(R.id.btn_call);
            btnCall.setOnClickListener(view1 -> {
                String pNumber = Utils.getFormattedPhoneNumber(phoneNumber.getText().toString());
                if (pNumber.length() > 0) {
                    callPhoneFromWatch(pNumber);
                    dialogWarning.dismiss();
                }
            });
            dialogWarning.show();
        });

        // Seeds currentPosition before the map exists, so the first camera move in the map
        // callback has a target.
        getPositionInformation();

        try {
            // While map is still null this returns without drawing. The first marker is then drawn
            // by the next update after the map is ready, through initMarker.
            updateInformation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts polling on the first creation only; later creations rely on onResume to restart
        // it.
        if (mHandler == null && isStart) {
            startRepeatingTask();
        }

        isStart = false;
        SupportMapFragment mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.googlemap);
        if(mMapFragment != null) {

            // Runs once the map is ready. It stores the map and enables buildings, the GPS prompt,
            // the profile picture, the camera position, the my-location layer and the tap toggle
            // between marker styles.
            mMapFragment.getMapAsync(googleMap -> {
                map = googleMap;
                map.setBuildingsEnabled(true);
                // Returning false keeps the my-location button's default behaviour after the
                // location-services check.
                map.setOnMyLocationButtonClickListener(() -> {
                    if (!isLocationEnabled(activity)) {
                        buildAlertMessageNoGps();
                    }
                    return false;
                });

                setMarkerProfilePicture();

                moveCamera();

                try {
                    // Throws SecurityException when location permission is missing; the map then
                    // works without the my-location layer.
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                map.setOnMapClickListener(arg0 -> {
                    showDetails = !showDetails;
                    addMapMarker();
                });
                try {
                    // Finds a built-in control by fixed numeric view ids inside the map fragment's
                    // view and pins it to the bottom right. It uses a right margin of 30 px and a
                    // bottom margin of half the screen height minus 50 dp. Any failure, such as a
                    // missing view or other layout params, is swallowed and the default placement
                    // stays.
                    Fragment f = getChildFragmentManager().findFragmentById(R.id.googlemap);
                    if (f != null) {
                        View mapView = f.getView();
                        if (mapView != null) {
                            int compass = Integer.parseInt("4");
                            int mylocation = Integer.parseInt("1");
                            final View btnMyLocation = ((View) mapView.findViewById(mylocation).getParent()).findViewById(compass);

                            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btnMyLocation.getLayoutParams();
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            // Example: heightPixels 1920 at density 3 gives 640 dp; 640 / 2 - 50 =
                            // 270 dp, times 3 = 810 px.
                            int margin = Math.round(((metrics.heightPixels / metrics.density) / 2 - 50) * metrics.density);
                            rlp.setMargins(0, 0, 30, margin);
                        }
                    }
                } catch (Exception e) {
                }
            });


            // Same technique for another control found in v, pinned to the bottom with 30 px
            // margins. Failures leave it where it was.
            try {
                int compass = Integer.parseInt("2");
                int zoom = Integer.parseInt("1");
                final View btnZoom = ((View) v.findViewById(zoom).getParent()).findViewById(compass);

                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btnZoom.getLayoutParams();
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.setMargins(0, 0, 30, 30);
            } catch (Exception e) {
            }

            // The marker view has no parent. Its picture, background shape and signal icon are
            // bound here for addMapMarker to set before each render.
            LayoutInflater inflater2 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            marker = inflater2.inflate(R.layout.custom_marker, null);
            imgProfile = (ImageView) marker.findViewById(R.id.img_profile);
            ivMarkerBig = (ImageView) marker.findViewById(R.id.imageView);
            imgSignal = (ImageView) marker.findViewById(R.id.iv_signal);

            // Setting a listener makes the panel clickable, so taps on it are consumed by the
            // panel instead of reaching views beneath it.
            rlBackground.setVisibility(View.VISIBLE);
            rlBackground.setOnClickListener(view -> {

            });
        }

        return v;
    }

    /**
     * An active zone opens dialog 7, which offers to clear it. Known networks open the picker.
     * With neither, dialog 6 says no zone can be set.
     */
    private void showDialogWifiSafeZone() {
        if (!BaseTabsActivity.info.getSafeZoneWifi().equals("")) {
            showDialogModes(7);

        } else if (BaseTabsActivity.info.getWifiNetworks().size() > 0) {
           showDialogWifi();

        } else {
            showDialogModes(6);
        }
    }

    /**
     * Picker index i matches getWifiNetworks().get(i), which is what sendWifiSafeZone reads back.
     * The caller ensures the list is non-empty, so the picker's maximum is at least 0.
     */
    private void showDialogWifi() {
        final Dialog dialogInfo = new Dialog(activity, R.style.DialogTheme);
        dialogInfo.setContentView(R.layout.custom_dialog_select_wifi);
        TextView tvTitle = dialogInfo.findViewById(R.id.txt_dialog_title);
        TextView tvText = (TextView) dialogInfo.findViewById(R.id.txt_mode_description);
        Button btnLeft = (Button) dialogInfo.findViewById(R.id.btn_left);
        Button btnRight = (Button) dialogInfo.findViewById(R.id.btn_right);
        NumberPicker np = dialogInfo.findViewById(R.id.np_select_wifi);
        String[] ssids = new String[BaseTabsActivity.info.getWifiNetworks().size()];
        for (int i=0; i<BaseTabsActivity.info.getWifiNetworks().size(); i++) {
            WifiInfo info = BaseTabsActivity.info.getWifiNetworks().get(i);
            String ssid = info.getSsid();
            ssids[i] = ssid;
        }

        tvTitle.setText(activity.getResources().getString(R.string.wifi_safe_zone));
        tvText.setText(activity.getResources().getString(R.string.wifi_safe_zone_chose));
        np.setVisibility(View.VISIBLE);
        np.setMinValue(0);
        np.setMaxValue(BaseTabsActivity.info.getWifiNetworks().size() - 1);
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(ssids);

        // The left button confirms the highlighted network and sends its index.
        btnLeft.setOnClickListener(view12 -> {
            sendWifiSafeZone(np.getValue());
            dialogInfo.dismiss();

        });

        btnRight.setOnClickListener(view1 -> dialogInfo.dismiss());

        dialogInfo.show();
    }

    /**
     * Shows the progress dialog held in pd until the request finishes. An index of -1 clears the
     * zone by sending "0" for both ssid and mac. An index outside the list, or a network that
     * throws, also falls back to "0" for that value.
     */
    private void sendWifiSafeZone(int number) {
        pd = new Dialog(activity, R.style.DialogTheme);
        pd.setContentView(R.layout.custom_progress_dialog);
        TextView tv = (TextView) pd.findViewById(R.id.txt_progress_loading);
        tv.setVisibility(View.GONE);
        pd.show();

        String ssid = "0";
        String mac = "0";

        if (number != -1) {
            try {
                ssid = BaseTabsActivity.info.getWifiNetworks().get(number).getSsid();
            } catch (Exception e) {
                ssid = "0";
            }
        }

        if (number != -1) {
            try {
                mac = BaseTabsActivity.info.getWifiNetworks().get(number).getMac();
            } catch (Exception e) {
                mac = "0";
            }
        }

        try {
            // Encoded so that SSIDs containing spaces or & stay within their query parameter.
            ssid = URLEncoder.encode(ssid, "UTF-8");
            mac = URLEncoder.encode(mac, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // On success, a non-empty "ssid" in the response data shows the active-zone notice, then
        // info is refetched so the circle colour, marker and indicator follow. The progress dialog
        // is dismissed on success, on refusal and on a network error.
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/safezone/wifi?id=" + Utils.getWatchId() + "&ssid=" + ssid + "&mac=" + mac,
                response -> {
                    if (response.optBoolean("isok", false)) {
                        JSONObject data = response.optJSONObject("data");
                        String ssid1 = "";
                        if (data != null) {
                            ssid1 = data.optString("ssid", "");
                        }

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }


                        if (!ssid1.equals("")) {
                            showDialogwifiZoneOn(ssid1);
                        }

                        ((BaseTabsActivity)activity).getInfo(false, false);

                    } else {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }

                        myToast.showToast(activity, ServerErrorCommands.getErrorCommand(activity, response), true);
                    }
                }, error -> {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Utils.getErrorResponse(activity, error, LOG, myToast, "");
                }, new HashMap<>(), true, true);


    }

    /**
     * The notice dismisses itself after 5000 ms through a main-looper handler. The isShowing check
     * and the catch cover a notice the user already closed or a window that is gone.
     */
    private void showDialogwifiZoneOn(String ssid) {
        final Dialog dialogInfo = new Dialog(activity, R.style.DialogTheme);
        dialogInfo.setContentView(R.layout.custom_dialog_modes);
        TextView tvTitle = (TextView) dialogInfo.findViewById(R.id.txt_dialog_title);
        tvTitle.setText(activity.getResources().getString(R.string.wifi_safe_zone));
        TextView tvText = (TextView) dialogInfo.findViewById(R.id.txt_mode_description);
        tvText.setText(activity.getResources().getString(R.string.wifi_safe_zone_active) + " " + ssid);
        Button btnOk = (Button) dialogInfo.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view12 -> {
            if (dialogInfo.isShowing()) {
                dialogInfo.dismiss();
            }
        });

        try {
            if (activity != null)
                dialogInfo.show();
        } catch (Exception e) {
            // showing can fail once the activity's window is gone
        }

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialogInfo.isShowing()) {
                try {
                    dialogInfo.dismiss();
                } catch (Exception ignored) {
                }
            }
        }, 5000);
    }

    /**
     * Sends the next ring profile and keeps the shared progress dialog up until the reply. Api 3
     * toggles between 2 and 4, so profile 2 goes to 4 and anything else goes to 2. Other watches
     * cycle 1, 2, 3, 4 and back to 1; for example 3 becomes 4 and 4 becomes 1.
     */
    private void changeWatchRingMode() {

        pd = new Dialog(activity, R.style.DialogTheme);
        pd.setContentView(R.layout.custom_progress_dialog);
        TextView tv = (TextView) pd.findViewById(R.id.txt_progress_loading);
        tv.setVisibility(View.GONE);
        pd.show();

        /** profile
         *
         * 1 - ring and vibrate
         * 2 - ring
         * 3 - vibrate
         * 4 - silent
         */



        if (BaseTabsActivity.info.getApi() == 3) {
            if (info.getProfile() == 2) {
                nextProfile = 4;

            } else {
                nextProfile = 2;
            }
        } else {
            if (info.getProfile() < 4) {
                nextProfile = info.getProfile() + 1;

            } else {
                nextProfile = 1;
            }
        }


        // The profile goes into the request URL; only on "isok" is it stored in info and
        // announced.
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/profile?id=" + Utils.getWatchId() + "&profile=" + nextProfile,
                response -> {
                    if (response.optBoolean("isok")) {
                        try {
                            if (pd.isShowing())
                                pd.dismiss();
                        } catch (Exception e) {
                        }

                        info.setProfile(nextProfile);

                        String ringMode = "";

                        // The default label sits before cases 3 and 4 but still catches only
                        // unmatched values, so 2 and any unknown profile read as "ring".
                        switch (nextProfile) {
                            case 1:
                                ringMode = activity.getResources().getString(R.string.watch_mode_ring_and_vibrate);
                                break;
                            default:
                                ringMode = activity.getResources().getString(R.string.watch_mode_ring);
                                break;
                            case 3:
                                ringMode = activity.getResources().getString(R.string.watch_mode_vibrate);
                                break;
                            case 4:
                                ringMode = activity.getResources().getString(R.string.watch_mode_silent);
                                break;
                        }

                        myToast.showInfoToast(activity, activity.getResources().getString(R.string.watch_mode), ringMode);

                    } else {
                        if (pd.isShowing())
                            pd.dismiss();
                        myToast.showToast(activity, ServerErrorCommands.getErrorCommand(activity, response), true);
                    }


                }, error -> {
                    if (pd != null && pd.isShowing())
                        pd.dismiss();
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            error.printStackTrace();
        }, new HashMap<>(), true, true);
    }

    /**
     * Same lookup as the "image" broadcast: watch-id key first, then nickname. Errors from loading
     * or cropping are logged, not rethrown.
     */
    private void setMarkerProfilePicture() {
        /** Check if the image is saved */
        String path = Preferences.getString(activity, Utils.getWatchId(), "");
        if (path.length() == 0) {
            path = Preferences.getString(activity, Utils.getWatchNickname(), "");
        }

        if (!path.equals("")) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), Uri.parse("file:///" + path));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                bitmap = Utils.getCroppedBitmap(bitmap);
                imgProfile.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Type numbers are 1 DND, 2 auto-answer, 3 battery saving, 4 sleeping, 5 watch removed, 6
     * Wi-Fi zone unavailable and 7 Wi-Fi zone active. Types 1, 2, 3 and 7 reveal the reject
     * button, whose handler switches that mode off.
     */
    private void showDialogModes(int type) {

        final Dialog dialogInfo = new Dialog(activity, R.style.DialogTheme);
        dialogInfo.setContentView(R.layout.custom_dialog_modes);
        TextView tvTitle = (TextView) dialogInfo.findViewById(R.id.txt_dialog_title);
        TextView tvText = (TextView) dialogInfo.findViewById(R.id.txt_mode_description);
        Button btnReject = (Button) dialogInfo.findViewById(R.id.btn_reject);
        View vDivder = dialogInfo.findViewById(R.id.v_devider2);

        switch (type) {
            case 1:
                tvTitle.setText(activity.getResources().getString(R.string.do_not_disturb_mode_title));
                tvText.setText(activity.getResources().getString(R.string.dnd_mode_desc));
                btnReject.setVisibility(View.VISIBLE);
                vDivder.setVisibility(View.VISIBLE);
                break;

            case 2:
                tvTitle.setText(activity.getResources().getString(R.string.auto_answer_mode_title));
                tvText.setText(activity.getResources().getString(R.string.auto_answer_mode_desc));
                btnReject.setVisibility(View.VISIBLE);
                vDivder.setVisibility(View.VISIBLE);
                break;

            case 3:
                tvTitle.setText(activity.getResources().getString(R.string.low_battery_mode_title));
                tvText.setText(activity.getResources().getString(R.string.low_battery_mode_desc));
                btnReject.setVisibility(View.VISIBLE);
                vDivder.setVisibility(View.VISIBLE);
                break;

            case 4:
                tvTitle.setText(activity.getResources().getString(R.string.sleeping_mode_title));
                tvText.setText(activity.getResources().getString(R.string.sleeping_mode_desc));
                break;

            case 5:
                tvTitle.setText(activity.getResources().getString(R.string.watch_removed_mode_title));
                tvText.setText(activity.getResources().getString(R.string.watch_removed_desc));
                break;

            case 6:
                tvTitle.setText(activity.getResources().getString(R.string.wifi_safe_zone));
                tvText.setText(activity.getResources().getString(R.string.wifi_safe_zone_unavailable));
                break;

            case 7:
                btnReject.setVisibility(View.VISIBLE);
                vDivder.setVisibility(View.VISIBLE);
                // The SSID comes from the stored safe-zone JSON; a parse failure leaves it empty.
                String ssid = "";
                try {
                    JSONObject jo = new JSONObject(BaseTabsActivity.info.getSafeZoneWifi());
                     ssid = jo.optString("ssid", "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                tvTitle.setText(activity.getResources().getString(R.string.wifi_safe_zone));
                tvText.setText(activity.getResources().getString(R.string.wifi_safe_zone_active) + ssid);

                break;

        }

        // Reject sends the matching off command: 1 stops DND, 2 sets auto-answer status 0, 3 sets
        // battery_save_mode to 0 and 7 clears the zone with index -1. The dialog closes whichever
        // type it is.
        btnReject.setOnClickListener(view -> {
            if (type == 1) {
                stopDndMode();

            } else if (type == 2) {
                sendAutoAnswerCommand(0);

            } else if (type == 3) {
                sendNewSettings("battery_save_mode", 0);

            } else if (type == 7) {
                sendWifiSafeZone(-1);
            }
            dialogInfo.dismiss();
        });

        Button btnOk = (Button) dialogInfo.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> dialogInfo.dismiss());

        dialogInfo.show();
    }

    /**
     * optString turns a boolean true into "true", so this check accepts "isok" as either a boolean
     * or a string. Success clears the flag in info and redraws the indicators; failure only
     * reaches Utils.getErrorResponse.
     */
    private void stopDndMode() {

        MyVolley.requestJSONObject(Utils.baseUrl + "watch/dnd?id=" + Utils.getWatchId() + "&status=0",
                response -> {
                    if (response.optString("isok", "false").equals("true")) {
                        BaseTabsActivity.info.setDndModeActive(0);
                        manageModes();
                    }
                }, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
    }

    /**
     * Same reply check as stopDndMode. On success the sent status is mirrored into info, so the
     * indicator follows without a refetch.
     */
    private void sendAutoAnswerCommand(int status) {

        MyVolley.requestJSONObject(Utils.baseUrl + "watch/gsmant?id=" + Utils.getWatchId() + "&status=" + status,
                response -> {
                    if (response.optString("isok", "false").equals("true")) {
                        BaseTabsActivity.info.setAutoAnswerModeActive(status);
                        manageModes();
                    }
                }, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
    }

    /**
     * Clearing map here stops updates and callbacks from drawing on the old map. With initMarker
     * true, the next view's map gets a fresh marker and camera.
     */
    @Override
    public void onDestroyView() {

        if (map != null) {
            map.clear();
            // The next view brings its own map, which gets the marker once it is ready.
            map = null;
            initMarker = true;
        }
        try {
            // unregisterReceiver throws when the receiver is not registered, for example after
            // onCreateView returned early without info. The catch absorbs that.
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {

        }


        super.onDestroyView();
    }

    /**
     * Copies the shared info into the field that changeWatchRingMode and manageModes read, and
     * seeds currentPosition when info is present.
     */
    private void getPositionInformation() {

        this.info = BaseTabsActivity.info;

        if (info != null) {
            currentPosition = new LatLng(info.getCurrentPosition().getLatitude(), info.getCurrentPosition().getLongitude());
        }
    }

    /**
     * Needs the map. It reads the latest info, draws the first marker once, refreshes the mode
     * indicators and recentres and redraws when position, source or watch changed. It then fills
     * the panel text and icons.
     */
    private void updateInformation() {


        final GoogleMap map = this.map;
        if (map == null) {
            return;
        }

       info = BaseTabsActivity.info;

        // Camera moves made by this method always use defaultZoom, whatever zoom the user had.
        zoom = map.getCameraPosition().zoom;
        zoom = defaultZoom;

        final CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(currentPosition).tilt(45).zoom(zoom).build();

        // The initial marker and camera are placed even when nothing has changed since
        // getPositionInformation.
        if (initMarker) {
            addMapMarker();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            initMarker = false;
        }

      manageModes();

        // Source codes compared with lastType: 3 safe zone, 2 GPRS, 4 WIFI, 1 anything else. An
        // active safe zone takes priority over the reported type.
        int currentType;
        if (!BaseTabsActivity.info.getSafeZoneWifi().equals("")) {
             currentType = 3; //safe zone wifi on
        } else if (BaseTabsActivity.info.getCurrentPosition().getType().equalsIgnoreCase("GPRS")) {
            currentType = 2; //gprs location
        } else if (BaseTabsActivity.info.getCurrentPosition().getType().equalsIgnoreCase("WIFI")) {
            currentType = 4; //wifi location
        } else {
            currentType = 1; //gps/satelite location
        }

        // && binds tighter than ||, so a watch change alone triggers a redraw, even with NaN
        // coordinates. Otherwise both coordinates must be numbers and either a coordinate or the
        // source code must differ. Example: same coordinates with the source going from GPS (1) to
        // GPRS (2) redraws, because lastType 1 differs from 2.
        if ((!Double.isNaN(info.getCurrentPosition().getLatitude()) && !Double.isNaN(info.getCurrentPosition().getLongitude())) && (currentPosition.latitude != info.getCurrentPosition().getLatitude() || currentPosition.longitude != info.getCurrentPosition().getLongitude() || lastType != currentType) || (!Utils.getWatchId().equals(watch_id))) {
            lastType = currentType;
            currentPosition = new LatLng(info.getCurrentPosition().getLatitude(), info.getCurrentPosition().getLongitude());

            // A different watch needs its own profile picture in the marker.
            if (!watch_id.equals(Utils.getWatchId())) {
                watch_id = Utils.getWatchId();
                setMarkerProfilePicture();
            }

            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(info.getCurrentPosition().getLatitude(), info.getCurrentPosition().getLongitude()))
                    .tilt(45).zoom(zoom).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(position));

            addMapMarker();
        }

            try {
                // Expects "yyyy-MM-dd HH:mm..." with a space between date and time. Any malformed
                // part throws, is caught and leaves the previous text in txtHour.
                String dateTime[] = info.getLastDateInfo().split(" ");
                String date = dateTime[0];
                String time = dateTime[1];

                String dateParts[] = date.split("-");
                String year = dateParts[0];
                String month = dateParts[1];
                String day = dateParts[2];

                String timeParts[] = time.split(":");
                String hours = timeParts[0];
                String minutes = timeParts[1];

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String currentDate = dateFormat.format(new Date());
                // A reading from today shows only the first five characters of the time, so
                // "14:05:33" becomes "14:05". Older readings show "dd MMM HH:mm"; the month is
                // reduced by one because Calendar months are zero-based.
                if (currentDate.equals(date)) {
                    try {
                        txtHour.setText(time.substring(0, 5));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
                    Calendar cal = Calendar.getInstance();
                    cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hours), Integer.parseInt(minutes));
                    String finalDate = sdf.format(cal.getTime());
                    txtHour.setText(finalDate);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

            // Reads as a percentage; the same value picks the icon below.
            txtGPRS.setText(info.getGsmSignalStrength() + " %");
            txtBattery.setText(info.getWatchBarrety() + "%");
            // Speed is shown only for an exact "GPS" type; every other source shows 0.
            if (info.getCurrentPosition().getType().equalsIgnoreCase("GPS")) {
                txtSpeed.setText((int) info.getCurrentSpeed() + activity.getResources().getString(R.string.km_h));
            } else {
                txtSpeed.setText("0" + activity.getResources().getString(R.string.km_h));
            }

            // Thresholds are above 70 high, above 30 medium and above 5 low, otherwise none.
            // Example: 50 gives medium and exactly 5 gives none.
            if (info.getGsmSignalStrength() > 70) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.high_connection);
                imgGPRS.setImageDrawable(drawable);
            } else if (info.getGsmSignalStrength() > 30) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.medium_connection);
                imgGPRS.setImageDrawable(drawable);
            } else if (info.getGsmSignalStrength() > 5) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.low_connection);
                imgGPRS.setImageDrawable(drawable);
            } else {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.no_connection);
                imgGPRS.setImageDrawable(drawable);
            }

            // GPRS shows "GSM" and WIFI shows "WiFi". Any other type is treated as satellite and
            // shows the satellite count. The speed icon is updated only in that satellite branch.
            if (info.getCurrentPosition().getType().equalsIgnoreCase("GPRS")) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.radio_tower_filled);
                imgGPS.setImageDrawable(drawable);
                txtGPS.setText("GSM");
                txtGPS.setTextColor(activity.getResources().getColor(R.color.gray));
            } else if (info.getCurrentPosition().getType().equalsIgnoreCase("WIFI")) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.info_wifi);
                imgGPS.setImageDrawable(drawable);
                txtGPS.setText("WiFi");
                txtGPS.setTextColor(activity.getResources().getColor(R.color.gray));
            } else {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.satellite_sending_signal_filled);
                imgGPS.setImageDrawable(drawable);
                txtGPS.setText(info.getGpsSatelites() + " GPS");
                txtGPS.setTextColor(activity.getResources().getColor(R.color.gray));

                // Example: a speed of 12 is not above 40 but is above 10, so the bicycle icon is
                // shown; exactly 5 gives the last icon.
                if (info.getCurrentSpeed() > 40) {
                    Drawable speedIcon = activity.getResources().getDrawable(R.drawable.car);
                    imgSpeed.setImageDrawable(speedIcon);
                } else if (info.getCurrentSpeed() > 10) {
                    Drawable speedIcon = activity.getResources().getDrawable(R.drawable.bicycle);
                    imgSpeed.setImageDrawable(speedIcon);
                } else if (info.getCurrentSpeed() > 5) {
                    Drawable speedIcon = activity.getResources().getDrawable(R.drawable.running);
                    imgSpeed.setImageDrawable(speedIcon);
                } else {
                    Drawable speedIcon = activity.getResources().getDrawable(R.drawable.guru);
                    imgSpeed.setImageDrawable(speedIcon);
                }
            }

            // Same cut-offs as the signal icon: above 70, above 30, above 5, otherwise almost
            // empty.
            if (info.getWatchBarrety() > 70) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.full_battery);
                imgBattery.setImageDrawable(drawable);
            } else if (info.getWatchBarrety() > 30) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.battery_50_percent);
                imgBattery.setImageDrawable(drawable);
            } else if (info.getWatchBarrety() > 5) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.battery_25_percent);
                imgBattery.setImageDrawable(drawable);
            } else {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.almost_empty_battery);
                imgBattery.setImageDrawable(drawable);
            }


    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // A pending locate cycle checks isResumed before restarting polling, so it will not
            // undo this stop.
            stopRepeatingTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The screen pixel sizes are passed to measure as raw numbers with no mode bits. They
     * therefore act as UNSPECIFIED specs, and the view takes its content size. The bitmap uses
     * that measured size, so the marker is only as large as its content. The context must be an
     * Activity.
     */
    private static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * substring(11) drops the leading "yyyy-MM-dd " and leaves the time. If that fails, the
     * layout's own text stays. Only Errors from show are caught.
     */
    private void showDialogOffline() {
        final Dialog dialogInfo = new Dialog(activity, R.style.DialogTheme);
        dialogInfo.setContentView(R.layout.custom_dialog_watch_off);
        TextView tvText = (TextView) dialogInfo.findViewById(R.id.txt_hour);
        try {
            tvText.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button btnOk = (Button) dialogInfo.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(view -> dialogInfo.dismiss());
        try {
            dialogInfo.show();
        } catch(Error ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Type 1 places a call from this phone to the watch; other types ask the watch to call the
     * given number. The only caller in this code passes type 1.
     */
    private void showDialogConfirmCall(int type, String number) {
        final Dialog dialogInfo = new Dialog(activity, R.style.DialogTheme);
        dialogInfo.setContentView(R.layout.custom_dialog_confirm_call);
        TextView tvTitle = (TextView) dialogInfo.findViewById(R.id.txt_dialog_title);
        if (type == 1) {
            tvTitle.setText(activity.getResources().getString(R.string.confirm_call_to_watch));
        } else {
            tvTitle.setText(activity.getResources().getString(R.string.confirm_call_from_watch));
        }

        Button btnCancel = (Button) dialogInfo.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(view -> dialogInfo.dismiss());

        Button btnCall = (Button) dialogInfo.findViewById(R.id.btn_call);
        btnCall.setOnClickListener(view -> {

            if (type == 1) {
                callWatch();
            } else {
                callPhoneFromWatch(number);
            }
            dialogInfo.dismiss();
        });
        dialogInfo.show();
    }

    /**
     * Without CALL_PHONE, this shows an explanation when the platform says a rationale is due, and
     * otherwise requests the permission with code 102. That result goes to the activity's
     * callback, and this method does not call again by itself.
     */
    private void callWatch() {
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.CALL_PHONE)) {

                Utils.openDialogPermissionDisabled(activity, "Phone2");

            } else {
                String[] permissions = new String[]{android.Manifest.permission.CALL_PHONE};
                ActivityCompat.requestPermissions(activity, permissions, 102);
            }

        } else {
            // Dials the watch's own number taken from the info field.
            Intent intentCal = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + info.getMsisdn()));
            startActivity(intentCal);
        }
    }

    /**
     * On "isok" it toasts and remembers the number under the user name plus "_callNUmber"; the
     * call dialog reads it back from there. Errors go to Utils.getErrorResponse.
     */
    private void callPhoneFromWatch(String number) {
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/call?id=" + Utils.getWatchId() + "&phone=" + number,
                response -> {
                    if (response.optString("isok", "").equals("true")) {
                        myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                        Preferences.putString(activity, Utils.getUserName() + "_callNUmber", number);
                    }
                }, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
    }


    /**
     * The handler is created lazily and bound to the looper of the thread that first calls this;
     * the lifecycle methods run it on the main thread. Removing before posting keeps at most one
     * polling loop, however often this is called.
     */
    private void startRepeatingTask() {

        if (isVisible) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.removeCallbacks(mPositionChecker);
            mHandler.post(mPositionChecker);
        }
    }

    private void stopRepeatingTask() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mPositionChecker);
        }
    }

    /**
     * If LOCATION_MODE cannot be read, locationMode stays 0, which equals LOCATION_MODE_OFF, so
     * location counts as disabled. Before KITKAT, any non-empty allowed-providers list counts as
     * enabled.
     */
    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;

            return isEnabled;

        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
            return isEnabled;
        }
    }

    /**
     * "Yes" opens the system location settings; "No" only closes the dialog, and the dialog cannot
     * be cancelled by other means.
     */
    private void buildAlertMessageNoGps() {
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, id) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("No", (dialog, id) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Clears the map before adding the circle, so callers must add their marker afterwards or it
     * is erased. The radius is in metres. A safe zone uses 35. Otherwise the reported accuracy is
     * used unless it is -1, then the GSM formula, then 1000.
     */
    private void drawCircle() {

        GoogleMap map = this.map;
        if (map == null) {
            return;
        }

        map.clear();
        int radius;

        if (!BaseTabsActivity.info.getSafeZoneWifi().equals("")) {
            radius = 35;
        } else {
            if (BaseTabsActivity.info.getCurrentPosition().getAccurancy() != -1) {
                radius = BaseTabsActivity.info.getCurrentPosition().getAccurancy();
            } else if (BaseTabsActivity.info.getGsmSignalStrength() != -1) {
                // Weaker signal gives a wider circle: strength 40 gives (60 * 6) + 600 = 960 m,
                // and strength 100 gives 600 m.
                radius = ((100 - BaseTabsActivity.info.getGsmSignalStrength()) * 6) + 600;
            } else {
                radius = 1000;
            }
        }

        int color;
        if (BaseTabsActivity.info.getSafeZoneWifi().equals("")) {
            color = redTransparentColor;
        } else {
            color = blueTransparentColor;
        }

        CircleOptions circleOptions = new CircleOptions()
                .center(currentPosition)
                .radius(radius)
                .fillColor(color)
                .strokeColor(color)
                .strokeWidth(0);
        map.addCircle(circleOptions);
    }


    /**
     * Redraws the single marker for the current position. The compact style uses small fixed
     * icons; the detailed style renders the custom marker view. In both styles every source except
     * satellite also gets the accuracy circle.
     */
    private void addMapMarker() {
        if (map == null) {
            return;
        }

        // The compact style hides the details panel. drawCircle runs before addMarker because it
        // clears the map.
        if (!showDetails) {
            rlBackground.setVisibility(View.GONE);
            map.clear();
            if (!BaseTabsActivity.info.getSafeZoneWifi().equals("")) {
                drawCircle();
                Marker marker_one = map.addMarker(new MarkerOptions().position(currentPosition));
                marker_one.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_wifi));

            } else if (BaseTabsActivity.info.getCurrentPosition().getType().equalsIgnoreCase("GPRS")) {
                drawCircle();
                Marker marker_one = map.addMarker(new MarkerOptions().position(currentPosition));
                marker_one.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gprs));

            } else if (BaseTabsActivity.info.getCurrentPosition().getType().equalsIgnoreCase("WIFI")) {
                drawCircle();
                Marker marker_one = map.addMarker(new MarkerOptions().position(currentPosition));
                marker_one.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_wifi_pink));

            } else {
                Marker marker_one = map.addMarker(new MarkerOptions().position(currentPosition));
                marker_one.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.small_marker_gps2));

            }
        } else {
            // The detailed style shows the panel and sets the marker view's images for the source
            // before the view is rendered to a bitmap. A safe zone hides the signal icon and uses
            // the Wi-Fi marker shape.
            rlBackground.setVisibility(View.VISIBLE);
            map.clear();
            if (!BaseTabsActivity.info.getSafeZoneWifi().equals("")) {
                ivMarkerBig.setImageDrawable(activity.getResources().getDrawable(R.drawable.custom_marker_wifi));
                imgSignal.setVisibility(View.GONE);
                drawCircle();

            } else if (BaseTabsActivity.info.getCurrentPosition().getType().equalsIgnoreCase("GPRS")) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.radio_tower_filled);
                imgSignal.setImageDrawable(drawable);
                imgSignal.setVisibility(View.VISIBLE);
                ivMarkerBig.setImageDrawable(activity.getResources().getDrawable(R.drawable.custom_marker_blue));
                drawCircle();

            } else if (BaseTabsActivity.info.getCurrentPosition().getType().equalsIgnoreCase("WIFI")) {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.info_wifi);
                imgSignal.setImageDrawable(drawable);
                imgSignal.setVisibility(View.VISIBLE);
                ivMarkerBig.setImageDrawable(activity.getResources().getDrawable(R.drawable.custom_marker_blue));
                drawCircle();

            } else {
                Drawable drawable = activity.getResources().getDrawable(R.drawable.satellite_sending_signal);
                imgSignal.setImageDrawable(drawable);
                imgSignal.setVisibility(View.VISIBLE);
                ivMarkerBig.setImageDrawable(activity.getResources().getDrawable(R.drawable.custom_marker));
            }

            map.addMarker(new MarkerOptions().position(currentPosition).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(activity, marker))));
        }
    }

    /**
     * Stored before super so the activity is available to everything that follows. The casts to
     * BaseTabsActivity elsewhere also rely on this host type.
     */
    public void onAttach(Context context) {
        activity = (Activity) context;
        super.onAttach(context);
    }

    /**
     * Shows each mode indicator whose flag in info equals 1. Active DND also hides auto-answer,
     * even when auto-answer is on. The Wi-Fi zone and ring-mode indicators appear only for api 2
     * or 3. The ring icon is read from the info field, not the static one.
     */
    private void manageModes() {

        if (BaseTabsActivity.info.getSleepMode() == 1) {
            rlSleepMode.setVisibility(View.VISIBLE);
        } else {
            rlSleepMode.setVisibility(View.GONE);
        }

        if (BaseTabsActivity.info.getBatterySaveMode() == 1) {
            rlBatterySaveMode.setVisibility(View.VISIBLE);
        } else {
            rlBatterySaveMode.setVisibility(View.GONE);
        }

        if (BaseTabsActivity.info.getWristMode() == 1) {
            rlWatchedRemovedMode.setVisibility(View.VISIBLE);
        } else {
            rlWatchedRemovedMode.setVisibility(View.GONE);
        }

        if (BaseTabsActivity.info.getAutoAnswerModeActive() == 1) {
            rlAutoAnswerMode.setVisibility(View.VISIBLE);
        } else {
            rlAutoAnswerMode.setVisibility(View.GONE);
        }

        if (BaseTabsActivity.info.getDndModeActive() == 1) {
            rlDndMode.setVisibility(View.VISIBLE);
            rlAutoAnswerMode.setVisibility(View.GONE);
        } else {
            rlDndMode.setVisibility(View.GONE);
        }

        if (BaseTabsActivity.info.getApi() == 2 || BaseTabsActivity.info.getApi() == 3) {
            rlWifiZone.setVisibility(View.VISIBLE);
            // A set zone and a list of known networks show the same icon; only "no zone and no
            // networks" shows the other one.
            if (!BaseTabsActivity.info.getSafeZoneWifi().equals("")) {
                ivWifiZone.setImageDrawable(activity.getResources().getDrawable(R.drawable.drop_zone2));

            } else if (BaseTabsActivity.info.getWifiNetworks().size() > 0) {
                ivWifiZone.setImageDrawable(activity.getResources().getDrawable(R.drawable.drop_zone2));

            } else {
                ivWifiZone.setImageDrawable(activity.getResources().getDrawable(R.drawable.drop_wifi_zone));
            }
        } else {
            rlWifiZone.setVisibility(View.GONE);
        }

        if (BaseTabsActivity.info.getApi() == 2 || BaseTabsActivity.info.getApi() == 3) {
            rlRingTypeMode.setVisibility(View.VISIBLE);
            int profile = info.getProfile();
            // As in changeWatchRingMode, the default sits before cases 3 and 4, so 2 and unknown
            // profiles show the plain sound icon.
            switch (profile) {
                case 1:
                    ivWatchRingMode.setImageDrawable(activity.getResources().getDrawable(R.drawable.sound_vibrate));
                    break;
                default:
                    ivWatchRingMode.setImageDrawable(activity.getResources().getDrawable(R.drawable.sound));
                    break;
                case 3:
                    ivWatchRingMode.setImageDrawable(activity.getResources().getDrawable(R.drawable.vibrate));
                    break;
                case 4:
                    ivWatchRingMode.setImageDrawable(activity.getResources().getDrawable(R.drawable.silent));
                    break;

            }

        } else {
            rlRingTypeMode.setVisibility(View.GONE);
        }

    }

    /**
     * Key and value are sent unencoded in the query. Only battery_save_mode is mirrored into info
     * locally; other keys change only on the watch side.
     */
    private void sendNewSettings(final String key, final int value) {
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=" + key + "&val=" + value, response -> {
            if (response.optBoolean("isok", false)) {
                try {
                    myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                } catch (Exception e) {
                }

                if (key.equals("battery_save_mode")) {
                    BaseTabsActivity.info.setBatterySaveMode(value);
                    manageModes();
                }
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            error.printStackTrace();
        }, new HashMap<>(), true, true);
    }

    /**
     * Polling is paused while a locate request is in flight so a routine refresh does not
     * overwrite the "searching" state. It restarts when the cycle ends, or on resume if the
     * fragment was paused meanwhile.
     */
    private void sendCRRequest() {
        stopRepeatingTask();
        MyVolley.requestJSONObject(Utils.baseUrl + "watch/cr/?id=" + Utils.getWatchId(), response -> {
            if (response.optBoolean("isok", false)) {
                try {
                    txtHour.setText(activity.getResources().getString(R.string.searching));
                    rlCenterMarker.setEnabled(false);

                    crHandler = new Handler();
                    // After 8000 ms the button is re-enabled, the info is refreshed once and the
                    // 5-second polling restarts while the fragment is resumed.
                    crHandler.postDelayed(() -> {
                        rlCenterMarker.setEnabled(true);
                        ((BaseTabsActivity) activity).getInfo(false, false);
                        if (isResumed())
                            startRepeatingTask();
                    }, 8000);

                } catch (Exception e) {
                    // If the success handling throws, the panel time goes back to the last reading
                    // and the button and polling are restored at once, without the 8000 ms wait.
                    try {
                        txtHour.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    rlCenterMarker.setEnabled(true);
                    if (isResumed())
                        startRepeatingTask();
                }
            } else {
                // On a refusal or a network error, the "searching" text is replaced by the time of
                // the last reading, taken from the date string after its first 11 characters.
                try {
                    txtHour.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rlCenterMarker.setEnabled(true);
                if (isResumed())
                    startRepeatingTask();
            }
        }, error -> {
            try {
                txtHour.setText(BaseTabsActivity.info.getLastDateInfo().substring(11));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            rlCenterMarker.setEnabled(true);
            if (isResumed())
                startRepeatingTask();
            error.printStackTrace();
        }, new HashMap<>(), true, true);
    }

    /**
     * Animates to currentPosition at the current zoom with the same 45-degree tilt used by
     * updateInformation. If animating throws, it jumps to the same position without tilt.
     */
    private void moveCamera() {

        GoogleMap map = this.map;
        if (map == null) {
            return;
        }

        try {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(currentPosition).zoom(zoom).tilt(45).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        } catch (Exception e) {
            e.printStackTrace();
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoom));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
