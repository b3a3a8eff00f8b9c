/*
 * Lets the user set a daily from–to time window, and on newer watch APIs a ring mode, for one of
 * two safe zones, then saves it to the server. onCreate reads lat, lon, radius, profile and key
 * from the launching Intent, fills the two 24-hour pickers from that zone's stored JSON in
 * BaseTabsActivity.info, and wires the save button. setZoneMode finds the mode icons and shows or
 * hides them by info.getApi(), setSelectedMode paints the starting choice, and the icon listeners
 * change selectedMode. On save, sendZonaSettings sends the new JSON in a request URL; only when
 * the reply has isok true does it store that JSON back into info, ask FragmentMapPath to redraw
 * zones and close.
 */
package com.elsazo.safewatch_kiddo.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.fragments.FragmentMapPath;
import com.elsazo.safewatch_kiddo.items.LocaleHelper;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PickHourActivity extends Activity {

    /**
     * Tag handed to Utils.getErrorResponse when the save request fails.
     */
    protected static final String LOG = "PickHourActivity";

    TimePicker timerFrom,timerTo;
    Button btnSave;
    /**
     * Only "safe_zone_1" and "safe_zone_2" are stored back into info after a successful save.
     */
    String key = "";
    TextView txtTitle;
    RelativeLayout rlZoneMode;
    ImageView ivSound, ivVibration, ivSilent;

    /**
     * Icon listeners set this back to 0 on a second tap, and onCreate overwrites it with the
     * "profile" extra, which defaults to 0.
     */
    int selectedMode = -1; // -1 == no changes, 2 == sound, 3 == vibration, 4 == silent

    @Override
    protected void attachBaseContext(Context base) {
        // An empty saved language keeps the base context unchanged, so resources load in the
        // system locale.
        String lang = Preferences.getLang(base.getApplicationContext());
        if(!lang.isEmpty())
            super.attachBaseContext(LocaleHelper.wrap(base, lang));
        else
            super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog_hour_picker);
        // Portrait is forced only below API 26.
        if (Build.VERSION.SDK_INT < 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // MyVolley gets this activity as its context before sendZonaSettings issues a request.
        MyVolley.setVolleyContext(this);

        timerFrom = findViewById(R.id.tp_from);
        timerFrom.setIs24HourView(true);

        timerTo = findViewById(R.id.tp_to);
        timerTo.setIs24HourView(true);

        btnSave = findViewById(R.id.btn_ok);

        txtTitle = findViewById(R.id.txt_dialog_title);

        Intent intent = getIntent();
        // Missing extras default to 0; these values are not shown, only copied into the saved
        // JSON.
        final double lat = intent.getDoubleExtra("lat", 0);
        final double lon = intent.getDoubleExtra("lon", 0);
        final double radius = intent.getDoubleExtra("radius", 0);
        selectedMode = intent.getIntExtra("profile", 0);

        Utils.logData("selected profile is: " + selectedMode);
        // Without info there is nothing to prefill or save, and setZoneMode would dereference it,
        // so the activity closes at once.
        if(BaseTabsActivity.info == null) {
            finish();
            return;
        }
        // setZoneMode must run first because it assigns ivSound, ivVibration and ivSilent, which
        // setSelectedMode paints.
        setZoneMode();
        setSelectedMode(selectedMode);

        // When the extra is absent, key is null and key.equals below throws, so the catch falls
        // back to "safe_zone_1".
        try {
            key = intent.getStringExtra("key");
        } catch (Exception e) {
            key = "";
        }

        try {
            if(key.equals("")) key = "safe_zone_1";
        } catch (Exception e) {
            key = "safe_zone_1";
        }

       // Repeats the view lookups and rebinds the same listeners; selectedMode is untouched.
       setZoneMode();

        String val;
        // Any key other than "safe_zone_1" reads the second zone.
        if(key.equals("safe_zone_1")) {
            val = BaseTabsActivity.info.getSafe_zone_1();
        }
        else {
            val = BaseTabsActivity.info.getSafeZone2();
        }

        Utils.logData("Safe zone value is: "+val);
        try {
            // The stored value holds a "time" string in the form written on save, e.g.
            // "09:00-18:00": split on "-" gives "09:00" and "18:00", then on ":" gives hodinaFrom
            // 9, minutaFrom 0, hodinaTo 18, minutaTo 0.
            JSONObject obj = new JSONObject(val);

            String time = obj.optString("time");

            String[] timeFromTo = time.split("-");

            String[] vrm_od = null;
            String[] vrm_do = null;
            // If time has no "-", vrm_do stays null, so parsing it below throws; the generic catch
            // then leaves both pickers unset because no setter has run yet.
            try {
                vrm_od = timeFromTo[0].split(":");
                vrm_do = timeFromTo[1].split(":");
            } catch (Exception e) {}

            int hodinaFrom = Integer.valueOf(vrm_od[0]);
            int minutaFrom = Integer.valueOf(vrm_od[1]);

            int hodinaTo = Integer.valueOf(vrm_do[0]);
            int minutaTo = Integer.valueOf(vrm_do[1]);

            timerFrom.setCurrentHour(hodinaFrom);
            timerFrom.setCurrentMinute(minutaFrom);

            timerTo.setCurrentHour(hodinaTo);
            timerTo.setCurrentMinute(minutaTo);

        } catch (JSONException e) {
            // Invalid JSON gives defaults: zone 1 runs 09:00–18:00, zone 2 runs 19:00–08:00 across
            // midnight; any other key gets none.
            if(key.equals("safe_zone_1")) {
                timerFrom.setCurrentHour(9);
                timerFrom.setCurrentMinute(0);

                timerTo.setCurrentHour(18);
                timerTo.setCurrentMinute(0);
            }
            else if(key.equals("safe_zone_2")) {
                timerFrom.setCurrentHour(19);
                timerFrom.setCurrentMinute(0);

                timerTo.setCurrentHour(8);
                timerTo.setCurrentMinute(0);
            }
        } catch (Exception ex){}

        btnSave.setOnClickListener(v -> {
            try {
                JSONObject val1 = new JSONObject();

                // Locale.US with %02d gives ASCII zero-padded fields, e.g. hour 9 and minute 5
                // become "09:05", the form the parser above reads.
                String od = String.format(Locale.US, "%02d:%02d", timerFrom.getCurrentHour(), timerFrom.getCurrentMinute());
                String doo = String.format(Locale.US, "%02d:%02d", timerTo.getCurrentHour(), timerTo.getCurrentMinute());

                val1.put("time", od + "-" + doo);
                val1.put("lat", lat);
                val1.put("lon", lon);
                Utils.logData("safeZona radius is " + radius);
                val1.put("radius", radius);
                val1.put("active", 1);

                // Profile is sent only from API 2, the same limit below which setZoneMode hides
                // the mode row.
                if(BaseTabsActivity.info.getApi() >= 2 && selectedMode != -1)
                    val1.put("profile", selectedMode);

                sendZonaSettings(key, val1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The chosen icon gets a white tint and no background; the other two get blue tints on white,
     * with rounded shapes at the outer ends. Values other than 2, 3 and 4 leave the icons as the
     * layout draws them.
     */
    private void setSelectedMode(int selectedMode) {
        if(selectedMode == 2) {
            ivSound.setColorFilter(ContextCompat.getColor(this, R.color.white));
            ivSound.setBackgroundResource(0);
            ivVibration.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivVibration.setBackgroundResource(R.color.white);
            ivSilent.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSilent.setBackgroundResource(R.drawable.round_shape_right_white);
        } else if(selectedMode == 3) {
            ivSound.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSound.setBackgroundResource(R.drawable.round_shape_left_white);
            ivVibration.setColorFilter(ContextCompat.getColor(this, R.color.white));
            ivVibration.setBackgroundResource(0);
            ivSilent.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSilent.setBackgroundResource(R.drawable.round_shape_right_white);
        } else if(selectedMode == 4) {
            ivSound.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSound.setBackgroundResource(R.drawable.round_shape_left_white);
            ivVibration.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivVibration.setBackgroundResource(R.color.white);
            ivSilent.setColorFilter(ContextCompat.getColor(this, R.color.white));
            ivSilent.setBackgroundResource(0);
        }
    }

    /**
     * Each call first restores the full three-icon row, so the API checks below start from the
     * same state.
     */
    private void setZoneMode() {
        rlZoneMode = findViewById(R.id.rl_chose_ring_mode);
        ivSound = findViewById(R.id.txt_sound);
        ivVibration = findViewById(R.id.txt_vibration);
        ivSilent = findViewById(R.id.txt_silent);

        rlZoneMode.setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.ll_tones)).setWeightSum(3);
        ((LinearLayout)findViewById(R.id.ll_tones_text)).setWeightSum(3);
        ivVibration.setVisibility(View.VISIBLE);
        findViewById(R.id.tvZoneModeVibration).setVisibility(View.VISIBLE);

        // Below API 2 the row is hidden and the method returns before any listener is attached, so
        // selectedMode can't change.
        if(BaseTabsActivity.info.getApi() < 2) {
            rlZoneMode.setVisibility(View.GONE);
            return;
        }

        // API 3 has no vibration mode; dropping both weight sums from 3 to 2 lets the two
        // remaining icons share the width.
        if(BaseTabsActivity.info.getApi() == 3) {
            ivVibration.setVisibility(View.GONE);
            findViewById(R.id.tvZoneModeVibration).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.ll_tones)).setWeightSum(2);
            ((LinearLayout)findViewById(R.id.ll_tones_text)).setWeightSum(2);
        }

        // Tapping the highlighted icon clears the choice to 0, otherwise selects it; the other two
        // are always repainted unselected, so at most one icon is highlighted.
        ivSound.setOnClickListener(view -> {
            if(selectedMode == 2) {
                selectedMode = 0;
                ivSound.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
                ivSound.setBackgroundResource(R.drawable.round_shape_left_white);
            } else {
                ivSound.setColorFilter(ContextCompat.getColor(this, R.color.white));
                ivSound.setBackgroundResource(0);
                selectedMode = 2;
            }

            ivVibration.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivVibration.setBackgroundResource(R.color.white);
            ivSilent.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSilent.setBackgroundResource(R.drawable.round_shape_right_white);
        });

        // Same toggle as for sound, for mode 3.
        ivVibration.setOnClickListener(view -> {
            if(selectedMode == 3) {
                selectedMode = 0;
                ivVibration.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
                ivVibration.setBackgroundResource(R.color.white);
            } else {
                ivVibration.setColorFilter(ContextCompat.getColor(this, R.color.white));
                ivVibration.setBackgroundResource(0);
                selectedMode = 3;
            }

            ivSound.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSound.setBackgroundResource(R.drawable.round_shape_left_white);
            ivSilent.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSilent.setBackgroundResource(R.drawable.round_shape_right_white);
        });

        // Same toggle as for sound, for mode 4.
        ivSilent.setOnClickListener(view -> {
            if(selectedMode == 4) {
                selectedMode = 0;
                ivSilent.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
                ivSilent.setBackgroundResource(R.drawable.round_shape_right_white);
            } else {
                selectedMode = 4;
                ivSilent.setColorFilter(ContextCompat.getColor(this, R.color.white));
                ivSilent.setBackgroundResource(0);
            }

            ivSound.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivSound.setBackgroundResource(R.drawable.round_shape_left_white);
            ivVibration.setColorFilter(ContextCompat.getColor(this, R.color.blue_chat));
            ivVibration.setBackgroundResource(R.color.white);
        });
    }

    private void sendZonaSettings(String key, JSONObject obj) {

        // The JSON text goes into the query string as built by toString, next to the watch id and
        // zone key.
        String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=" + key + "&val=" + obj.toString();
      MyVolley.requestJSONObject(url, response -> {

            // A missing isok counts as failure: nothing is cached and the activity stays open for
            // another try.
            boolean isOK = response.optBoolean("isok", false);
            if (isOK) {
                if(key.equals("safe_zone_1"))
                    BaseTabsActivity.info.setSafe_zone_1(obj.toString());
                if(key.equals("safe_zone_2"))
                    BaseTabsActivity.info.setSafeZone2(obj.toString());

                // Lets the map fragment know on resume that zones changed and must be redrawn.
                FragmentMapPath.drawSafeZonasOnResume = true;
                finish();
            }

        }, error -> {

            // Errors go to the shared handler with a fresh CustomToast; the activity stays open so
            // the user can retry.
            Utils.getErrorResponse(PickHourActivity.this, error, LOG, new CustomToast(), "");
        }, new HashMap<>(), true, true);
    }
}
