/*
 * Chat tab for the current watch: onCreateView builds a list on the shared adapter, registers a
 * receiver for "chat" broadcasts and loads the chat, and each broadcast reloads it. getChat
 * replaces the whole list with the server answer, and sendMessage sends the text and then calls
 * getChat, so a sent message appears in the server's copy of the chat. The static adapter also
 * marks that the view exists: onDestroyView nulls it and unregisters the receiver, and getChat
 * drops answers that come after that.
 */
package com.elsazo.safewatch_kiddo.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.elsazo.safewatch_kiddo.CustomToast;
import com.elsazo.safewatch_kiddo.R;
import com.elsazo.safewatch_kiddo.ServerErrorCommands;
import com.elsazo.safewatch_kiddo.Utils;
import com.elsazo.safewatch_kiddo.activities.BaseTabsActivity;
import com.elsazo.safewatch_kiddo.adapters.ChatAdapter;
import com.elsazo.safewatch_kiddo.items.ItemMessage;
import com.elsazo.safewatch_kiddo.volley.MyVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the chat of the current watch and sends the parent's text messages to it. The chat is
 * loaded when the view is built and again on every "chat" broadcast.
 */
public class FragmentChat extends Fragment {

    /**
     * Tag passed to Utils.getErrorResponse on failed requests.
     */
    private final String LOG = "FragmentChat";

    /**
     * Set while the chat view exists and null otherwise; MyFirebaseMessagingService broadcasts
     * "chat" only while it is set.
     */
    public static ChatAdapter adapter;

    private Activity activity;
    private CustomToast myToast;
    /**
     * Owned by the fragment and shared with the adapter; getChat changes it in place and then
     * notifies the adapter.
     */
    private ArrayList<ItemMessage> list = new ArrayList<>();
    private EditText etMessage;

    // Registered in onCreateView and removed in onDestroyView
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "chat" broadcast triggers a full reload; the intent's contents are not read.
            getChat();
        }
    };

    public FragmentChat() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View focus = activity.getCurrentFocus();
        if (focus != null)
            focus.clearFocus();

        myToast = new CustomToast();
        View v = inflater.inflate(R.layout.fragment_chat, container, false);

        ListView lvChat = v.findViewById(R.id.lv_chat);
        // A new adapter is built over the same list, so earlier messages show until the reload
        // arrives.
        adapter = new ChatAdapter(activity, 0, list);
        lvChat.setAdapter(adapter);

        etMessage = v.findViewById(R.id.et_chat_message);
        Button btnSend = v.findViewById(R.id.btn_chat_send);
        btnSend.setOnClickListener(view -> sendMessage());

        // Registered on the activity and removed in onDestroyView; both steps must stay paired.
        activity.registerReceiver(receiver, new IntentFilter("chat"));
        getChat();
        return v;
    }

    @Override
    public void onDestroyView() {
        // Nulling the adapter first makes answers still in flight skip the update.
        adapter = null;
        try {
            // Exceptions are ignored, so a receiver that is no longer registered does not stop the
            // view from being destroyed.
            activity.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    // Answer: {"isok":true,"data":[{"sender","type","text","date"}]}, oldest message first
    private void getChat() {
        String url = Utils.baseUrl + "watch/chat?id=" + Utils.getWatchId();
        MyVolley.requestJSONObject(url, response -> {
            JSONArray data = response.optJSONArray("data");
            // A refused answer, a missing "data" array or a destroyed view all return silently,
            // with no toast.
            if (!response.optBoolean("isok", false) || data == null || adapter == null)
                return;
            // Clearing before refilling avoids duplicates; messages keep the server's order.
            list.clear();
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.optJSONObject(i);
                ItemMessage message = new ItemMessage();
                // Missing keys become empty strings rather than failing.
                message.setSender(obj.optString("sender", ""));
                message.setType(obj.optString("type", ""));
                message.setMessageText(obj.optString("text", ""));
                message.setDate(obj.optString("date", ""));
                list.add(message);
            }
            adapter.notifyDataSetChanged();
        }, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
    }

    private void sendMessage() {
        String text = etMessage.getText().toString().trim();
        // Blank input is not sent.
        if (text.equals(""))
            return;
        try {
            // If encoding fails, the raw text is sent.
            text = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = Utils.baseUrl + "watch/chat/send?id=" + Utils.getWatchId() + "&text=" + text;
        MyVolley.requestJSONObject(url, response -> {
            if (response.optBoolean("isok", false)) {
                // The field is cleared only on success, so refused text stays for another try.
                etMessage.setText("");
                getChat();
            } else {
                myToast.showToast(activity, ServerErrorCommands.getErrorCommand(activity, response), true);
            }
        }, error -> Utils.getErrorResponse(activity, error, LOG, myToast, ""), new HashMap<>(), true, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host context is an Activity.
        activity = (Activity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Records tab 2 so BaseTabsActivity can reopen on this tab.
        if (isVisibleToUser)
            BaseTabsActivity.startPosition = 2;
        super.setUserVisibleHint(isVisibleToUser);
    }
}
