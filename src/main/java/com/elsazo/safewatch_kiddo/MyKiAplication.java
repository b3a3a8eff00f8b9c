/*
 * Application subclass that initialises MyVolley with the application at startup and holds one
 * global flag.
 */
package com.elsazo.safewatch_kiddo;

import android.app.Application;

import com.elsazo.safewatch_kiddo.volley.MyVolley;

public class MyKiAplication extends Application{

	public static boolean isSupportDialogOpened;

	@Override
	public void onCreate() {
		super.onCreate();

		MyVolley.init(this);
	}
}
