/*
 * Listens for boot completion and package add or replace broadcasts, and re-applies the translator
 * function's stored enabled state through TranslatorConfigure. Both paths only call
 * setFunctionEnable(context, true) when isFunctionEnable already reports true, so a disabled
 * function is left untouched. isIndicatorEnable separately reads the shortcut indicator flag from
 * the private "TRANSLATE_PREF" preferences file.
 */
package com.bh.android.texttranslator2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

/**
 * Re-enables the translator function after boot and after this package is installed or replaced.
 */
public class TextTranslatorReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "BH_" + TextTranslatorReceiver.class.getSimpleName();
	
	/* Update broadcast unit testing */
	public static final String INTENT_OF_BOOT_COMPLETED_TEST = "bh.android.intent.action.BOOT_COMPLETED_TEST";	
	/**
	 * Key of the indicator flag inside the "TRANSLATE_PREF" preferences file. A missing entry
	 * reads as false.
	 */
	private static final String SETTING_OF_ENABLE_INDICATOR = "translator_shortcut_indicator_enable_key";
	public static final String INTENT_OF_TOGGLE_TRANSLATOR_SHORTCUT_INDICATOR = "bh.android.intent.action.TOGGLE_TRANSLATOR_SHORTCUT_INDICATOR";
	
	/**
	 * Copied from FeatureList.DBG, which is false, so every log call guarded by it is skipped.
	 */
	private static boolean DBG = FeatureList.DBG;
	
	public TextTranslatorReceiver() {
		if(DBG) Log.v(LOG_TAG, "OoO Constructor");		
		if(DBG) Log.v(LOG_TAG, "OoO newHandler");
		// The no-argument Handler constructor binds to the calling thread's Looper and throws if
		// that thread has none.
		new Handler();
	}
	
	public static boolean isIndicatorEnable(Context context) {		
		boolean ret = false;
		SharedPreferences pref = context.getSharedPreferences("TRANSLATE_PREF", Context.MODE_PRIVATE);
		ret = pref.getBoolean(SETTING_OF_ENABLE_INDICATOR, false);
		if(DBG) Log.d(LOG_TAG, "OoO Current IndicatorEnable(" + ret);
		return ret;
	}
	
	public void init(Context context) {
		if(DBG) Log.d(LOG_TAG, "OoO init");
	}
	
	@Override	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(DBG) Log.d(LOG_TAG, "OoO onReceiveIntent " + action);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)){
			// The stored state is read and then written back as true, so the enabling work is
			// redone after a reboot without turning on a function the user had disabled.
			if(TranslatorConfigure.isFunctionEnable(context)) { 
				if(DBG) Log.d(LOG_TAG, "OoO Enabling Function");
				TranslatorConfigure.setFunctionEnable(context, true);	
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED) || action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// For package broadcasts the data URI has the form "package:<name>", so the
			// scheme-specific part is the package name. Any name that contains this app's package
			// string passes the test.
			if (intent.getData().getSchemeSpecificPart().contains("com.bh.android.texttranslator2")) {
				/* restore the enabled function */
				if(TranslatorConfigure.isFunctionEnable(context)) {
					TranslatorConfigure.setFunctionEnable(context, true);	
				}
			}
		} 

	}
}
