/*
 * Turns server reply messages into localized text for display. getErrorCommand pulls the message
 * out of a JSON reply whose "isok" is false, and getServerResponseMessage maps that exact message
 * to a string resource. Success messages, such as account creation, are mapped the same way, so
 * the result is not always an error.
 */
package com.elsazo.safewatch_kiddo;

import android.content.Context;

import org.json.JSONObject;

public class ServerErrorCommands {

    /**
     * Matching is exact and case-sensitive, so a message with different spacing, case or
     * punctuation falls through and is returned unchanged, in the server's wording. Checks run in
     * order and the first match wins.
     */
    public static String getServerResponseMessage(Context context, String err_message) {
        Utils.logData(err_message);
        if (err_message.equals("id not online")) {
            err_message = context.getString(R.string.id_not_online);
        } else if (err_message.equals("server busy try again later")) {
            err_message = context.getString(R.string.server_busy);
        } else if (err_message.equals("watch already registered")) {
            err_message = context.getString(R.string.watch_registered);
        } else if (err_message.equals("username already used")) {
            err_message = context.getString(R.string.username_taken);
        } else if (err_message.equals("pin code doesn't match")) {
            err_message = context.getString(R.string.security_code_error);
        } else if (err_message.equals("id not found")) {
            err_message = context.getString(R.string.id_not_found);
        } else if (err_message.equals("credentials doesn't match")) {
            err_message = context.getString(R.string.wrong_username_or_pass);
        } else if (err_message.equals("unauthorized")) {
            err_message = context.getString(R.string.unauthorized);
        } else if (err_message.equals("wrong parameters")) {
            err_message = context.getString(R.string.wrong_params);
        } else if (err_message.equals("pin code sent to watch")) {
            err_message = context.getString(R.string.security_code_send);
        } else if (err_message.equals("wrong id")) {
            err_message = context.getString(R.string.wrong_barcode);
        } else if (err_message.equals("cannot remove last watch")) {
            err_message = context.getString(R.string.last_watch_error);
        } else if (err_message.equals("this watchId is already assigned to your account")) {
            err_message = context.getString(R.string.already_registered);
        } else if (err_message.equals("User created successfully")) {
            err_message = context.getString(R.string.account_created);
        } else if (err_message.equals("successfully deleted")) {
            err_message = context.getString(R.string.account_deleted);
        } else if (err_message.equals("password changed")) {
            err_message = context.getString(R.string.pass_changed);
        } else if (err_message.equals("watch removed successfully")) {
            err_message = context.getString(R.string.watch_seccsesfully_removed);
        } else if (err_message.equals("watch added successfully")) {
            err_message = context.getString(R.string.watch_succsesfully_added);
        } else if (err_message.equals("watch deleared")) {
            err_message = context.getString(R.string.watch_removed);
        } else if (err_message.equals("Username must not contain whitespaces.")) {
            err_message = context.getString(R.string.username_intervals_error);
        } else if (err_message.equals("Username must be between 4 and 15 chars in length.")) {
            err_message = context.getString(R.string.username_length);
        } else if (err_message.equals("Password must not contain whitespaces.")) {
            err_message = context.getString(R.string.pass_intervals_error);
        } else if (err_message.equals("Password must be more then 5 chars.")) {
            err_message = context.getString(R.string.pass_length);
        } else if (err_message.equals("Passwords doesn't match.")) {
            err_message = context.getString(R.string.passwords_not_matching);
        } else if (err_message.equals("Phone number must not contain whitespaces.")) {
            err_message = context.getString(R.string.phone_number_intervals_error);
        } else if (err_message.equals("Phone number must contain only digits.")
                || err_message.equals("userPhone must contain only numbers")
                || err_message.equals("watchPhone must contain only numbers")) {
            // Three differently worded server messages about non-digit phone numbers all map to
            // one text.
            err_message = context.getString(R.string.phone_number_only_digits);
        } else if (err_message.equals("Watch ID must not contain whitespaces")) {
            err_message = context.getString(R.string.barcode_intervals_error);
        } else if (err_message.equals("Watch ID must contain only digits.")) {
            err_message = context.getString(R.string.barcode_only_digits);
        } else if (err_message.equals("Nickname must not be more then 50 chars.")) {
            err_message = context.getString(R.string.watch_nickaname_max_length);
        } else if (err_message.equals("max retries count reached")) {
            err_message = context.getString(R.string.max_retries_reached);
        } else if (err_message.equals("no match found")) {
            // "no match found" shares the text used for "wrong parameters".
            err_message = context.getString(R.string.wrong_params);
        } else if (err_message.equals("")) {
            // An empty message stays empty; this branch changes nothing.
            err_message = "";
        }
        return err_message;
    }

    /**
     * Returns "" when "isok" is true. Otherwise it uses the top-level "err" text, and looks for an
     * "err" inside a "data" object only when that text is missing or empty. Returns "" when
     * neither holds a message.
     */
    public static String getErrorCommand(Context context, JSONObject jsonObject) {
        try {
            // getBoolean throws when "isok" is absent or not boolean-like, and the catch turns
            // that into an empty result, the same as success.
            if (jsonObject.getBoolean("isok")) {
                return "";
            }
            // optString with a default keeps a missing key from throwing.
            String err_message = jsonObject.optString("err", "");
            if(!err_message.equals("")) {
                return ServerErrorCommands.getServerResponseMessage(context, err_message);
            } else {
                // optJSONObject returns null instead of throwing when "data" is absent or not an
                // object, hence the null check.
                JSONObject data = jsonObject.optJSONObject("data");
                if(data != null) {
                    err_message = data.optString("err", "");
                    if(!err_message.equals("")) {
                        return ServerErrorCommands.getServerResponseMessage(context, err_message);
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON failure is printed, and the method falls back to "".
            e.printStackTrace();
        }
        return "";
    }
}
