/*
 * Shows a child watch's daily activity (steps, derived distance and calories, sleep movements and
 * a flower count) and lets the parent edit the watch's profile and time settings. On creation it
 * reads the shared BaseTabsActivity.info, draws today's figures through updateMoves and builds a
 * day picker whose first entry is today, followed by history entries that getAllDays appends when
 * its request returns. Picking a day looks up its ItemMoves by key and redraws the figures, while
 * the flower buttons and the settings dialogs work only for today. Each edit goes to the server as
 * a GET request built by a send method, and the matching info field is written only when the
 * response has isok true.
 */
package com.elsazo.safewatch_kiddo.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.elsazo.safewatch_kiddo.items.ItemMoves;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that is also the click listener of its own day list, so onItemClick receives the picks
 * from lvDays.
 */
public class FragmentMoves extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Empty public constructor, which the Fragment framework needs to recreate the fragment.
     */
    public FragmentMoves() {
    }

    /**
     * Tag passed to Utils.getErrorResponse by every request's error handler here.
     */
    private final String LOG = "FragmentMoves";

    /**
     * Set in onAttach; onCreateView and the request handlers use it for resources, dialogs and
     * toasts.
     */
    private Activity activity;
    private CustomToast myToast;

    /**
     * txtChosedDay shows the selected day, and its text is compared with today_text to decide
     * whether the flower buttons and dialogs are active.
     */
    private TextView txtSteps, txtMeters, txtCalories, txtSleepMoves, txtHearts, txtGender, txtBirthDate, txtChosedDay;
    /**
     * Kept as a field so sendHightWeightGenderBirhDate can dismiss it after sending.
     */
    private Dialog dialogHeightWeight;
    /**
     * Flower buttons, visible only while today is selected; each is disabled while its own request
     * is in flight.
     */
    private ImageView addFlower, removeFlower;
    private DatePickerDialog fromDatePickerDialog;
    private ListView lvDays;
    private RelativeLayout rlListDown;
    /**
     * Whether lvDays is shown; flipped by the current-day row and reset to false when a day is
     * picked.
     */
    private boolean daysVisability = false;
    /**
     * Figures per day, keyed by the same strings as days: today_text for today and day.month.year
     * for history entries.
     */
    private HashMap<String, ItemMoves> list = new HashMap<>();
    /**
     * Keys into list in display order; index i here matches index i of daysConverted and of the
     * adapter.
     */
    private List<String> days = new ArrayList<>();
    /**
     * Display labels bound to the list adapter; for history days this is the day number and month
     * name.
     */
    private List<String> daysConverted = new ArrayList<>();
    /**
     * Today's flower count, the base from which each flower button computes the next total to
     * send.
     */
    private int todayFlowers = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // clear focus from the currently focused view
        final View viewFocus = activity.getCurrentFocus();
        if (viewFocus != null)
            viewFocus.clearFocus();

        // Without the shared info nothing can be drawn, so the user is sent back to MainActivity,
        // this activity closes and no view is returned.
        if (BaseTabsActivity.info == null) {
            Utils.logData("info is null");
            startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
            return null;
        }

        myToast = new CustomToast();
        View v = inflater.inflate(R.layout.fragment_moves, null, false);

        // The footer is hidden when info.getApi() returns 3 and shown for any other value.
        if (BaseTabsActivity.info.getApi() == 3)
            v.findViewById(R.id.rl_footer).setVisibility(View.GONE);
        else
            v.findViewById(R.id.rl_footer).setVisibility(View.VISIBLE);

        txtSteps = (TextView) v.findViewById(R.id.txt_steps_count);
        txtMeters = (TextView) v.findViewById(R.id.txt_meters_count);
        txtCalories = (TextView) v.findViewById(R.id.txt_calories_count);
        txtSleepMoves = (TextView) v.findViewById(R.id.txt_sleep_moves_count);
        txtHearts = (TextView) v.findViewById(R.id.txt_heart_count);
        txtChosedDay = (TextView) v.findViewById(R.id.txt_chosed_day);

        // The first draw uses today's values straight from info; the per-day ItemMoves entries are
        // read only after a pick.
        todayFlowers = BaseTabsActivity.info.getFlowers();
        updateMoves(BaseTabsActivity.info.getSteps().getTodaySteps(), BaseTabsActivity.info.getHeight(), BaseTabsActivity.info.getWeight(), BaseTabsActivity.info.getRols().getTodayRollovers(), todayFlowers);

        // Reset before getAllDays so a recreated view does not list the days twice; list itself is
        // not cleared, but its entries are overwritten by put under the same keys.
        daysVisability = false;
        daysConverted.clear();
        days.clear();
        getAllDays();
        lvDays = (ListView) v.findViewById(R.id.lv_days_moves);
        // The adapter wraps daysConverted itself, so entries that getAllDays appends later appear
        // once notifyDataSetChanged runs.
        ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.item_days_picker, R.id.txt_days, daysConverted);
        lvDays.setAdapter(adapter);
        lvDays.setOnItemClickListener(this);

        rlListDown = (RelativeLayout) v.findViewById(R.id.rl_currnet_day);
        // Each tap flips the day list between shown and hidden.
        rlListDown.setOnClickListener(v1 -> {

            if (!daysVisability) {
                daysVisability = true;
                lvDays.setVisibility(View.VISIBLE);
            } else {
                daysVisability = false;
                lvDays.setVisibility(View.GONE);
            }

        });

        addFlower = (ImageView) v.findViewById(R.id.iv_plus);
        removeFlower = (ImageView) v.findViewById(R.id.iv_minus);
        // The new total is what gets sent, and the counter takes it once the server confirms. The
        // server gets an absolute count, not a +1 or -1. The count does not go below zero.
        addFlower.setOnClickListener(v1 -> {
            sendFlowers(todayFlowers + 1, true, addFlower);
            if (txtChosedDay.getText().toString().equals(activity.getResources().getString(R.string.today_text)))
                ;

        });
        removeFlower.setOnClickListener(v12 -> {
            if (todayFlowers > 0)
                sendFlowers(todayFlowers - 1, false, removeFlower);
            if (txtChosedDay.getText().toString().equals(activity.getResources().getString(R.string.today_text)))
                ;

        });

        RelativeLayout llSteps = (RelativeLayout) v.findViewById(R.id.ll_steps);
        llSteps.setOnClickListener(v13 -> {

            // The settings dialog opens only while today is selected; for a past day the tap does
            // nothing.
            if (txtChosedDay.getText().equals(activity.getResources().getString(R.string.today_text))) {
                dialogHeightWeight = new Dialog(activity, R.style.DialogTheme);
                dialogHeightWeight.setContentView(R.layout.custom_dialog_play_time);
                // walktime holds three comma-separated periods in the form sendWalkTime writes;
                // only the first period is read.
                final String walktime = BaseTabsActivity.info.getWalktime();

                final EditText edtHeight = (EditText) dialogHeightWeight.findViewById(R.id.et_height);
                final EditText edtWeight = (EditText) dialogHeightWeight.findViewById(R.id.et_weight);
                edtHeight.setText(String.valueOf(BaseTabsActivity.info.getHeight()));
                edtWeight.setText(String.valueOf(BaseTabsActivity.info.getWeight()));

                // -1 marks a value that could not be read, and the matching picker then keeps its
                // default time.
                int fromHour = -1, fromMinute = -1, toHour = -1, toMinute = -1;
                // parse the stored walk time
                try {
                    // For "08:30-10:00,00:00-00:00,00:00-00:00" the first period gives from 8:30
                    // and to 10:00. A null walktime, a missing part or a non-number throws, and
                    // the catch resets all four to -1, so a half-read range is never shown.
                    String walkPeriods[] = walktime.split(",");
                    Utils.logData("walk time " + walkPeriods[0]);
                    String[] timeSpinner = walkPeriods[0].split("-");
                    String from = timeSpinner[0];
                    Utils.logData("walk time from" + from);
                    String[] fromTime = from.split(":");
                    fromHour = Integer.valueOf(fromTime[0]);
                    fromMinute = Integer.valueOf(fromTime[1]);

                    String to = timeSpinner[1];
                    Utils.logData("walk time to" + to);
                    String[] toTime = to.split(":");
                    toHour = Integer.valueOf(toTime[0]);
                    toMinute = Integer.valueOf(toTime[1]);

                } catch (Exception e) {
                    e.printStackTrace();
                    toMinute = -1;
                    toHour = -1;
                    fromMinute = -1;
                    fromHour = -1;
                }

                txtGender = (TextView) dialogHeightWeight.findViewById(R.id.txt_gender);
                txtGender.setText(BaseTabsActivity.info.getGender());
                txtGender.setOnClickListener(view -> {
                    openDialogChoseGender();

                });

                txtBirthDate = (TextView) dialogHeightWeight.findViewById(R.id.txt_birtdate);
                txtBirthDate.setText(BaseTabsActivity.info.getBirthDate());
                txtBirthDate.setOnClickListener(view -> {
                    openDialogChoseBirthDay(txtBirthDate.getText().toString());

                });

                final TimePicker timeFrom = (TimePicker) dialogHeightWeight.findViewById(R.id.tp_from);
                timeFrom.setIs24HourView(true);
                // Each value is applied only when it was read; an exception from the picker is
                // logged and the dialog still opens.
                try {
                    if (fromHour != -1)
                        timeFrom.setCurrentHour(fromHour);
                    if (fromMinute != -1)
                        timeFrom.setCurrentMinute(fromMinute);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final TimePicker timeTo = (TimePicker) dialogHeightWeight.findViewById(R.id.tp_to);
                timeTo.setIs24HourView(true);
                try {
                    if (toHour != -1)
                        timeTo.setCurrentHour(toHour);
                    if (toMinute != -1)
                        timeTo.setCurrentMinute(toMinute);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Button btnOk = (Button) dialogHeightWeight.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v131 -> {
                    // A field left empty or not a whole number makes that value 0, and 0 is still
                    // sent.
                    int height = 0, weight = 0;
                    try {
                        height = Integer.parseInt(edtHeight.getText().toString());
                    } catch (Exception e) {
                    }
                    try {
                        weight = Integer.parseInt(edtWeight.getText().toString());
                    } catch (Exception e) {
                    }

                    String genderText = txtGender.getText().toString();
                    String gender = "";
                    try {
                        // Gender is URL-encoded because it goes straight into the query string;
                        // sendGender decodes it again before storing it in info.
                        gender = URLEncoder.encode(genderText, "UTF-8");
                        gender.replace(" ", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Sent in the text form shown, either as loaded from info or as written by
                    // mDateSetListener.
                    String birthDate = txtBirthDate.getText().toString();
                    // get from
                    String fromHourString = timeFrom.getCurrentHour() + "";
                    if (timeFrom.getCurrentHour() / 10 == 0)
                        fromHourString = "0" + timeFrom.getCurrentHour();
                    String fromMinuteString = timeFrom.getCurrentMinute() + "";
                    if (timeFrom.getCurrentMinute() / 10 == 0)
                        fromMinuteString = "0" + timeFrom.getCurrentMinute();

                    String toHourString = timeTo.getCurrentHour() + "";
                    if (timeTo.getCurrentHour() / 10 == 0)
                        toHourString = "0" + timeTo.getCurrentHour();
                    String toMinuteString = timeTo.getCurrentMinute() + "";
                    if (timeTo.getCurrentMinute() / 10 == 0)
                        toMinuteString = "0" + timeTo.getCurrentMinute();
                    Utils.logData("play time is " + fromHourString + " " + fromMinuteString + " " + toHourString + " " + toMinuteString);
                    // The dialog stays open until sendHightWeightGenderBirhDate dismisses it.
                    sendHightWeightGenderBirhDate(height, weight, fromHourString, fromMinuteString, toHourString, toMinuteString, gender, birthDate);
                });


                dialogHeightWeight.show();
            }

        });

        RelativeLayout llSleepMoves = (RelativeLayout) v.findViewById(R.id.rl_sleep_moves);
        llSleepMoves.setOnClickListener(v14 -> {

            // Only today's sleep time can be edited; for a past day the tap does nothing.
            if (txtChosedDay.getText().equals(activity.getResources().getString(R.string.today_text))) {
                final Dialog dialogNap = new Dialog(activity, R.style.DialogTheme);
                dialogNap.setContentView(R.layout.custom_dialog_nap_time);
                // sleeptime is a single HH:mm-HH:mm range, the form sendSleeps stores.
                final String sleeptime = BaseTabsActivity.info.getSleeptime();
                Utils.logData("sleep time " + sleeptime);

                final TimePicker timeFrom = (TimePicker) dialogNap.findViewById(R.id.tp_from);
                final TimePicker timeTo = (TimePicker) dialogNap.findViewById(R.id.tp_to);
                timeFrom.setIs24HourView(true);
                timeTo.setIs24HourView(true);
                // set time if exist
                try {

                    // For "21:00-07:00" the pickers get 21:00 and 7:00. All parsing finishes
                    // before any picker is set, so a bad or null value leaves both pickers at
                    // their default.
                    String[] timeSpinner = sleeptime.split("-");
                    String[] fromTime = timeSpinner[0].split(":");
                    int fromHour = Integer.valueOf(fromTime[0]);
                    int fromMinute = Integer.valueOf(fromTime[1]);
                    String[] toTime = timeSpinner[1].split(":");
                    int toHour = Integer.valueOf(toTime[0]);
                    int toMinute = Integer.valueOf(toTime[1]);

                    timeFrom.setCurrentHour(fromHour);
                    timeFrom.setCurrentMinute(fromMinute);
                    timeTo.setCurrentHour(toHour);
                    timeTo.setCurrentMinute(toMinute);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                Button btnOk = (Button) dialogNap.findViewById(R.id.btn_ok);
                btnOk.setOnClickListener(v141 -> {

                    // get from
                    String fromHour = timeFrom.getCurrentHour() + "";
                    if (timeFrom.getCurrentHour() / 10 == 0)
                        fromHour = "0" + timeFrom.getCurrentHour();
                    String fromMinute = timeFrom.getCurrentMinute() + "";
                    if (timeFrom.getCurrentMinute() / 10 == 0)
                        fromMinute = "0" + timeFrom.getCurrentMinute();

                    String toHour = timeTo.getCurrentHour() + "";
                    if (timeTo.getCurrentHour() / 10 == 0)
                        toHour = "0" + timeTo.getCurrentHour();
                    String toMinute = timeTo.getCurrentMinute() + "";
                    if (timeTo.getCurrentMinute() / 10 == 0)
                        toMinute = "0" + timeTo.getCurrentMinute();
                    Utils.logData("sleep time is " + fromHour + " " + fromMinute + " " + toHour + " " + toMinute);
                    sendSleeps(fromHour, fromMinute, toHour, toMinute);
                    // Dismissed at once; the request result only shows a toast and updates info.
                    dialogNap.dismiss();
                });

                dialogNap.show();
            }

        });


        return v;
    }


    /**
     * Opens a date picker at the date in currentDate, read as dd.MM.yyyy, or at today when the
     * text is empty; the parser also accepts the unpadded day and month that onDateSet writes.
     */
    private void openDialogChoseBirthDay(String currentDate) {

        int year, month, day;

        if (!currentDate.equals("")) {

            Date date = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);

            try {
                date = dateFormat.parse(currentDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar calendar = Calendar.getInstance();
            // fall back to today when the stored date cannot be parsed
            if (date != null)
                calendar.setTime(date);
            year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, which is also what DatePickerDialog takes.
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            final Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog dp = new DatePickerDialog(activity, R.style.DialogTheme, new mDateSetListener(),
                year, month, day);
        dp.show();
    }

    /**
     * Writes the picked date back into txtBirthDate. monthOfYear is zero-based, so index 2 is
     * written as 3, and no padding is added, so day 5 of that month becomes "5.3." followed by the
     * year.
     */
    class mDateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            txtBirthDate.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);

        }
    }

    /**
     * Offers the localized male and female strings; the chosen text goes into txtGender and is
     * later sent as the gender value.
     */
    private void openDialogChoseGender() {

        final String[] data = new String[]{
                activity.getResources().getString(R.string.male_text),
                activity.getResources().getString(R.string.female_text)};

        final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_pick_kid_gender);

        final NumberPicker genderPicker = (NumberPicker) dialog.findViewById(R.id.np_gender);
        genderPicker.setMinValue(0);
        // The picker range 0..1 maps straight onto the indexes of data.
        genderPicker.setMaxValue(data.length - 1);
        genderPicker.setDisplayedValues(data);

        Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> {
            txtGender.setText(data[genderPicker.getValue()]);
            dialog.dismiss();


        });

        dialog.show();
    }

    /**
     * Stores the host activity; this runs before onCreateView, which reads it at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    /**
     * Redraws the figures of the picked day from its ItemMoves, using the current height and
     * weight from info for every day. Position 0 is today because getAllDays adds it before any
     * history arrives, so only there are the flower buttons shown and the label reset to
     * today_text; other positions show their daysConverted label.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        daysVisability = false;
        // days and daysConverted are filled together, so i indexes both, and every days entry has
        // a matching key in list.
        final String day = days.get(i);
        ItemMoves items = list.get(day);
        updateMoves(items.getSteps(), BaseTabsActivity.info.getHeight(), BaseTabsActivity.info.getWeight(), items.getRolls(), items.getFlowers());
        if (i == 0) {
            txtChosedDay.setText(activity.getResources().getString(R.string.today_text));
            removeFlower.setVisibility(View.VISIBLE);
            addFlower.setVisibility(View.VISIBLE);
        } else {
            removeFlower.setVisibility(View.GONE);
            addFlower.setVisibility(View.GONE);
            txtChosedDay.setText(daysConverted.get(i));
        }

        lvDays.setVisibility(View.GONE);
    }

    /**
     * Adds today from info as the first entry right away, then requests the watch's step history
     * and appends one entry per day in response order.
     */
    private void getAllDays() {
        String url = Utils.baseUrl + "watch/history/steps?id=" + Utils.getWatchId();

        ItemMoves items = new ItemMoves();
        String txtToday = activity.getResources().getString(R.string.today_text);
        items.setDay(txtToday);
        days.add(activity.getResources().getString(R.string.today_text));
        daysConverted.add(activity.getResources().getString(R.string.today_text));
        items.setSteps(BaseTabsActivity.info.getSteps().getTodaySteps());
        items.setFlowers(BaseTabsActivity.info.getFlowers());
        items.setRolls(BaseTabsActivity.info.getRols().getTodayRollovers());
        list.put(txtToday, items);

        // Only the month name is formatted, in the device's default locale.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM");

        MyVolley.requestJSONObject(url, response -> {
            final boolean isok = response.optBoolean("isok", false);
            Utils.logData("watch isok " + isok);
            if (isok) {
                try {
                    final JSONArray array = response.getJSONObject("data").getJSONArray("pedo");
                    // Each item of data.pedo has day in yyyy-MM-dd form; it is split and stored as
                    // day.month.year, the key format list uses. Items whose day is 0000-00-00 are
                    // skipped, and missing steps, flowers or rollovers read as 0.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        ItemMoves iItem = new ItemMoves();
                        String day = obj.optString("day", "");
                        if (!day.equals("0000-00-00")) {
                            String[] split = day.split("-");
                            String year = split[0];
                            String month = split[1];
                            String realDay = split[2];
                            iItem.setDay(realDay + "." + month + "." + year);
                            days.add(realDay + "." + month + "." + year);
                            // The label is the day text as received plus the month name; the month
                            // is made zero-based for Date, and only the month part of that Date is
                            // used.
                            daysConverted.add(realDay + " " + simpleDateFormat.format(new Date(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(realDay))));
                            iItem.setSteps(obj.optInt("steps", 0));
                            iItem.setFlowers(obj.optInt("flowers", 0));
                            iItem.setRolls(obj.optInt("rollovers", 0));
                            list.put(realDay + "." + month + "." + year, iItem);
                        }

                    }
                } catch (JSONException e) {
                    // A missing data object or pedo array is logged and leaves only today in the
                    // list.
                    e.printStackTrace();
                }
                ((ArrayAdapter) lvDays.getAdapter()).notifyDataSetChanged();
            }

        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);

    }

    /**
     * Distance is steps × 0.00414 × height, truncated; calories are weight × meters / 1609 in
     * integer division. For 1000 steps, height 120 and weight 30: 1000 × 0.00414 × 120 = 496.8,
     * shown as 496, and 30 × 496 / 1609 = 9.25, shown as 9. A height or weight of 0 gives 0 for
     * the derived values.
     */
    private void updateMoves(int steps, int height, int weight, int sleepMoves, int hearts) {
        txtSteps.setText(String.valueOf(steps));
        int meters = (int) (steps * 0.00414 * height);
        txtMeters.setText(String.valueOf(meters));
        int calories = (weight * meters) / 1609;
        txtCalories.setText(String.valueOf(calories));
        txtSleepMoves.setText(String.valueOf(sleepMoves));
        txtHearts.setText(String.valueOf(hearts));

    }


    /**
     * view is the tapped button; it stays disabled until either handler runs, so a second tap
     * cannot send another total computed from the same count.
     */
    private void sendFlowers(int flowers, final boolean isAdd, View view) {
        if (view != null)
            view.setEnabled(false);
        String url = Utils.baseUrl + "watch/flower?" + "id=" + Utils.getWatchId() + "&num=" + flowers;

        MyVolley.requestJSONObject(url, response -> {
            if (view != null)
                view.setEnabled(true);
            final boolean isok = response.optBoolean("isok", false);
            Utils.logData("watch isok " + isok);
            if (isok) {
                myToast.showToast(activity, activity.getResources().getString(isAdd ? R.string.heart_added : R.string.heart_removed), false);
                Utils.logData("new count of hearts is " + flowers);
                try {
                    // A missing data object is only logged; the count below is still stored.
                    response.getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The new count is stored in info, the counter, today's list entry and on screen.
                // Picking today again from the list then shows it.
                BaseTabsActivity.info.setFlowers(flowers);
                todayFlowers = flowers;
                // getAllDays put this entry under today_text before any request was made.
                ItemMoves items = list.get(activity.getResources().getString(R.string.today_text));
                items.setFlowers(flowers);
                list.put(activity.getResources().getString(R.string.today_text), items);
                txtHearts.setText(String.valueOf(flowers));
            }

        }, error -> {
            if (view != null)
                view.setEnabled(true);
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);

    }

    /**
     * Joins the padded parts into HH:mm-HH:mm, for example "21:00-07:00", sends it in the time
     * parameter and, on isok, stores the same string in info so the sleep dialog shows it next
     * time.
     */
    private void sendSleeps(String fromHour, String fromMinute, String toHour, String toMinute) {

        String timeCode = fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute;
        final String url = Utils.baseUrl + "watch/sleeptime?id=" + Utils.getWatchId() + "&time=" + timeCode;

        Utils.logData("sleep time url " + url);

        MyVolley.requestJSONObject(url, response -> {
            if (response.optBoolean("isok", false)) {
                myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                BaseTabsActivity.info.setSleeptime(timeCode);
            }

        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);

    }


    /**
     * Starts five independent requests with no order among their responses; each updates only its
     * own info field when it succeeds. The figures are redrawn at once with the entered height and
     * weight, before any response arrives, and the dialog is then dismissed.
     */
    private void sendHightWeightGenderBirhDate(int height, int weight, String fromHour, String fromMinute, String toHour, String toMinute, String gender, String birthDate) {
        //send to server
        sendHight(height);
        sendWeight(weight);
        sendGender(gender);
        sendBirthDate(birthDate);
        sendWalkTime(fromHour, fromMinute, toHour, toMinute);
        updateMoves(BaseTabsActivity.info.getSteps().getTodaySteps(), height, weight, BaseTabsActivity.info.getRols().getTodayRollovers(), todayFlowers);
        try {
            dialogHeightWeight.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves the weight setting; info's weight changes only on isok, while the screen was already
     * redrawn by the caller.
     */
    private void sendWeight(int weight) {
        final String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=weight&val=" + weight;
        Utils.logData("weight url " + url);
        MyVolley.requestJSONObject(url, response -> {
            if (response.optBoolean("isok", false)) {
                Utils.logData("heightWeight weight set");
                BaseTabsActivity.info.setWeight(weight);
            }

        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);
    }

    /**
     * Same save-settings request with key height; on isok info's height is updated, which later
     * redraws and day picks use.
     */
    private void sendHight(int height) {

        final String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=height&val=" + height;
        Utils.logData("hight url " + url);
        MyVolley.requestJSONObject(url, response -> {
            if (response.optBoolean("isok", false)) {
                Utils.logData("heightWeight height set");
                BaseTabsActivity.info.setHeight(height);
            }

        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);

    }

    /**
     * Only the first of three periods carries the chosen range; the other two are sent as
     * 00:00-00:00. info keeps all three comma-joined, the form the steps dialog splits when it
     * opens.
     */
    private void sendWalkTime(String fromHour, String fromMinute, String toHour, String toMinute) {

        String timeCode = fromHour + ":" + fromMinute + "-" + toHour + ":" + toMinute;
        final String url = Utils.baseUrl + "watch/walktime?id=" + Utils.getWatchId() + "&period1=" + timeCode + "&period2=00:00-00:00&period3=00:00-00:00";

        Utils.logData("sleep time url " + url);

        MyVolley.requestJSONObject(url, response -> {
            if (response.optBoolean("isok", false)) {
                myToast.showToast(activity, activity.getResources().getString(R.string.request_send_text), false);
                BaseTabsActivity.info.setWalktime(timeCode + ",00:00-00:00,00:00-00:00");
            }

        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);

    }

    /**
     * genderInCustomValue arrives URL-encoded and goes into the URL as it is; after isok it is
     * decoded so info holds the readable text that the dialog shows next time.
     */
    private void sendGender(String genderInCustomValue) {
        String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=gender&val=" + genderInCustomValue;
        Utils.logData("gender url " + url);

        MyVolley.requestJSONObject(url, response -> {
            String gender = genderInCustomValue;
            if (response.optBoolean("isok", false)) {
                Utils.logData("gender height set");
                try {
                    gender = URLDecoder.decode(gender, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                BaseTabsActivity.info.setGender(gender);
            }

        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);
    }

    /**
     * Sends the date text unchanged as the birthday setting and stores it in info on isok, from
     * where the steps dialog reads it back.
     */
    private void sendBirthDate(final String date) {
        String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=birthday&val=" + date;
        Utils.logData("birtdate url " + url);

        MyVolley.requestJSONObject(url, response -> {
            if (response.optBoolean("isok", false)) {
                Utils.logData("birtdate set");
                BaseTabsActivity.info.setBirthDate(date);
            }


        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(), true, true);

    }


    /**
     * When this tab becomes visible it records position 3 in BaseTabsActivity.startPosition and
     * asks the activity to reload info; any exception from the cast or the call is logged and
     * ignored.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Utils.logData("123 onsetUserVisibleHint " + isVisibleToUser);
        if (isVisibleToUser) {
            BaseTabsActivity.startPosition = 3;
            //update info
            try {
                ((BaseTabsActivity) activity).getInfo(false, true);
                Utils.logData("Update info( )");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

}
