/*
 * EditText that intercepts key events before the input method handles them, letting the release of
 * the Back key go on unhandled.
 */
package com.elsazo.safewatch_kiddo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context)
    {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        Utils.logData("onKeyPreIme 1");
        // Back release returns false so normal handling continues; every other key goes through
        // dispatchKeyEvent and its result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            Utils.logData("onKeyPreIme 2");
            return false;
        }
        else
            return super.dispatchKeyEvent(event);
    }
}
