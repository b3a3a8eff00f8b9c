/*
 * Builds the watch settings screen: a ListView with three non-selectable header rows (app
 * language, map type, account settings), setting rows chosen by the watch's api value, and two
 * footer rows for the terms and privacy texts. Tapping a row opens a dialog. Saving a dialog
 * either calls Utils.sendNewSettings or sends a Volley GET to a watch endpoint built from
 * Utils.baseUrl and the watch id, and an "isok" reply updates the matching field of the host
 * SettingsActivity's info object. That info object is the state almost every method reads, so
 * onCreateView leaves for MainActivity when it is null. Whitelist and phone book are sent one page
 * per request, and each later page starts only from the success callback of the page before.
 * Contact picking runs through requestPermissionForContacts, onRequestPermissionsResult and
 * onActivityResult, linked by a request code made of a dialog kind digit and a field position
 * digit.
 */
package com.elsazo.safewatch_kiddo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.allterco.tcpp.TCAndPP;
import com.elsazo.safewatch_kiddo.CallbackResponse;
import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.PhoneBookUtilities;
import com.elsazo.safewatch_kiddo.PlayLocalRingtone;
import com.elsazo.safewatch_kiddo.Preferences;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.ServerErrorCommands;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.activities.MainActivity;
import com.elsazo.safewatch_kiddo.activities.SettingsActivity;
import com.elsazo.safewatch_kiddo.adapters.InervalsAdapter;
import com.elsazo.safewatch_kiddo.adapters.LvSettingsAdapter;
import com.elsazo.safewatch_kiddo.adapters.PhoneBookAdapter;
import com.elsazo.safewatch_kiddo.adapters.WhiteListAdapter;
import com.elsazo.safewatch_kiddo.items.ItemAlarm;
import com.elsazo.safewatch_kiddo.items.ItemLanguages;
import com.elsazo.safewatch_kiddo.items.ItemPhoneBook;
import com.elsazo.safewatch_kiddo.items.ItemSettings;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform android.app Fragment. Many methods cast the host to SettingsActivity, so attaching it
 * to any other activity throws ClassCastException.
 */
public class FragmentBaseSettings extends Fragment {
	
	/**
	 * Set in onAttach(Context) and used only for the toast the satellite map button shows. It is
	 * static, so it holds the context of the last attached instance.
	 */
	private static Context attachedContext = null;

	
	private final String LOG = "FragmentBaseSettings";
	
	View v;
	/**
	 * The settings list. Three headers are added before its adapter is set, so the first setting
	 * row sits at list position 3.
	 */
	ListView lv;

	/**
	 * Static and replaced by updateTexts on every refresh. Dialog buttons call
	 * notifyDataSetChanged on whichever adapter is current at that moment.
	 */
	public static LvSettingsAdapter settingsAdapter;
	/**
	 * Rows from fillData in display order. The click listener indexes this list with the clicked
	 * position minus the header count.
	 */
	ArrayList<ItemSettings> list;
	
	CustomToast myToast;
	
	public static WhiteListAdapter adapterWhiteList;
	/**
	 * The ten whitelist numbers being edited. The same list object goes to adapterWhiteList, and
	 * sendNewWhiteList reads the numbers to send from it.
	 */
	public static ArrayList<String> listWhitelist;
	
	public static PhoneBookAdapter phoneBookAdapter;
	/**
	 * Phone book entries being edited. The phone book and SOS dialogs reassign it, and
	 * sendNewPhoneBook builds each page from it, so it must be set before that method runs.
	 */
	public static ArrayList<ItemPhoneBook> listbook;
	
	/**
	 * Rows of the language dialog opened last. Both language item click listeners read a name or
	 * code from it by position.
	 */
	public static ArrayList<ItemLanguages> listLanguages;
	
	/**
	 * Row index highlighted in the interval dialog, from 0 for 1 Minute up to 4 for 1 Hour.
	 */
	public static int mSelectedInterval;
	
	/**
	 * Label of the interval row last tapped. An empty value means no row was tapped, and the OK
	 * button then sends nothing.
	 */
	String selectedInterval = "";
	/**
	 * App language name. LanguagesAdapter compares it with row names to highlight the current
	 * choice.
	 */
	String selectedLanguage = "";
	/**
	 * Ringtone chosen in the ringtone dialog: 0, 1 or 2, matching the classic, playtime and
	 * twinkle segments.
	 */
	int selectedTone = 0;
	/**
	 * Watch language code kept as a string and compared with String.valueOf(code) of each row.
	 */
	String selectedWatchLanguage = "";
	RelativeLayout rlAccountSettings;
	
	ViewGroup headerLanguage;
	ImageView txtSelectLanguage;

	/**
	 * headerTC and headerPP are added to the list as footers. They are kept so updateTexts can
	 * rewrite their texts.
	 */
	ViewGroup headerTC;
	ViewGroup headerPP;

	/**
	 * Ends up pointing at the text of the last footer added, the privacy row. Each footer's click
	 * listener is set while that footer's text is the current value.
	 */
	private TextView txtSelectTCPP;
	ViewGroup headerMap;
	private ImageView ivMapNormal;
	private ImageView ivMapSatelite;
	/**
	 * The host activity from onAttach(Activity). Every dialog, request and cast to
	 * SettingsActivity in this class goes through this field.
	 */
	private Activity activity;

	ViewGroup headerAccount;

	/**
	 * Progress dialog shown by resetSettings. It is dismissed by whichever callback ends the reset
	 * or the data reload that follows it.
	 */
	Dialog pd;

	/**
	 * Returns one shared instance, created on the first call and kept in the static field below.
	 * Fragments that the platform recreates itself are separate objects and do not replace it.
	 */
	public static FragmentBaseSettings getInstance() {
		if (instance == null) instance = new FragmentBaseSettings();
		return instance;
	}

	private static FragmentBaseSettings instance;

	/**
	 * Keeps the context in the static attachedContext. The host activity itself is stored by
	 * onAttach(Activity).
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachedContext = context;
	}

	/**
	 * Builds the list only on a fresh start with watch info present. In every other case it
	 * returns null and the fragment has no view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		Utils.logData("onCreateView");
		
		// Non-null saved state means the platform recreated the fragment. No view is built, so lv,
		// list and the headers stay unset for this instance.
		if(savedInstanceState != null)
		{
			
			Utils.logData("savedInstanceState not null");
			Utils.logData("savedInstanceState code is: " + savedInstanceState.getInt("saveInstance"));
			return null;
		}
		else
		{
			
			// Clears focus from whichever view of the host activity holds it when the settings
			// list is built.
			View view = activity.getCurrentFocus();    
			if (view != null) {  
			    view.clearFocus();
			}
			
			v = inflater.inflate(R.layout.fragment_base_settinsgs, container, false);
			lv = (ListView) v.findViewById(R.id.lv_settings);
			// The cast requires the host to be a SettingsActivity, which also receives this list's
			// scroll events.
			lv.setOnScrollListener((SettingsActivity) activity);

			// Headers are added in this order, so the list shows language, then map type, then
			// account. All three count toward getHeaderViewsCount, which the click listener
			// subtracts.
			addSelectLanguageHeader(inflater);
			addMapHeader(inflater);
			addAccountHeader(inflater);

			// Without watch info no rows can be built. The user is sent to MainActivity, the host
			// finishes, and the headers added above go away with the unused view.
			if(((SettingsActivity)activity).info == null)
			{
				Utils.logData("info is null");
				startActivity(new Intent(activity, MainActivity.class));
				activity.finish();
				return null;
			}

			// fillData reads info, which is why the null check must come first. The adapter is set
			// after the headers, so the header rows stay above the setting rows.
			list = fillData();
			settingsAdapter = new LvSettingsAdapter(activity, R.layout.item_settings_lv, list);
			lv.setAdapter(settingsAdapter);

			setAdapter();
			// myToast is created only on this path. Several request callbacks check it for null
			// before they use it.
			myToast = new CustomToast();

			// Both footers reuse the settings_tcpp layout. Terms are added before privacy, so the
			// terms row sits above the privacy row.
			addTCHeader(inflater);

			addPPHeader(inflater);
		}
		return v;
	}

	/**
	 * Inflates the account header and makes its row open FragmentAccountSettings in
	 * R.id.settings_container in place of this fragment.
	 */
	private void addAccountHeader(LayoutInflater inflater) {
		headerAccount = (ViewGroup) inflater.inflate(R.layout.settings_account_item, lv, false);
		lv.addHeaderView(headerAccount, null, false);
		rlAccountSettings = (RelativeLayout) headerAccount.findViewById(R.id.rl_account_settings);
		rlAccountSettings.setOnClickListener(view -> {
            // First commits the removal of whatever fragment is in the container. It then commits
            // a replace that adds the account fragment under the tag "F_ACC_SET", and
            // executePendingTransactions runs both commits right away.
            FragmentManager fM = getFragmentManager();
            Fragment f = fM.findFragmentById(R.id.settings_container);
            FragmentTransaction ft = fM.beginTransaction();
            ft.remove(f);
            ft.commit();

            FragmentAccountSettings fAccSettings = new FragmentAccountSettings();
            FragmentTransaction ft1 = getFragmentManager().beginTransaction();
            ft1.replace(R.id.settings_container, fAccSettings, "F_ACC_SET");
            ft1.commit();
            fM.executePendingTransactions();
        });
	}

	/**
	 * Adds a non-selectable footer whose text opens the privacy policy through TCAndPP.readPP,
	 * using the user name and the app language from Preferences.
	 */
	private void addPPHeader(LayoutInflater inflater) {
		headerPP = (ViewGroup) inflater.inflate(R.layout.settings_tcpp, lv, false);
		lv.addFooterView(headerPP, null, false);

		txtSelectTCPP = (TextView) headerPP.findViewById(R.id.txt_select_language);
		txtSelectTCPP.setText(R.string.privacy_policy);
		txtSelectTCPP.setOnClickListener(view -> {
            TCAndPP tcp = new TCAndPP();
            tcp.readPP(getActivity(), Utils.getUserName(), Preferences.getLang(getActivity()));
        });
	}
	/**
	 * Adds a non-selectable footer whose text opens the terms through TCAndPP.readTC, using the
	 * user name and the app language from Preferences.
	 */
	private void addTCHeader(LayoutInflater inflater) {
		headerTC = (ViewGroup) inflater.inflate(R.layout.settings_tcpp, lv, false);
		lv.addFooterView(headerTC, null, false);

		txtSelectTCPP = (TextView) headerTC.findViewById(R.id.txt_select_language);
		txtSelectTCPP.setText(R.string.terms_conditions);
		txtSelectTCPP.setOnClickListener(view -> {
            TCAndPP tcp = new TCAndPP();

            tcp.readTC(getActivity(), Utils.getUserName(), Preferences.getLang(getActivity()));

        });
	}

	/**
	 * The header row is not selectable, so only the image's own click listener reacts, and it
	 * opens the app language dialog.
	 */
	private void addSelectLanguageHeader(LayoutInflater inflater) {
		headerLanguage = (ViewGroup) inflater.inflate(R.layout.settings_select_language, lv, false);
		lv.addHeaderView(headerLanguage, null, false);
		txtSelectLanguage = (ImageView) headerLanguage.findViewById(R.id.txt_select_language);
		txtSelectLanguage.setOnClickListener(view -> openDialogLanguages());
	}

	/**
	 * Map type is stored in Preferences under "map_type": 1 for the normal map, 2 for satellite,
	 * and 1 when unset. The chosen half gets the gray shape and the other half a white shape
	 * rounded on its outer end.
	 */
	private void addMapHeader(LayoutInflater inflater) {
		headerMap = (ViewGroup) inflater.inflate(R.layout.setting_select_map_type, lv, false);
		lv.addHeaderView(headerMap, null, false);
		ivMapNormal = (ImageView) headerMap.findViewById(R.id.iv_map_normal);
		ivMapSatelite = (ImageView) headerMap.findViewById(R.id.iv_map_satelite);

		int type = Preferences.getInt(activity, "map_type", 1);
		// Any stored value other than 1, such as 2 or 0, is drawn as satellite.
		if (type == 1) {
			ivMapNormal.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_gray));
			ivMapSatelite.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_right_white));
		} else {
			ivMapNormal.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_left_white));
			ivMapSatelite.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_gray));
		}

		// Stores 1 and repaints at once. Nothing is sent to the server, so the choice stays on
		// this device.
		ivMapNormal.setOnClickListener(view -> {
            Preferences.putInt(activity, "map_type", 1);
            ivMapNormal.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_gray));
            ivMapSatelite.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_right_white));
        });
		// When the Utils device check returns true, only a toast appears and the stored type stays
		// as it was. Otherwise 2 is stored and the two halves swap shapes.
		ivMapSatelite.setOnClickListener(view -> {
			if (Utils.isHuawei()) Toast.makeText(attachedContext, R.string.not_supported_by_huawei, Toast.LENGTH_SHORT).show();
			else {
				Preferences.putInt(activity, "map_type", 2);
				ivMapNormal.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_left_white));
				ivMapSatelite.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_gray));
			}
		});
	}

	/**
	 * Dispatches row clicks by each row's ItemSettings id rather than its position, so the row
	 * order in fillData can change without touching this switch.
	 */
	private void setAdapter(){
		lv.setOnItemClickListener((parent, view, position, id) -> {
			// Positions include the three headers. A tap on the first setting row arrives as
			// position 3 and maps to list index 0.
			ItemSettings settings = list.get(position - lv.getHeaderViewsCount());
			switch (settings.getId()) {
				case 1:
					openDialogConfirmLogOut();
					break;
				// Id 2 is the nickname row, and tapping it does nothing.
				case 2:
					break;
				case 3:
					openDialogWatchInfo();
					break;
				case 4:
					// Api values 2 and 3 get the two-contact dialog with names and numbers. Every
					// other value gets the dialog with three SOS numbers.
					if(((SettingsActivity)activity).info.getApi() == 2 || ((SettingsActivity)activity).info.getApi() == 3)
						openDialogSosTouch();
					else
						openDialogSos();
					break;
				case 5:
					openDialogUpdateInterval();
					break;
				case 6:
					openDialogSms();
					break;
				case 7:
					openDialogWhitelist();
					break;
				case 8:
					openDialogPhoneBook();
					break;
				case 9:
					openDialogWatchTurnOff();
					break;
				case 10:
					openDialogFabricSettings();
					break;
				case 11:
					openDialogBatterySaveMode();
					break;
				case 12:
					openDialogDNDMode();
					break;
				case 13:
					openDialogAutoCallMode();
					break;
				case 14:
					openDialogPushNotifications();
					break;
				case 15:
					// Mail notifications need a stored email address. With a null or empty
					// address, only the no_email toast is shown.
					if(Utils.getEmailAddress() != null	&& !Utils.getEmailAddress().equals("")) {
						openDialogMailNotifications();
					}else {
						myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.no_email), true);
					}
					break;
				case 16:
					openDialogRingtone();
					break;
				case 17:
					openDialogWatchLanguage();
					break;
				case 18:
					openDialogNecklaceMode();
					break;
			}

		});
	}

	/**
	 * Reuses the standard confirmation layout with its information text hidden. Each button first
	 * dismisses the dialog, then sends necklace_mode as "1" or "0" through Utils.sendNewSettings,
	 * without comparing with the current value.
	 */
	private void openDialogNecklaceMode(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_standart_confirmation);
		
		((View)d.findViewById(R.id.txt_dialog_information)).setVisibility(View.GONE);
		
		TextView txtTitle = (TextView) d.findViewById(R.id.txt_dialog_title);
		txtTitle.setText(R.string.necklace_mode);
		
		Button btnActivate = (Button) d.findViewById(R.id.btn_ok);
		btnActivate.setText(R.string.activate);
		btnActivate.setTextSize(16);
		btnActivate.setOnClickListener(view -> {
            d.dismiss();
            Utils.sendNewSettings(activity, "necklace_mode", String.valueOf(1));
        });
		
		Button btnDeactivate = (Button) d.findViewById(R.id.btn_cancel);
		btnDeactivate.setText(R.string.deactivate);
		btnDeactivate.setTextSize(16);
		btnDeactivate.setOnClickListener(view -> {
            d.dismiss();
            Utils.sendNewSettings(activity, "necklace_mode", String.valueOf(0));
        });
		
		d.show();
	}

	// ---------------------- SOS AND FAMILY FOR WATCH MODELS 2 AND 3 ---------------------------------
	private void openDialogSosTouch(){
		// Edits two contacts, each a name and a number. Changed numbers go to the server through
		// saveSOS, and names and numbers together go as phone book page 1 through
		// sendNewPhoneBook. The EditTexts sit in class fields so onActivityResult can fill them
		// after a contact pick.
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_sos_touch);
		ArrayList<ItemPhoneBook> listPhoneBook = PhoneBookUtilities.getPhoneBookListTouch(((SettingsActivity)activity).info);

		etSos1Name = (EditText) d.findViewById(R.id.et_name_phone_book);
		etSos2Name = (EditText) d.findViewById(R.id.et_name_phone_book2);

		etSos1Number = (EditText) d.findViewById(R.id.et_number);
		etSos2Number = (EditText) d.findViewById(R.id.et_number_phone_book2);

		// Api 2 shows the mom picture for the first slot and dad for the second. Any other api
		// shows dad_3 and then mom_3.
		int watchType = ((SettingsActivity) activity).info.getApi();
		ImageView ivPhone1 = (ImageView) d.findViewById(R.id.ivContactDad);
		ImageView ivPhone2 = (ImageView) d.findViewById(R.id.ivContactMom);
		if(watchType == 2) {
			ivPhone1.setImageResource(R.drawable.mom);
			ivPhone2.setImageResource(R.drawable.dad);
		} else {
			ivPhone1.setImageResource(R.drawable.dad_3);
			ivPhone2.setImageResource(R.drawable.mom_3);
		}

		// Fields are filled only for entries that exist, so with a single entry the second pair
		// stays empty.
		if(listPhoneBook.size() > 0){
			etSos1Name.setText(listPhoneBook.get(0).getName());
			etSos1Number.setText(listPhoneBook.get(0).getNumber());
		}
		if(listPhoneBook.size() > 1){
			etSos2Name.setText(listPhoneBook.get(1).getName());
			etSos2Number.setText(listPhoneBook.get(1).getNumber());
		}
		
		ImageView ivContact1 = (ImageView) d.findViewById(R.id.iv_get_contact_phone_book);
		ImageView ivContact2 = (ImageView) d.findViewById(R.id.iv_get_contact_phone_book2);

		// Kind 4 with positions 1 and 2 gives request codes 41 and 42. onActivityResult maps those
		// codes back to these name and number fields.
		ivContact1.setOnClickListener(view -> requestPermissionForContacts(4, 1));
		ivContact2.setOnClickListener(view -> requestPermissionForContacts(4, 2));
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> {
			// Values are trimmed before comparing, so " 123" counts as equal to a stored "123" and
			// is not resent.
			String name1 = etSos1Name.getText().toString().trim();
			String sos1 = etSos1Number.getText().toString().trim();
			String name2 = etSos2Name.getText().toString().trim();
			String sos2 = etSos2Number.getText().toString().trim();

			// saveSOS runs only for a number that differs from the stored one. Each call is its
			// own request and runs alongside the phone book page sent below.
			if(!(sos1.equals(((SettingsActivity)activity).info.getSos_1())))
				saveSOS(1,sos1);
			if(!(sos2.equals(((SettingsActivity)activity).info.getSos_2())))
				saveSOS(2,sos2);

			// The book is rebuilt from info rather than from the fields. The first two entries are
			// overwritten with the edited pair, and any later entries keep their stored values, so
			// getPhoneBookListTouch must return at least two entries.
			listbook = PhoneBookUtilities.getPhoneBookListTouch(((SettingsActivity) activity).info);
			listbook.get(0).setName(name1);
			listbook.get(0).setNumber(sos1);
			listbook.get(1).setName(name2);
			listbook.get(1).setNumber(sos2);
			// The callback runs only on an isok reply. It then replaces phonebook_1 in info with
			// page 1 serialized from listbook.
			sendNewPhoneBook(1, done -> {
				((SettingsActivity) activity).info.setPhonebook_1(PhoneBookUtilities.getStringPhoneBook(1, listbook));
				myToast.showToast(FragmentBaseSettings.this.activity, FragmentBaseSettings.this.activity.getResources().getString(R.string.request_send_text), false);
			});
			// The dialog closes right away, without waiting for the replies. Results arrive later
			// as toasts.
			d.dismiss();

		});
		
		d.show();
	}

	// ----------------------- RINGTONE FOR WATCH MODEL 2 -----------------------------------
	PlayLocalRingtone plr;
	/**
	 * Lets the user preview and choose one of three ringtones. plr plays the previews and is
	 * cleared on Cancel or Save, and onPause stops it while it is set. selectedTone starts from
	 * info, and the choice is sent only on Save.
	 */
	private void openDialogRingtone(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_ringtone);
		
		selectedTone = ((SettingsActivity)activity).info.getRingtone();
		
		// A new player is made each time the dialog opens, replacing the field's previous player.
		plr = new PlayLocalRingtone(activity);
		
		final TextView txtClassic = (TextView) d.findViewById(R.id.txt_classic);
		final TextView txtPlaytime = (TextView) d.findViewById(R.id.txt_playtime);
		final TextView txtTwinkle = (TextView) d.findViewById(R.id.txt_twinkle);

		setRingtoneState(txtClassic, txtPlaytime, txtTwinkle, selectedTone);
		
		// Each tap updates the highlight and plays that tone at once. The null check covers taps
		// made after plr was cleared.
		txtClassic.setOnClickListener(view -> {
            selectedTone = 0;
            setRingtoneState(txtClassic, txtPlaytime, txtTwinkle, selectedTone);
            if (plr != null) {
                plr.playRingtone(selectedTone);
            }
        });
		
		txtPlaytime.setOnClickListener(view -> {
            selectedTone = 1;
            setRingtoneState(txtClassic, txtPlaytime, txtTwinkle, selectedTone);
            if (plr != null) {
                plr.playRingtone(selectedTone);
            }
        });
		
		txtTwinkle.setOnClickListener(view -> {
            selectedTone = 2;
            setRingtoneState(txtClassic, txtPlaytime, txtTwinkle, selectedTone);
            if (plr != null) {
                plr.playRingtone(selectedTone);
            }
        });
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		// Stops playback and drops the player. isShowing keeps the dialog from being dismissed a
		// second time.
		btnCancel.setOnClickListener(view -> {
            if (plr != null) {
                plr.stopRingtone();
            }
            plr = null;
            if (d.isShowing()) {
                d.dismiss();
            }
        });
		
		Button btnOk = (Button) d.findViewById(R.id.btn_save);
		// Stops the preview before sending. sendNewRingToneCommand skips the request when the tone
		// equals the stored one.
		btnOk.setOnClickListener(view -> {

            if (plr != null) {
                plr.stopRingtone();
            }
            plr = null;
            sendNewRingToneCommand(selectedTone);
            if (d.isShowing()) {
                d.dismiss();
            }

        });
		
		d.show();
	}

	/**
	 * Sends the tone with a GET such as watch/ringtone?id=ID&ringtone=2 and stores it in info only
	 * on an isok reply. A refused reply shows the server's error text, and a network error goes to
	 * Utils.getErrorResponse.
	 */
	private void sendNewRingToneCommand(final int tone){
		if(((SettingsActivity)activity).info.getRingtone() == tone)
			return;
		String url = Utils.baseUrl + "watch/ringtone?id="+Utils.getWatchId()+"&ringtone="+tone;
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("ringtone response " + response.toString());
            if(response.optBoolean("isok", false)){
                myToast.showToast(FragmentBaseSettings.this.activity, FragmentBaseSettings.this.activity.getResources().getString(R.string.request_send_text), false);
                ((SettingsActivity)activity).info.setRingtone(tone);
            }else{
                myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}

	/**
	 * Paints the three ringtone segments like a segmented control: the chosen one gets white text
	 * on gray, the others gray2 text on white. The outer segments use left and right rounded
	 * shapes and the middle one a plain color, and a tone outside 0 to 2 changes nothing.
	 */
	private void setRingtoneState(TextView txtClassic, TextView txtPlaytime, TextView txtTwinkle, int tone) {
		switch (tone) {
		case 0:
			txtClassic.setTextColor(activity.getResources().getColor(R.color.white));
			txtClassic.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_left_gray));
			txtPlaytime.setTextColor(activity.getResources().getColor(R.color.gray2));
			txtPlaytime.setBackgroundColor(activity.getResources().getColor(R.color.white));
			txtTwinkle.setTextColor(activity.getResources().getColor(R.color.gray2));
			txtTwinkle.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_right_white));
			break;
		case 1:
			txtClassic.setTextColor(activity.getResources().getColor(R.color.gray2));
			txtClassic.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_left_white));
			txtPlaytime.setTextColor(activity.getResources().getColor(R.color.white));
			txtPlaytime.setBackgroundColor(activity.getResources().getColor(R.color.gray2));
			txtTwinkle.setTextColor(activity.getResources().getColor(R.color.gray2));
			txtTwinkle.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_right_white));
			break;
		case 2:
			txtClassic.setTextColor(activity.getResources().getColor(R.color.gray2));
			txtClassic.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_left_white));
			txtPlaytime.setTextColor(activity.getResources().getColor(R.color.gray2));
			txtPlaytime.setBackgroundColor(activity.getResources().getColor(R.color.white));
			txtTwinkle.setTextColor(activity.getResources().getColor(R.color.white));
			txtTwinkle.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_right_gray));
			break;
		}
	}

	/**
	 * Picks the language the watch itself uses. The list depends on whether the api is 3, and the
	 * selection is tracked by language code in selectedWatchLanguage.
	 */
	private void openDialogWatchLanguage(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_languages);
		// Not cancelable, so Back and taps outside do not close it. Only Cancel or Save do.
		d.setCancelable(false);
		
		ListView lv = (ListView) d.findViewById(R.id.lv_dialog_languages_list);
		if(((SettingsActivity)activity).info.getApi() == 3)
			listLanguages = Utils.getWatchLanguagesForApi3(activity);
		else
			listLanguages = Utils.getWatchLanguagesForApi2(activity);
		// With isWatchLanguage true, LanguagesAdapter highlights a row by comparing its code with
		// selectedWatchLanguage.
		final LanguagesAdapter adapter = new LanguagesAdapter(activity, R.layout.custom_dialog_languages, listLanguages, true);
		// Starts from the watch's stored language, so that row is highlighted when the dialog
		// opens.
		selectedWatchLanguage = ((SettingsActivity)activity).info.getLanguage();
		lv.setAdapter(adapter);
		
		// The code is kept as a string, and notifyDataSetChanged redraws the rows so the highlight
		// moves to the tapped one.
		lv.setOnItemClickListener((parent, view, position, id) -> {
            Utils.logData("item language clicked " + listLanguages.get(position).getName());
            selectedWatchLanguage = String.valueOf(listLanguages.get(position).getCode());
            adapter.notifyDataSetChanged();
        });
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		// Sends the language even when it equals the stored one.
		btnSave.setOnClickListener(view -> {
            d.dismiss();
            sendNewWatchLanguage(selectedWatchLanguage);
        });
		
		d.show();
	}

	/**
	 * GET watch/lz with the language code and timezone=auto. On isok the code is stored in info,
	 * otherwise the server's error text is shown.
	 */
	private void sendNewWatchLanguage(final String language){
		String url = Utils.baseUrl + "watch/lz?id="+Utils.getWatchId()+"&language="+language+"&timezone=auto";
		MyVolley.requestJSONObject(url, response -> {

            Utils.logData("change profile response: " + response.toString());
            if (response.optBoolean("isok")) {
                myToast.showToast(FragmentBaseSettings.this.activity, FragmentBaseSettings.this.activity.getResources().getString(R.string.request_send_text), false);
                ((SettingsActivity) activity).info.setLanguage(language);

            } else {
                myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}


	
	/**
	 * Confirms a factory reset. Delete closes the dialog and calls resetSettings.
	 */
	private void openDialogFabricSettings(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_fabric_settings);
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnDelete = (Button) d.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(view -> {
            d.dismiss();
            resetSettings();
        });
		
		d.show();
	}

	/**
	 * Confirms a remote power-off. The turn-off button closes the dialog and calls saveTurnOff.
	 */
	private void openDialogWatchTurnOff(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_watch_turn_off);
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnTurnOff = (Button) d.findViewById(R.id.btn_turn_off);
		btnTurnOff.setOnClickListener(view -> {
            d.dismiss();
            saveTurnOff();
        });
		
		d.show();
	}
	
	/**
	 * Fields of the open SOS dialogs: etSos1 to etSos3 belong to openDialogSos, and the name and
	 * number pairs to openDialogSosTouch. onActivityResult writes picked contacts into them, so
	 * they point at the views of the last dialog of each kind.
	 */
	EditText etSos1;
	EditText etSos2;
	EditText etSos3;
	EditText etSos1Name;
	EditText etSos2Name;
	EditText etSos1Number;
	EditText etSos2Number;

	/**
	 * Shows the watch id read-only and lets the nickname and the watch's phone number be edited.
	 * Values come from Utils and are sent through saveWatchInfo.
	 */
	private void openDialogWatchInfo(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_info_watch);
		
		final TextView etWatchId = (TextView) d.findViewById(R.id.et_watch_id);
		etWatchId.setText(Utils.getWatchId());
		final EditText etNickname = (EditText) d.findViewById(R.id.et_nickname);
		etNickname.setText(Utils.getWatchNickname());
		final EditText etPhoneNumber = (EditText) d.findViewById(R.id.et_phone_number);
		etPhoneNumber.setText(Utils.getWatchPhoneNumber());
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		// The dialog is dismissed before the fields are checked, so an empty field shows a toast
		// and the edits are gone.
		btnSave.setOnClickListener(view -> {
            d.dismiss();
            if(etNickname.getText().toString().equals("") || etPhoneNumber.getText().toString().equals(""))
                myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.empty_fields), true);
            // Otherwise the watch info is sent only when the nickname or phone number differs
            // from the stored values. The phone number is trimmed first.
            else if(!(etNickname.getText().toString().equals(Utils.getWatchNickname())) ||
                    !(etPhoneNumber.getText().toString().equals(Utils.getWatchPhoneNumber())))
            {
                saveWatchInfo(etWatchId.getText().toString(), etNickname.getText().toString(), 
                		etPhoneNumber.getText().toString().trim());
            }

        });
		
		d.show();
	}
	
	/**
	 * Edits three SOS numbers, prefilling only the stored values that are non-empty. Contact
	 * buttons use kind 9, giving request codes 91, 92 and 93.
	 */
	private void openDialogSos(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_sos);
		
		etSos1 = (EditText) d.findViewById(R.id.et_sos_1);
		if(!(((SettingsActivity)activity).info.getSos_1().equals("")))
			etSos1.setText(((SettingsActivity)activity).info.getSos_1());
		etSos2 = (EditText) d.findViewById(R.id.et_sos_2);
		if(!(((SettingsActivity)activity).info.getSos_2().equals("")))
			etSos2.setText(((SettingsActivity)activity).info.getSos_2());
		etSos3 = (EditText) d.findViewById(R.id.et_sos_3);
		if(!(((SettingsActivity)activity).info.getSos_3().equals("")))
			etSos3.setText(((SettingsActivity)activity).info.getSos_3());
		
		ImageView ivContact1 = (ImageView) d.findViewById(R.id.iv_get_contact_sos1);
		ImageView ivContact2 = (ImageView) d.findViewById(R.id.iv_get_contact_sos2);
		ImageView ivContact3 = (ImageView) d.findViewById(R.id.iv_get_contact_sos3);
		ivContact1.setOnClickListener(v -> {
            requestPermissionForContacts(9, 1);
        });
		ivContact2.setOnClickListener(v -> {
            requestPermissionForContacts(9, 2);
        });
		ivContact3.setOnClickListener(v -> {
            requestPermissionForContacts(9, 3);
        });
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> {

            // The untrimmed field text is compared with the stored number, while the trimmed text
            // is sent. Each changed field makes one saveSOS request.
            if(!(etSos1.getText().toString().equals(((SettingsActivity)activity).info.getSos_1())))
                saveSOS(1,etSos1.getText().toString().trim());
            if(!(etSos2.getText().toString().equals(((SettingsActivity)activity).info.getSos_2())))
                saveSOS(2,etSos2.getText().toString().trim());
            if(!(etSos3.getText().toString().equals(((SettingsActivity)activity).info.getSos_3())))
                saveSOS(3,etSos3.getText().toString().trim());
            d.dismiss();
        });
		
		d.show();
	}
	
	/**
	 * Edits SMS alerts for SOS, low battery and watch removed, kept as a string with one '0' or
	 * '1' per toggle in that order.
	 */
	private void openDialogSms(){
		Utils.logData("openDialogSms SOS: " + ((SettingsActivity)activity).info.getSossms() + " low battery: " + ((SettingsActivity)activity).info.getLowBatterysms() + " watch removed: " + ((SettingsActivity)activity).info.getWatchRemovedsms());
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_sms);
		
		final List<ToggleButton> listButtons = new ArrayList<>();
		final ToggleButton tbSos = (ToggleButton) d.findViewById(R.id.tb_sos);
		listButtons.add(tbSos);
		final ToggleButton tbLowBattery = (ToggleButton) d.findViewById(R.id.tb_battery);
		listButtons.add(tbLowBattery);
		final ToggleButton tbWatchRemover = (ToggleButton) d.findViewById(R.id.tb_watch_removed);
		listButtons.add(tbWatchRemover);

		String data = ((SettingsActivity)activity).info.getSmsNotifications();

		// A missing character, or a null string, makes charAt throw, and that toggle is then shown
		// as on. For example, data "0" turns SOS off and the other two on.
		for(int i = 0; i < listButtons.size(); i++){
			char s;
			try{
				s = data.charAt(i);
			}catch(Exception e){
				s = '1';
			}
			if(s == '1')
				listButtons.get(i).setChecked(true);
			else listButtons.get(i).setChecked(false);
		}
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> {
            d.dismiss();
            StringBuilder result = new StringBuilder();
            for(int y = 0; y < listButtons.size(); y++){
                // One character per toggle in list order. With SOS on and the others off the
                // value sent is "100".
                if(listButtons.get(y).isChecked()) result.append("1");
                else result.append("0");
            }
            // Sent as permission_sms_notif through Utils.sendNewSettings. This method does not
            // change info itself.
            Utils.sendNewSettings(FragmentBaseSettings.this.activity, "permission_sms_notif", result.toString());
        });
		
		d.show();	
	}
	
	/**
	 * Edits the ten whitelist numbers that the server keeps as two lists of five. The list from
	 * getWhiteList goes to WhiteListAdapter and into the static listWhitelist, which
	 * sendNewWhiteList reads when sending.
	 */
	private void openDialogWhitelist(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_whitelist);
		
		final ListView lvWhiteList = (ListView) d.findViewById(R.id.lv_dialog_white_list);
		
		listWhitelist = getWhiteList();
		adapterWhiteList = new WhiteListAdapter(activity, R.layout.custom_dialog_whitelist, listWhitelist);
		lvWhiteList.setAdapter(adapterWhiteList);
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> {

            d.dismiss();
            StringBuilder sbWhitelist_1 = new StringBuilder("");
            StringBuilder sbWhitelist_2 = new StringBuilder("");
            // Joins positions 0 to 4 with commas, so two filled entries give "111,222,,,".
            // Positions 5 to 9 are joined the same way for list 2.
            for(int i = 0; i < 5; i++){
                adapterWhiteList.notifyDataSetChanged();
                if(i == 0){
                    sbWhitelist_1 = new StringBuilder("" + lvWhiteList.getItemAtPosition(i));
                }else{
                    sbWhitelist_1.append(",").append(lvWhiteList
                            .getItemAtPosition(i));
                }
            }
            for(int i = 5; i < 10; i++){
                adapterWhiteList.notifyDataSetChanged();
                if(i == 5){
                    sbWhitelist_2 = new StringBuilder("" + lvWhiteList.getItemAtPosition(i));
                }else{
                    sbWhitelist_2.append(",").append(lvWhiteList
                            .getItemAtPosition(i));
                }
            }
            // These strings are what info stores once each page is accepted. The request itself
            // reads the numbers from listWhitelist.
            final String list1 = sbWhitelist_1.toString();
            final String list2 = sbWhitelist_2.toString();
            Utils.logData("full list after save is " + sbWhitelist_1.toString());
            // Starts with page 1. Page 2 is sent from the page 1 success callback.
            sendNewWhiteList(list1, list2, 1);
        });
		d.show();
	}
	
	/**
	 * Edits the phone book. Api 2 uses the touch list and saves four pages; every other api uses
	 * the standard list and saves two.
	 */
	private void openDialogPhoneBook(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_phones_book);
		
		final ListView lvPhoneBook = (ListView) d.findViewById(R.id.lv_dialog_phone_book);
		
		int api = ((SettingsActivity)activity).info.getApi();
		if(api == 2)
			listbook = PhoneBookUtilities.getPhoneBookListTouch(((SettingsActivity)activity).info);
		else
			listbook = PhoneBookUtilities.getPhoneBookList(((SettingsActivity)activity).info);
		phoneBookAdapter = new PhoneBookAdapter(activity, R.layout.custom_dialog_phones_book, listbook);
		
		// If the layout lacks the list or no book was built, the method returns before show, so no
		// dialog appears.
		if(lvPhoneBook == null || listbook == null)
			return;
			
		lvPhoneBook.setAdapter(phoneBookAdapter);
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> {

            d.dismiss();
            // Each page string is computed here from listbook, and it is stored in info once that
            // page's request succeeds.
            final String list1 = PhoneBookUtilities.getStringPhoneBook(1, listbook);
            final String list2 = PhoneBookUtilities.getStringPhoneBook(2, listbook);
            String list3 = "";
            String list4 = "";
            Utils.logData("full list after save is list1:" + list1 + " list2:" + list2);
            if(api == 2){
                list3 = PhoneBookUtilities.getStringPhoneBook(3, listbook);
                list4 = PhoneBookUtilities.getStringPhoneBook(4, listbook);
                Utils.logData("full list after save is list3:" + list3 + " list4:" + list4);
            }
            phoneBookAdapter.notifyDataSetChanged();
            final String finalListname3 = list3;
            final String finalListname4 = list4;
            // Pages are sent one after another, and each page is stored in info only after the
            // server accepts it. Api 2 goes on to pages 3 and 4, and any other api stops after
            // page 2.
            sendNewPhoneBook(1, object -> {

                ((SettingsActivity)activity).info.setPhonebook_1(list1);
                sendNewPhoneBook(2, object1 -> {

                    Utils.logData("Seve phonebook list 2: " + list2);
                    ((SettingsActivity)activity).info.setPhonebook_2(list2);
                    if (api != 2) {
                        listbook = PhoneBookUtilities.getPhoneBookList(((SettingsActivity) activity).info);
                        myToast.showToast(FragmentBaseSettings.this.activity, FragmentBaseSettings.this.activity.getResources().
                                getString(R.string.request_send_text), false);
                    } else {
                        sendNewPhoneBook(3, object2 -> {

                            ((SettingsActivity) activity).info.setPhonebook_3(finalListname3);
                            sendNewPhoneBook(4, object3 -> {

                                myToast.showToast(FragmentBaseSettings.this.activity, FragmentBaseSettings.this.activity.getResources().
                                        getString(R.string.request_send_text), false);
                                ((SettingsActivity) activity).info.setPhonebook_4(finalListname4);
                                listbook = PhoneBookUtilities.getPhoneBookListTouch(((SettingsActivity) activity).info);
                            });
                        });
                    }
                });
            });
        });
		
		d.show();
	}
	
	/**
	 * Chooses the upload interval in seconds: 60, 300, 600, 1800 or 3600, listed as 1 Minute
	 * through 1 Hour.
	 */
	private void openDialogUpdateInterval(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_interval);
		
		// Maps the stored interval to a row index, for example 600 to 2. Any other value leaves
		// the static mSelectedInterval at whatever it held before.
		if(((SettingsActivity)activity).info.getInterval() == 60)
			mSelectedInterval = 0;
		else if(((SettingsActivity)activity).info.getInterval() == 300)
			mSelectedInterval = 1;
		else if(((SettingsActivity)activity).info.getInterval() == 600)
			mSelectedInterval = 2;
		else if(((SettingsActivity)activity).info.getInterval() == 1800)
			mSelectedInterval = 3;
		else if(((SettingsActivity)activity).info.getInterval() == 3600)
			mSelectedInterval = 4;
		
		final ListView lvInterval = (ListView) d.findViewById(R.id.lv_dialog_intervals);
		final ArrayList<String> listIntervals = getIntervals();
		final InervalsAdapter adapter = new InervalsAdapter(activity, R.layout.custom_dialog_interval, listIntervals);
		
		lvInterval.setAdapter(adapter);
		
		// Stores the index for the highlight and the label, which OK maps back to seconds.
		lvInterval.setOnItemClickListener((parent, view, position, id) -> {

            mSelectedInterval = position;
            adapter.notifyDataSetChanged();
            selectedInterval = listIntervals.get(position);
        });
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnOk = (Button) d.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(view -> {
            d.dismiss();
            // selectedInterval is a field that is not reset when the dialog opens. A label chosen
            // in an earlier opening therefore still applies here.
            if(!selectedInterval.equals("")){
                // Each label maps to seconds, for example "30 Minutes" to 1800. changeInterval
                // runs only when that value differs from the stored interval.
                if(selectedInterval.equals("1 Minute") && ((SettingsActivity)activity).info.getInterval() != 60)
                    changeInterval(60);
                else if(selectedInterval.equalsIgnoreCase("5 Minutes") && ((SettingsActivity)activity).info.getInterval() != 300)
                    changeInterval(300);
                else if(selectedInterval.equalsIgnoreCase("10 Minutes") && ((SettingsActivity)activity).info.getInterval() != 600)
                    changeInterval(600);
                else if(selectedInterval.equalsIgnoreCase("30 Minutes") && ((SettingsActivity)activity).info.getInterval() != 1800)
                    changeInterval(1800);
                else if(selectedInterval.equalsIgnoreCase("1 Hour") && ((SettingsActivity)activity).info.getInterval() != 3600)
                    changeInterval(3600);
            }

        });
		
		d.show();
	}

	/**
	 * Turns battery save mode on or off through Utils.sendNewSettings, with key battery_save_mode
	 * and value "1" or "0". The custom_dialog_modes layout is shared with the auto answer dialog,
	 * and both make the reject button and its divider visible.
	 */
	private void openDialogBatterySaveMode(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_modes);
	
		TextView title = (TextView) d.findViewById(R.id.txt_dialog_title);
		title.setText(activity.getResources().getString(R.string.low_battery_mode_title));
		
		TextView description = (TextView) d.findViewById(R.id.txt_mode_description);
		description.setText(activity.getResources().getString(R.string.low_battery_mode_desc));
		
		Button btnReject = (Button) d.findViewById(R.id.btn_reject);
		btnReject.setVisibility(View.VISIBLE);
		View divider = d.findViewById(R.id.v_devider2);
		divider.setVisibility(View.VISIBLE);
		btnReject.setOnClickListener(view -> {
            Utils.sendNewSettings(activity, "battery_save_mode", String.valueOf(0));
            d.dismiss();
        });
		
		Button btnOk = (Button) d.findViewById(R.id.btn_ok);
		btnOk.setText(activity.getResources().getString(R.string.activate));
		btnOk.setOnClickListener(view -> {
            Utils.sendNewSettings(activity, "battery_save_mode", String.valueOf(1));
            settingsAdapter.notifyDataSetChanged();
            d.dismiss();
        });
		
		d.show();
	}

	/**
	 * Day flags for the DND dialog. A new ItemAlarm replaces it each time the dialog opens, and
	 * its Activate and Deactivate buttons read it.
	 */
	ItemAlarm item;
	
	/**
	 * Edits do-not-disturb with two 24-hour time pickers and seven day toggles, starting from
	 * info's DND mode. Activate and Deactivate send the whole setting as JSON under key dnd, with
	 * status "1" or "0".
	 */
	private void openDialogDNDMode(){
		((SettingsActivity) activity).info.getApi();
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_layout_mode_not_disturb);

		TextView title = (TextView) d.findViewById(R.id.txt_dialog_title);
		title.setText(activity.getResources().getString(R.string.do_not_disturb_mode_title));
		
		String from = "";
		String to = "";
		String timeActive = ((SettingsActivity)activity).info.getDndMode().getTimeActive();
		// timeActive has the form "HH:MM-HH:MM", so "22:00-07:30" gives from "22:00" and to
		// "07:30". A null string or one without a dash throws, both parts stay empty, and the
		// pickers keep their own initial time.
		try{
			String[] timeItems = timeActive.split("-");
			from = timeItems[0];
			to = timeItems[1];
		}catch(Exception e){
			Utils.logData(e.toString());
			to = "";
			from = "";
		}

		Utils.logData("Dnd mode From " + from);
		Utils.logData("Dnd mode to " + to);

		TimePicker pickerFrom = (TimePicker) d.findViewById(R.id.numberPickerFrom);
		pickerFrom.setIs24HourView(true);
		// "07:30" becomes hour 7 and minute 30. A part that is not a number throws, and the picker
		// stays as it was.
		if (!from.equals(""))
			try {
				String[] timeItems = from.split(":");
				String hour = timeItems[0];
				String min = timeItems[1];

				pickerFrom.setCurrentHour(Integer.parseInt(hour));
				pickerFrom.setCurrentMinute(Integer.parseInt(min));
			}catch(Exception e){
			e.printStackTrace();
		}

		TimePicker pickerTo = (TimePicker) d.findViewById(R.id.numberPickerTo);
		pickerTo.setIs24HourView(true);
		if (!to.equals(""))
			try {
				String[] timeItems = to.split(":");
				String hour = timeItems[0];
				String min = timeItems[1];

				pickerTo.setCurrentHour(Integer.parseInt(hour));
				pickerTo.setCurrentMinute(Integer.parseInt(min));
			}catch(Exception e){}

		// daysActive holds one digit per day from Monday to Sunday, for example "1111100" for
		// weekdays only.
		String daysActive = ((SettingsActivity)activity).info.getDndMode().getDaysActive();
		item = new ItemAlarm();
		try{
			Character[] days = Utils.toCharacterArray(daysActive);
			// With fewer than seven characters, the days keep the values a new ItemAlarm starts
			// with.
			if(days != null && days.length > 6){
				
				Utils.logData("dnd mode days1 " + days[0] + days[1] + days[2] + days[3] + days[4] + days[5] + days[6]);
				
				item.setMon(Character.getNumericValue(days[0]));
				item.setTue(Character.getNumericValue(days[1]));
				item.setWed(Character.getNumericValue(days[2]));
				item.setThu(Character.getNumericValue(days[3]));
				item.setFri(Character.getNumericValue(days[4]));
				item.setSat(Character.getNumericValue(days[5]));
				item.setSun(Character.getNumericValue(days[6]));
			}
		}catch(Exception e){e.printStackTrace();}

		// Each day button is pink when its day is 1 and light gray otherwise. A tap flips the
		// value between 0 and 1 and repaints, and only item holds the result until Activate or
		// Deactivate sends it.
		Button btnMon = (Button) d.findViewById(R.id.btn_day_mon);
		if(item.getMon() == 1)
			btnMon.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
		else
			btnMon.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		btnMon.setOnClickListener(view -> {
			item.setMon(item.getMon() == 1? 0 : 1);
			if(item.getMon() == 1)
				btnMon.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
			else
				btnMon.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		});
		
		Button btnTue = (Button) d.findViewById(R.id.btn_day_tue);
		if(item.getTue() == 1)
			btnTue.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
		else
			btnTue.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		btnTue.setOnClickListener(view -> {
			item.setTue(item.getTue() == 1? 0 : 1);
			if(item.getTue() == 1)
				btnTue.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
			else
				btnTue.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		});
		
		Button btnWed = (Button) d.findViewById(R.id.btn_day_wed);
		if(item.getWed() == 1)
			btnWed.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
		else
			btnWed.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		btnWed.setOnClickListener(view -> {
			item.setWed(item.getWed() == 1? 0 : 1);
			if(item.getWed() == 1)
				btnWed.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
			else
				btnWed.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		});
		
		Button btnThu = (Button) d.findViewById(R.id.btn_day_thu);
		if(item.getThu() == 1)
			btnThu.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
		else
			btnThu.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		btnThu.setOnClickListener(view -> {
			item.setThu(item.getThu() == 1? 0 : 1);
			if(item.getThu() == 1)
				btnThu.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
			else
				btnThu.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		});
		
		Button btnFri = (Button) d.findViewById(R.id.btn_day_fri);
		if(item.getFri() == 1)
			btnFri.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
		else
			btnFri.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		btnFri.setOnClickListener(view -> {
			item.setFri(item.getFri() == 1? 0 : 1);
			if(item.getFri() == 1)
				btnFri.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
			else
				btnFri.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		});
		
		Button btnSat = (Button) d.findViewById(R.id.btn_day_sat);
		if(item.getSat() == 1)
			btnSat.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
		else
			btnSat.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		btnSat.setOnClickListener(view -> {
			item.setSat(item.getSat() == 1? 0 : 1);
			if(item.getSat() == 1)
				btnSat.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
			else
				btnSat.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		});
		
		Button btnSun = (Button) d.findViewById(R.id.btn_day_sun);
		if(item.getSun() == 1)
			btnSun.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
		else
			btnSun.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		btnSun.setOnClickListener(view -> {
			item.setSun(item.getSun() == 1? 0 : 1);
			if(item.getSun() == 1)
				btnSun.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_pink));
			else
				btnSun.setBackground(activity.getResources().getDrawable(R.drawable.round_shape_light_gray));
		});
		
		Button btnActivate = (Button) d.findViewById(R.id.btn_activate);
		btnActivate.setText(activity.getResources().getString(R.string.activate));
		btnActivate.setOnClickListener(view -> {
			JSONObject obj = new JSONObject();
			// One digit per day button from Monday to Sunday, so the dow string is always seven
			// characters.
			final String days = "" + item.getMon() + item.getTue() + item.getWed() + item.getThu() + item.getFri() + item.getSat() + item.getSun();
			Utils.logData("selected days for dnd mode are: " + days); 
			try {
				obj.put("dow", days);
			} catch (JSONException e2) {
					
				e2.printStackTrace();
			}
			
			// Pads to two digits: hour 7 gives 7/10 == 0 and becomes "07", while hour 22 stays
			// "22". A range then reads like "07:05-22:30".
			String pickerFromHour = (pickerFrom.getCurrentHour()/10) == 0? "0" + pickerFrom.getCurrentHour() : "" + pickerFrom.getCurrentHour();
			String pickerFromMinute = (pickerFrom.getCurrentMinute()/10) == 0? "0" + pickerFrom.getCurrentMinute() : "" + pickerFrom.getCurrentMinute();
			String pickerToHour = (pickerTo.getCurrentHour()/10) == 0? "0" + pickerTo.getCurrentHour() : "" + pickerTo.getCurrentHour();
			String pickerToMinute = (pickerTo.getCurrentMinute()/10) == 0? "0" + pickerTo.getCurrentMinute() : "" + pickerTo.getCurrentMinute();
			final String time = pickerFromHour + ":" + pickerFromMinute + "-" + pickerToHour + ":" + pickerToMinute;
			Utils.logData("selected active time for dnd mode is: " + time);
			
			try {
				obj.put("time", time);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			try {
				obj.put("status", "1");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The JSON object, with keys dow, time and status, is sent as a string value.
			Utils.sendNewSettings(activity, "dnd", obj.toString());
			d.dismiss();
		});
		
		Button btnDeactivate = (Button) d.findViewById(R.id.btn_deactivate);
		btnDeactivate.setText(activity.getResources().getString(R.string.deactivate));
		// Deactivating still sends the current days and times, so the schedule goes to the server
		// along with status "0".
		btnDeactivate.setOnClickListener(view -> {
            JSONObject obj = new JSONObject();
            final String days = "" + item.getMon() + item.getTue() + item.getWed() + item.getThu() + item.getFri() + item.getSat() + item.getSun();
            Utils.logData("selected days for dnd mode are: " + days);
            try {
                obj.put("dow", days);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            String pickerFromHour = (pickerFrom.getCurrentHour() / 10) == 0 ? "0" + pickerFrom.getCurrentHour() : "" + pickerFrom.getCurrentHour();
            String pickerFromMinute = (pickerFrom.getCurrentMinute() / 10) == 0 ? "0" + pickerFrom.getCurrentMinute() : "" + pickerFrom.getCurrentMinute();
            String pickerToHour = (pickerTo.getCurrentHour() / 10) == 0 ? "0" + pickerTo.getCurrentHour() : "" + pickerTo.getCurrentHour();
            String pickerToMinute = (pickerTo.getCurrentMinute() / 10) == 0 ? "0" + pickerTo.getCurrentMinute() : "" + pickerTo.getCurrentMinute();
            final String time = pickerFromHour + ":" + pickerFromMinute + "-" + pickerToHour + ":" + pickerToMinute;
            Utils.logData("selected active time for dnd mode is: " + time);

            try {
                obj.put("time", time);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            try {
                obj.put("status", "0");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            Utils.sendNewSettings(activity, "dnd", obj.toString());
			settingsAdapter.notifyDataSetChanged();
            d.dismiss();
        });
		
		d.show();
	}
	
	/**
	 * Turns auto answer on or off with sendAutoAnswerCommand(1) or (0). The dialog closes without
	 * waiting for the reply.
	 */
	private void openDialogAutoCallMode(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_modes);
	
		TextView title = (TextView) d.findViewById(R.id.txt_dialog_title);
		title.setText(activity.getResources().getString(R.string.auto_answer_mode_title));
		
		TextView description = (TextView) d.findViewById(R.id.txt_mode_description);
		description.setText(activity.getResources().getString(R.string.auto_answer_mode_desc));
		
		Button btnReject = (Button) d.findViewById(R.id.btn_reject);
		btnReject.setVisibility(View.VISIBLE);
		View divider = d.findViewById(R.id.v_devider2);
		divider.setVisibility(View.VISIBLE);
		btnReject.setOnClickListener(view -> {
            sendAutoAnswerCommand(0);
            d.dismiss();
        });
		
		Button btnOk = (Button) d.findViewById(R.id.btn_ok);
		btnOk.setText(activity.getResources().getString(R.string.activate));
		btnOk.setOnClickListener(view -> {
            sendAutoAnswerCommand(1);
            d.dismiss();
        });
		
		d.show();
	}

	/**
	 * Chooses which push notifications this device gets. The choice is a nine-character string of
	 * '0' and '1' in Preferences under notifications_settings, in toggle order: SOS, low battery,
	 * on wrist, removed, speed limit, safe zone leave, safe zone enter, chat message, battery
	 * saving.
	 */
	private void openDialogPushNotifications(){
		int api = ((SettingsActivity) activity).info.getApi();
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_notifications);

		// The default "111111111" turns every notification on when nothing is stored.
		final String data = Preferences.getString(activity, "notifications_settings", "111111111");
		
		final List<ToggleButton> listButtons = new ArrayList<>();
		final ToggleButton tbSos = (ToggleButton) d.findViewById(R.id.tb_sos);
		listButtons.add(tbSos);
		final ToggleButton tbLowBattery = (ToggleButton) d.findViewById(R.id.tb_low_battery);
		listButtons.add(tbLowBattery);
		final ToggleButton tbWatchOnWrist = (ToggleButton) d.findViewById(R.id.tb_watch_on_wrist);
		listButtons.add(tbWatchOnWrist);
		final ToggleButton tbWatchRemover = (ToggleButton) d.findViewById(R.id.tb_watch_removed);
		listButtons.add(tbWatchRemover);

		// Api 3 hides the on-wrist and removed rows. The loop below also forces their toggles off.
		View onWrist = d.findViewById(R.id.rl_watch_on_wrist);
		onWrist.setVisibility(api == 3? View.GONE : View.VISIBLE);

		View removed = d.findViewById(R.id.rl_watch_removed);
		removed.setVisibility(api == 3? View.GONE : View.VISIBLE);

		final ToggleButton tbSpeedLimit = (ToggleButton) d.findViewById(R.id.tb_speed_limit);
		listButtons.add(tbSpeedLimit);
		final ToggleButton tbSafeZoneLeave = (ToggleButton) d.findViewById(R.id.tb_safe_zone_leave);
		listButtons.add(tbSafeZoneLeave);
		final ToggleButton tbSafeZoneEnter = (ToggleButton) d.findViewById(R.id.tb_safe_zone_enter);
		listButtons.add(tbSafeZoneEnter);
		final ToggleButton tbChatMessage = (ToggleButton) d.findViewById(R.id.tb_chat_message);
		listButtons.add(tbChatMessage);
		final ToggleButton tbBatterySaving = (ToggleButton) d.findViewById(R.id.tb_battery_saving);
		listButtons.add(tbBatterySaving);

		// Characters past the end of the stored string count as on. A seven-character value, for
		// example, leaves the last two toggles on.
		for(int i = 0; i < listButtons.size(); i++){
			char s;
			try{
				s = data.charAt(i);
			}catch(Exception e){
				s = '1';
			}
			if(s == '1')
				listButtons.get(i).setChecked(true);
			else listButtons.get(i).setChecked(false);

			// Indexes 2 and 3 are on wrist and removed. For api 3 they are unchecked and disabled,
			// so the saved string has 0 there, as in "110011111".
			if (api == 3) {
				if (i == 2 || i == 3) {
					listButtons.get(i).setEnabled(false);
					listButtons.get(i).setChecked(false);
				}
			}
		}
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> {
            StringBuilder result = new StringBuilder();
            for(int y = 0; y < listButtons.size(); y++){
                if(listButtons.get(y).isChecked()) result.append("1");
                else result.append("0");
            }
            Utils.logData("new notification settings are " + result);
            // Saved only in Preferences, with no settings command to the watch.
            // Utils.registerInBackground is called after the save.
            Preferences.putString(FragmentBaseSettings.this.activity, "notifications_settings", result.toString());
            myToast.showToast(FragmentBaseSettings.this.activity, FragmentBaseSettings.this.activity.getResources().getString(R.string.request_send_text), false);
			Utils.registerInBackground(FragmentBaseSettings.this.activity);
			d.dismiss();
        });
		
		d.show();	
	}

	/**
	 * Same layout and toggle order as the push dialog. Here the string comes from
	 * info.getMailNotifications and is sent to the server as permission_mail_notif.
	 */
	private void openDialogMailNotifications(){
		// The api comes from BaseTabsActivity.info, while the notification string below comes from
		// the host's info.
		int api = BaseTabsActivity.info.getApi();
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_notifications);
		
		TextView title = (TextView) d.findViewById(R.id.txt_dialog_title);
		title.setText(activity.getResources().getString(R.string.mail_notifications));
		
		final String data = ((SettingsActivity)activity).info.getMailNotifications();
		
		final List<ToggleButton> listButtons = new ArrayList<>();
		final ToggleButton tbSos = (ToggleButton) d.findViewById(R.id.tb_sos);
		listButtons.add(tbSos);
		final ToggleButton tbLowBattery = (ToggleButton) d.findViewById(R.id.tb_low_battery);
		listButtons.add(tbLowBattery);
		final ToggleButton tbWatchOnWrist = (ToggleButton) d.findViewById(R.id.tb_watch_on_wrist);
		listButtons.add(tbWatchOnWrist);
		final ToggleButton tbWatchRemover = (ToggleButton) d.findViewById(R.id.tb_watch_removed);
		listButtons.add(tbWatchRemover);
		final ToggleButton tbSpeedLimit = (ToggleButton) d.findViewById(R.id.tb_speed_limit);
		listButtons.add(tbSpeedLimit);
		final ToggleButton tbSafeZoneLeave = (ToggleButton) d.findViewById(R.id.tb_safe_zone_leave);
		listButtons.add(tbSafeZoneLeave);

		final ToggleButton tbSafeZoneEnter = (ToggleButton) d.findViewById(R.id.tb_safe_zone_enter);
		listButtons.add(tbSafeZoneEnter);
		final ToggleButton tbChatMessage = (ToggleButton) d.findViewById(R.id.tb_chat_message);
		listButtons.add(tbChatMessage);
		final ToggleButton tbBatterySaving = (ToggleButton) d.findViewById(R.id.tb_battery_saving);
		listButtons.add(tbBatterySaving);

		View onWrist = d.findViewById(R.id.rl_watch_on_wrist);
		onWrist.setVisibility(api == 3? View.GONE : View.VISIBLE);

		View removed = d.findViewById(R.id.rl_watch_removed);
		removed.setVisibility(api == 3? View.GONE : View.VISIBLE);

		for(int i = 0; i < listButtons.size(); i++){
			char s;
			try{
				s = data.charAt(i);
			}catch(Exception e){
				// Missing characters count as off, unlike in the push dialog. With data "11", only
				// SOS and low battery are on, and a null string turns every toggle off.
				s = '0';
			}
			if(s == '1')
				listButtons.get(i).setChecked(true);
			else listButtons.get(i).setChecked(false);

			if (api == 3) {
				if (i == 2 || i == 3) {
					listButtons.get(i).setEnabled(false);
					listButtons.get(i).setChecked(false);
				}
			}
		}
		
		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(view -> d.dismiss());
		
		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(view -> {

            StringBuilder result = new StringBuilder();
            for(int y = 0; y < listButtons.size(); y++){
                if(listButtons.get(y).isChecked()) result.append("1");
                else result.append("0");
            }
            Utils.logData("new mail settings are " + result);

            // Sent through Utils.sendNewSettings. info's mail string is not changed here.
            Utils.sendNewSettings(FragmentBaseSettings.this.activity, "permission_mail_notif", result.toString());
            d.dismiss();

        });
		
		d.show();	
	}
	
	/**
	 * Asks before logging out. Confirming deletes the noRootAsk preference and then calls
	 * Utils.logOut.
	 */
	private void openDialogConfirmLogOut(){
		Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_standart_confirmation);

		TextView title = (TextView) d.findViewById(R.id.txt_dialog_title);
		title.setText(activity.getResources().getString(R.string.log_out_text));

		TextView description = (TextView) d.findViewById(R.id.txt_dialog_information);
		description.setText(activity.getResources().getString(R.string.confirm_log_out_desc));

		Button btnLogOut = (Button) d.findViewById(R.id.btn_ok);
		btnLogOut.setText(activity.getResources().getString(R.string.log_out_text));
		btnLogOut.setOnClickListener(view -> {
            Preferences.deleteKey(getActivity().getApplicationContext(), "noRootAsk");
            Utils.logOut(activity);
            d.dismiss();
        });

		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setText(activity.getResources().getString(R.string.cancel_text));
		btnCancel.setOnClickListener(view -> d.dismiss());

		d.show();
	}
	
	/**
	 * GET watch/gsmant with status 1 or 0. On an isok reply the status is stored in info and the
	 * list redrawn, otherwise the server's error text shows.
	 */
	private void sendAutoAnswerCommand(int status){
		String url = Utils.baseUrl + "watch/gsmant?id=" + Utils.getWatchId() + "&status=" + status;
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("stopDndMode onResponse: " + response.toString());
            // optString turns a JSON boolean true into "true", so a boolean and the string both
            // pass. A missing key defaults to "false".
            if(response.optString("isok", "false").equals("true")){

				((SettingsActivity)activity).info.setAutoAnswerModeActive(status);
				settingsAdapter.notifyDataSetChanged();
            }else{
                myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
        }, new HashMap<>(),true, true);
	}
	
	/**
	 * Builds the rows from the watch api: eleven common rows, then ringtone, watch language and
	 * necklace mode for api 2, or watch language for api 3, and finally shutdown and full reset.
	 * Api 2 gives 16 rows, api 3 gives 14 and any other value 13. The number passed last to each
	 * item is the id the click switch dispatches on.
	 */
	private ArrayList<ItemSettings> fillData(){
		final int watchType = ((SettingsActivity)activity).info.getApi();
		ArrayList<ItemSettings> list = new ArrayList<>();

		list.add(new ItemSettings(getResources().getString(R.string.notifications), R.drawable.notifications_icon, 14));
		list.add(new ItemSettings(getResources().getString(R.string.log_out_text), R.drawable.disconnected, 1));
		// The nickname row uses the current nickname as its title and is refreshed whenever the
		// list is rebuilt.
		list.add(new ItemSettings(Utils.getWatchNickname(), R.drawable.user_male, 2));
		list.add(new ItemSettings(getResources().getString(R.string.watch_info_text), R.drawable.minus_1hour_filled, 3));
		list.add(new ItemSettings(getResources().getString(R.string.sos_and_family_text), R.drawable.family, 4));
		list.add(new ItemSettings(getResources().getString(R.string.phone_book_text), R.drawable.contacts, 8));
		list.add(new ItemSettings(getResources().getString(R.string.whitelist_text), R.drawable.multiple_smartphones, 7));
		list.add(new ItemSettings(getResources().getString(R.string.do_not_disturb_mode_title), R.drawable.dnd_mode, 12));
		list.add(new ItemSettings(getResources().getString(R.string.low_battery_mode_title), R.drawable.battery_save, 11));
		list.add(new ItemSettings(getResources().getString(R.string.sms_alerts_text), R.drawable.sms, 6));
		list.add(new ItemSettings(getResources().getString(R.string.mail_notifications), R.drawable.mail2, 15));

		// watchType was read above, before this check, so info must already be non-null when
		// fillData runs. onCreateView checks that before calling it.
		if(((SettingsActivity)activity).info != null) {
			if (watchType == 2) {
				list.add(new ItemSettings(getResources().getString(R.string.ringtone), R.drawable.melody_profile, 16));
				list.add(new ItemSettings(getResources().getString(R.string.watch_language), R.drawable.lang, 17));
				list.add(new ItemSettings(getResources().getString(R.string.necklace_mode), R.drawable.necklace, 18));
			}
			if (watchType == 3) {
				list.add(new ItemSettings(getResources().getString(R.string.watch_language), R.drawable.lang, 17));
			}
		}

		list.add(new ItemSettings(getResources().getString(R.string.watch_shutdown_text), R.drawable.shutdown, 9));
		list.add(new ItemSettings(getResources().getString(R.string.full_reset_text), R.drawable.trash, 10));

		return list;
	}
	
	/**
	 * Labels for the interval dialog. openDialogUpdateInterval matches them by text, so a change
	 * here needs the same change there.
	 */
	private ArrayList<String> getIntervals(){
		ArrayList<String> list = new ArrayList<>();
		list.add("1 Minute");
		list.add("5 Minutes");
		list.add("10 Minutes");
		list.add("30 Minutes");
		list.add("1 Hour");
		return list;
	}
	
	/**
	 * Sends the nickname and the watch phone number for the watch id as request parameters rather
	 * than in the URL. On isok they are copied into Utils and the nickname label of
	 * BaseTabsActivity.
	 */
	private void saveWatchInfo(final String watchId, final String watchName, final String watchPhone){
		String url = Utils.baseUrl+"watch/edit";
		HashMap<String, String> params = new HashMap<>();
		params.put("watchId", watchId);
		params.put("watchName", watchName);
		params.put("watchPhone", watchPhone);
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch info response: " + response);
            // When myToast is null, neither branch runs, so even an isok reply leaves the stored
            // values unchanged.
            if(response.optBoolean("isok", false) && myToast != null){
                // A failing toast is only logged and does not stop the updates below.
                try {
                	myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.request_send_text), false);
				}catch(Exception e){
					Utils.logData("exception in toast: " + e.toString());
				}
                Utils.setWatchId(watchId);
                Utils.setWatchNickname(watchName);
                Utils.setWatchPhoneNumber(watchPhone);
                BaseTabsActivity.txtNickname.setText(watchName);
                
            }else if(myToast != null) {
            	myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, params, false, true);
	}
	
	/**
	 * Sends one SOS number, num 1 to 3, in a GET with the number formatted by
	 * Utils.getFormattedPhoneNumber. On isok the unformatted text is stored in info, which is what
	 * the SOS dialogs compare against.
	 */
	private void saveSOS(final int num, final String sos){
		String url = Utils.baseUrl+"watch/sos?id="+Utils.getWatchId() + "&num=" + num + "&phone=" + Utils.getFormattedPhoneNumber(sos);
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch isok " + response.optBoolean("isok", false));
            if(response.optBoolean("isok", false) && myToast != null){
                myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.request_send_text), false);
                // A num outside 1 to 3 is still sent but stored nowhere in info.
                if(num == 1)
                    ((SettingsActivity)activity).info.setSos_1(sos);
                else if(num ==2)
                    ((SettingsActivity)activity).info.setSos_2(sos);
                else if(num ==3)
                    ((SettingsActivity)activity).info.setSos_3(sos);
            }else if(myToast != null) {
            	myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}
	
	/**
	 * GET watch/upload with the interval in seconds. On isok info's interval is updated, so the
	 * dialog highlights it the next time it opens.
	 */
	private void changeInterval(final int interval){
		String url = Utils.baseUrl+"watch/upload?id="+Utils.getWatchId()+"&interval=" + interval;
		MyVolley.requestJSONObject(url, response -> {

            Utils.logData("watch isok " + response.optBoolean("isok", false));
            if(response.optBoolean("isok", false) && myToast != null){
                myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.request_send_text), false);
                ((SettingsActivity)activity).info.setInterval(interval);
            }else if(myToast != null) {
            	myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}
	
	/**
	 * Joins whitelist_1 and whitelist_2 into one list of at least ten entries. For example,
	 * whitelist_1 "111,222" with an empty whitelist_2 gives "111" and "222" followed by eight
	 * empty strings.
	 */
	private ArrayList<String> getWhiteList(){
		ArrayList<String> data;
		String listname1 = ((SettingsActivity)activity).info.getWhitelist_1();
		String listname2 = ((SettingsActivity)activity).info.getWhitelist_2();
		String listnameFull = listname1;
		// The comma goes in only when whitelist_2 is non-empty, so a lone first list is not
		// followed by an empty entry.
		if(!listname2.equals(""))
			listnameFull = listname1 + "," + listname2;
		// A value of only commas, such as ",,,," from empty stored lists, is treated as an empty
		// string.
		if(listnameFull.matches("[,]+")){
			Utils.logData("full list contains only commas ");
			listnameFull = "";
		}
		Utils.logData("full list in the beginning is " + listnameFull);

		// split drops trailing empty parts, so "111,,," gives just "111". An empty slot in the
		// middle stays, so "111,,222" keeps an empty second entry.
		data = new ArrayList<>(Arrays.asList(listnameFull.split(",")));

		// Pads the list to ten entries. A longer list is returned as it is.
		for(int i = data.size(); i < 10; i++)
			data.add("");
		
		Utils.logData("full list size is " + data.size());
		return data;
	}
	
	/**
	 * GET watch/poweroff. Only a toast reports the outcome, and nothing in info changes.
	 */
	private void saveTurnOff(){
		String url = Utils.baseUrl + "watch/poweroff?id="+Utils.getWatchId();
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("watch isok " + response.optBoolean("isok", false));
            if (response.optBoolean("isok", false) && myToast != null) {
                myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.request_send_text), false);
            } else if (myToast != null) {
                myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}

	/**
	 * Requests a factory reset while a non-cancelable progress dialog covers the screen. On isok
	 * the data is reloaded by getNewDataAndRefreshUI, which dismisses pd when it ends. On a
	 * refused reply or a network error, pd is dismissed here.
	 */
	private void resetSettings(){
		pd = new Dialog(activity, R.style.DialogTheme);
		pd.setContentView(R.layout.custom_progress_dialog);
		pd.setCancelable(false);
		pd.show();
		String url = Utils.baseUrl + "watch/factory?id="+Utils.getWatchId();
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("Full reset response: " + response.toString());
            Utils.logData("watch isok " + response.optBoolean("isok", false));
            boolean ok = response.optBoolean("isok", false);
            if(ok){
                getNewDataAndRefreshUI();
            }else{
                try {
					if(pd != null && pd.isShowing())
						pd.dismiss();
                }catch(Exception e){e.printStackTrace();}
            }

            // The toast is shown apart from the reload, so on success it appears while the data is
            // still loading.
            if(ok && myToast != null){
                myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.request_send_text), false);
            }else if(myToast != null) {
                myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> {
            try {
				if(pd != null && pd.isShowing())
					pd.dismiss();
            }catch(Exception e){e.printStackTrace();}
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}
	
	/**
	 * Fetches watch/app-data, replaces the host's info with the parsed data object and rebuilds
	 * the rows through updateTexts, so rows that depend on the api follow the new data. Every
	 * outcome dismisses pd if it is showing, and pd stays null until the first reset.
	 */
	private void getNewDataAndRefreshUI(){
		String url = Utils.baseUrl+"watch/app-data?id="+Utils.getWatchId();
		Utils.logData("watch info " + url);
		MyVolley.requestJSONObject(url, response -> {
            Utils.logData("123 OnResponse");
            final boolean isOk = response.optBoolean("isok", false);
            Utils.logData("watch isok " + isOk);
            if(isOk){
                // A missing data object reaches Utils.convertJsonToWatchInfo as null, since
                // optJSONObject returns null for it.
                JSONObject data = response.optJSONObject("data");
                
                ((SettingsActivity) activity).info = Utils.convertJsonToWatchInfo(data);
                
                // Runs before pd is dismissed, so the progress dialog stays up until the rows are
                // rebuilt.
                updateTexts();
                try {
					if(pd != null && pd.isShowing())
						pd.dismiss();
                }catch(Exception e){e.printStackTrace();}
            }else{
                try {
					if(pd != null && pd.isShowing())
						pd.dismiss();
                }catch(Exception e){e.printStackTrace();}
            }
        }, error -> {
            try {
				if(pd != null && pd.isShowing())
					pd.dismiss();
            }catch(Exception e){e.printStackTrace();}
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}
	
	/**
	 * Applies the app language locally first: it marks the host to refresh on back, switches the
	 * locale through Utils.changeLanguage, stores the language in info and rebuilds the texts. The
	 * save-settings request comes after, and its reply is only logged, so a failed request does
	 * not undo the local change.
	 */
	private void sendLanguageChange(final String language){
		((SettingsActivity)activity).refreshOnBack = true;

		Utils.changeLanguage(activity, language);

		((SettingsActivity)activity).info.setLang(language);
		updateTexts();

		// val carries the same language name that the app language dialog stored in
		// selectedLanguage.
		String url = Utils.baseUrl + "watch/save-settings?id=" + Utils.getWatchId() + "&key=lang&val=" + language;
		Utils.logData("language url = " + url);

		MyVolley.requestJSONObject(url, response -> {
			Utils.logData("watch isok " + response.optBoolean("isok", false));
		}, error -> {
			Utils.getErrorResponse(activity, error, LOG, null, "");
			Utils.logData("onErrorResponse");
			error.printStackTrace();
		}, new HashMap<>(),true, true);
	}
	
	/**
	 * Reloads texts taken from string resources after a language change or a data reload: the
	 * account header text, every setting row through a new adapter, and both footer texts. The
	 * language and map headers are left as they are.
	 */
	private void updateTexts(){
		
		TextView tv = ((TextView)headerAccount.findViewById(R.id.txt_account_settings));
		tv.setText(activity.getResources().getString(R.string.account_settings));
		
		// A fresh adapter replaces settingsAdapter, so notifyDataSetChanged on an adapter captured
		// earlier no longer affects the list.
		list = fillData();
		settingsAdapter = new LvSettingsAdapter(activity, R.layout.item_settings_lv, list);
		lv.setAdapter(settingsAdapter);

		((TextView)headerPP.findViewById(R.id.txt_select_language)).setText(activity.getResources().getString(R.string.privacy_policy));

		((TextView)headerTC.findViewById(R.id.txt_select_language)).setText(activity.getResources().getString(R.string.terms_conditions));
		
	}

	// Sends one half of the whitelist (entries 0-4 for list 1, 5-9 for list 2); list 1 chains to list 2
	private void sendNewWhiteList(final String listname1, final String listname2, final int list){
		// Page 1 covers listWhitelist entries 0 to 4 and page 2 covers entries 5 to 9.
		int i = list == 2 ? 5 : 0;
		String p1 = "0";
		// An index past the end of the list sends "0" for that slot. A seven-entry list, for
		// example, sends "0" as phone3 to phone5 of page 2.
		try {
			p1 = Utils.getFormattedPhoneNumber(listWhitelist.get(i).trim());
		}catch(IndexOutOfBoundsException e){}
		String p2 = "0";
		try{
			p2 = Utils.getFormattedPhoneNumber(listWhitelist.get(i + 1).trim());
		}catch(IndexOutOfBoundsException e){}
		String p3 = "0";
		try{
			p3 = Utils.getFormattedPhoneNumber(listWhitelist.get(i + 2).trim());
		}catch(IndexOutOfBoundsException e){}
		String p4 = "0";
		try{
			p4 = Utils.getFormattedPhoneNumber(listWhitelist.get(i + 3).trim());
		}catch(IndexOutOfBoundsException e){}
		String p5 = "0";
		try{
			p5 = Utils.getFormattedPhoneNumber(listWhitelist.get(i + 4).trim());
		}catch(IndexOutOfBoundsException e){}

		// Each number goes into the query after Utils.getFormattedPhoneNumber, and the page number
		// goes in as whitelist=1 or whitelist=2.
		String url = Utils.baseUrl+"watch/whitelist?id="+Utils.getWatchId()+"&whitelist="+list+"&phone1="+p1+"&phone2="+p2+"&phone3="+p3+"&phone4="+p4+"&phone5="+p5;
		Utils.logData("whitelist url is "+url);
		MyVolley.requestJSONObject(url, response -> {

			Utils.logData("whitelist response " + response.toString());
			final boolean isOk = response.optBoolean("isok", false);
			// Page 1 success stores whitelist_1 and starts page 2. Only page 2 success shows the
			// confirmation toast and stores whitelist_2, and a refused page 1 stops before page 2
			// is sent.
			if(isOk && list == 1){
				((SettingsActivity)activity).info.setWhitelist_1(listname1);
				sendNewWhiteList(listname1,listname2,2);
			}else if(isOk && list == 2){
				myToast.showToast(FragmentBaseSettings.this.activity, activity.getResources().getString(R.string.request_send_text), false);
				((SettingsActivity)activity).info.setWhitelist_2(listname2);
			}else{
				myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, response), true);
			}
		}, error -> {
			Utils.getErrorResponse(activity, error, LOG, myToast, "");
			Utils.logData("onErrorResponse");
			error.printStackTrace();
		}, new HashMap<>(),true, true);
	}

	/**
	 * Sends one phone book page. On an isok reply it calls response.onResponse with the page
	 * number. On a refused reply it shows the server's error and never calls back, which ends any
	 * chain built on it.
	 */
	private void sendNewPhoneBook(final int list,final CallbackResponse response){
		// Reads items 0 to 4, so the formatted page must hold at least five entries. The names
		// come URL-encoded from getFormatedPhonebook, and the numbers go into the query as they are.
		final ItemPhoneBook[] items = PhoneBookUtilities.getFormatedPhonebook(listbook,list);
		// Five name and number pairs per page: list 2, for example, sends phonebook=2 with name1
		// to name5 and phone1 to phone5.
		String url = Utils.baseUrl+"watch/phonebook?id="+Utils.getWatchId()+"&phonebook="+list+
				"&name1="+items[0].getName()+"&phone1="+items[0].getNumber()+
				"&name2="+items[1].getName()+"&phone2="+items[1].getNumber()+
				"&name3="+items[2].getName()+"&phone3="+items[2].getNumber()+
				"&name4="+items[3].getName()+"&phone4="+items[3].getNumber()+
				"&name5="+items[4].getName()+"&phone5="+items[4].getNumber();
		Utils.logData("phonebook url is "+url);
		MyVolley.requestJSONObject(url, obj -> {
            Utils.logData("phonebook response " + obj.toString());
            if(obj.optBoolean("isok", false)){
                response.onResponse(list);
            }else{
                myToast.showToast(FragmentBaseSettings.this.activity, ServerErrorCommands.getErrorCommand(activity, obj), true);
            }
        }, error -> {
            Utils.getErrorResponse(activity, error, LOG, myToast, "");
            Utils.logData("onErrorResponse");
            error.printStackTrace();
        }, new HashMap<>(),true, true);
	}
	
	/**
	 * Picks the app's own display language from Utils.getLanguages, tracking the selection by name
	 * in selectedLanguage.
	 */
	private void openDialogLanguages(){
		final Dialog d = new Dialog(activity, R.style.DialogTheme);
		d.setContentView(R.layout.custom_dialog_languages);

		ListView lv = (ListView) d.findViewById(R.id.lv_dialog_languages_list);
		listLanguages = Utils.getLanguages(activity);

		final LanguagesAdapter adapter = new LanguagesAdapter(activity, R.layout.custom_dialog_languages, listLanguages, false);

		selectedLanguage = ((SettingsActivity)activity).info.getLang();
		lv.setAdapter(adapter);

		// The name is stored rather than a code, because LanguagesAdapter compares names when
		// isWatchLanguage is false.
		lv.setOnItemClickListener((parent, view, position, id) -> {
			Utils.logData("item language clicked " + listLanguages.get(position).getName());
			selectedLanguage = listLanguages.get(position).getName();
			adapter.notifyDataSetChanged();
		});

		Button btnCancel = (Button) d.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(view -> d.dismiss());

		Button btnSave = (Button) d.findViewById(R.id.btn_save);
		// Save applies the language even when it is unchanged. In order, it applies it, stores it
		// under "language" in Preferences, closes the dialog, broadcasts "language_changed" and
		// asks the host to update its title, and a failing title update is only logged.
		btnSave.setOnClickListener(view -> {
			sendLanguageChange(selectedLanguage);
			Utils.logData("selected language is set to " + selectedLanguage);

			Preferences.putString(activity, "language", selectedLanguage);

			d.dismiss();
			getActivity().sendBroadcast(new Intent("language_changed"));
			try {
				((SettingsActivity) getActivity()).updateTitle();
			}catch(Exception e){
				e.printStackTrace();
			}
		});

		d.show();
	}
	
	/**
	 * Row adapter shared by the app and watch language dialogs. isWatchLanguage chooses whether a
	 * row is highlighted by comparing its name with selectedLanguage or its code with
	 * selectedWatchLanguage, both fields of the outer fragment.
	 */
	private class LanguagesAdapter extends ArrayAdapter<ItemLanguages>{
		Context context;
		List<ItemLanguages> list;
		Boolean isWatchLanguage;
		
		LanguagesAdapter(Context context, int resource, List<ItemLanguages> list,Boolean isWatchLanguage){
			super(context, resource, list);
			this.context = context;
			this.list = list;
			this.isWatchLanguage = isWatchLanguage;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Clears focus in the host each time a row is drawn. context must be an Activity, or
			// this cast throws.
			View view = ((Activity) context).getCurrentFocus();
			if (view != null) {
				view.clearFocus();
			}
			
			Utils.logData("currentLanguage is " + selectedLanguage);
			
			ItemLanguages l = list.get(position);
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, and convertView is not reused.
			View row = inflater.inflate(R.layout.item_languages, parent, false);

			final RelativeLayout rlBg = (RelativeLayout) row.findViewById(R.id.rl_language_bg);
			if(!isWatchLanguage){
				if(l.getName().equals(selectedLanguage)){
					rlBg.setBackgroundColor(activity.getResources().getColor(R.color.light_gray));
				}
				else
					rlBg.setBackgroundColor(activity.getResources().getColor(R.color.white));
			}else{
				if(selectedWatchLanguage.equals(String.valueOf(l.getCode())))
					rlBg.setBackgroundColor(activity.getResources().getColor(R.color.light_gray));
				else
					rlBg.setBackgroundColor(activity.getResources().getColor(R.color.white));
			}  			
			
	    	final TextView txtLanguage = (TextView) row.findViewById(R.id.txt_item_language);
	    	final ImageView ivLanguage = (ImageView) row.findViewById(R.id.iv_item_language);
	    	// A name equal to "SQ", ignoring case, is shown as "AL". Other names are shown
	    	// unchanged, and the item's stored name is not altered.
	    	String langText = l.getName().equalsIgnoreCase("SQ") ? "AL" : l.getName();
	    	txtLanguage.setText(langText);
	    	ivLanguage.setImageDrawable(l.getIvLanguage());
	    	return row;
		}
	}

	/**
	 * Stores the host activity that the rest of the class uses.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * Stops a ringtone preview when the fragment pauses. plr stays set, so Cancel or Save can
	 * still stop it later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(plr != null)
			plr.stopRingtone();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads watch data on every resume, so the rows reflect changes made from other screens.
		// A copy restored from saved state built no rows, so it has nothing to refresh.
		if(getView() != null)
			getNewDataAndRefreshUI();
	}

	/**
	 * Opens the contact picker for one dialog field, asking for READ_CONTACTS first when it is
	 * missing. kind names the dialog (9 for the three-number SOS dialog, 4 for the two-contact
	 * dialog) and position the field, and both are joined as decimal digits into the request code,
	 * so kind 9 and position 2 give 92.
	 */
	private void requestPermissionForContacts(int kind, int position)
	{
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			Utils.logData("check permission status 1");
			// When the platform says a rationale should be shown, Utils' permission-disabled
			// dialog opens instead of the request, and no picker opens.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
					Manifest.permission.READ_CONTACTS)) {

				Utils.logData("check permission status 2");
				Utils.openDialogPermissionDisabled(activity, "Contacts");

			} else {
				Utils.logData("check permission status 3");
				// No explanation needed, we can request the permission.
				int requestCode = Integer.parseInt(kind + "" + position);

				// The request code carries kind and position, so onRequestPermissionsResult can
				// open the picker with the same code once the permission is granted.
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.READ_CONTACTS;
				requestPermissions(permissions, requestCode);
			}
		} else {
			Utils.logData("check permission status 4");
			Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			Bundle outState = new Bundle();
			int rc = Integer.parseInt(kind + "" + position);
			// The code is stored under "saveInstance", the key onCreateView logs when it gets
			// saved state.
			outState.putInt("saveInstance", rc);
			Utils.logData("onSavedInstanceState code: " + rc);
			onSaveInstanceState(outState);

			try {
				// If no app can pick a contact, the exception is only printed and nothing opens.
				startActivityForResult(i, rc);
			} catch (ActivityNotFoundException e1) {

				e1.printStackTrace();
			}
		}
	}

	/**
	 * Routes a picked contact back to its field by the request code: the first digit picks the
	 * dialog and the rest picks the field. 92 fills etSos2, and 41 fills etSos1Number and
	 * etSos1Name. Spaces are removed, so "12 34" becomes "1234", and a result other than RESULT_OK
	 * changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		final String srcCode = String.valueOf(requestCode);
		if (srcCode.startsWith(String.valueOf(9)) ){
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = intent.getData();
				String number = Utils.retrieveContactNumber(contactData, activity);
				// Without a usable number, no field changes.
				if (number == null || number.equals("")) return;

				Utils.logData("number " + number + " trimed: " + number.replace(" ", "") + " requestCode: " + requestCode);
				String p_str = String.valueOf(requestCode).substring(1);


				final int p = Integer.parseInt(p_str);
				Utils.logData("Position is: " + p);

				// Each setText is wrapped in a try, so a field whose dialog was never opened only
				// logs the exception.
				switch (p) {
					case 1:
						try {
							etSos1.setText(number.replace(" ", ""));
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					case 2:
						try {
							etSos2.setText(number.replace(" ", ""));
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 3:
						try {
							etSos3.setText(number.replace(" ", ""));
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
				}
			}
		} else if (srcCode.startsWith(String.valueOf(4))){
			// The two-contact dialog takes both number and name from the picked contact.
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = intent.getData();
				String number = Utils.retrieveContactNumber(contactData, activity);
				String name = Utils.retrieveContactName(contactData, activity);

				// Number and name are handled separately, so a contact with only a name still
				// fills the name field.
				if (number != null && !number.equals("")) {

					Utils.logData("number " + number + " trimed: " + number.replace(" ", "") + " requestCode: " + requestCode);
					String p_str = String.valueOf(requestCode).substring(1);

					final int p = Integer.parseInt(p_str);
					Utils.logData("Position is: " + p);

					switch (p) {
						case 1:
							try {
								etSos1Number.setText(number.replace(" ", ""));
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case 2:
							try {
								etSos2Number.setText(number.replace(" ", ""));
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
					}
				}

				if (name != null && !name.equals("")) {
					Utils.logData("name " + name + " trimed: " + name.replace(" ", "") + " requestCode: " + requestCode);
					String p_str = String.valueOf(requestCode).substring(1);

					final int p = Integer.parseInt(p_str);
					Utils.logData("Position is: " + p);

					switch (p) {
						case 1:
							try {
								etSos1Name.setText(name.replace(" ", ""));
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case 2:
							try {
								etSos2Name.setText(name.replace(" ", ""));
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
					}
				}
			}
		}
	}

	/**
	 * Continues a request from requestPermissionForContacts. When READ_CONTACTS is granted for a
	 * code from either SOS dialog, the picker opens with the same request code, so
	 * onActivityResult routes the result to the same field. A denial is only logged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

		// When request is cancelled, the results array are empty
		Utils.logData("onRequestPermissionsResult activity");

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		final String code = String.valueOf(requestCode);
		// Codes are matched by their first digit, 9 or 4, and any other code is ignored here.
		if ((code.startsWith(String.valueOf(9)) || code.startsWith(String.valueOf(4)))){

			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission is granted
				Utils.logData("Permission is granted");
				Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);


				startActivityForResult(pickContact, requestCode);
				Utils.logData("picture 2");

			} else {
				Utils.logData("Permission is not granted");
			}
		}
	}
}
