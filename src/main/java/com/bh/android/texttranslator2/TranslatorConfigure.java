/*
 * Runs the settings screen of a text translator and keeps its shared settings in one private
 * SharedPreferences file, with static helpers that the screen and other components can call with
 * any Context. The on/off image button flips a stored flag and starts or stops
 * TextTranslatorService to match. The language spinner sends its chosen position through a
 * Handler, which stores it as the target language index. The options menu opens an about dialog
 * with mail and social links, or a store search for more apps, and a static helper plays short
 * button sounds.
 */
package com.bh.android.texttranslator2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class TranslatorConfigure extends AppCompatActivity  {
    public static final boolean DBG = false;
	private static final String LOG_TAG = "BH_TranslatorConfigure";
	public static final int SOUND_PRESS_BUTTON = 1;
	public static final int SOUND_VIEW_MORE_APPS = 2;

    /**
     * Message code used only between the spinner listener and mHandler; any other code reaching
     * the handler is ignored.
     */
    private static final int EVENT_SET_PREFERRED_LANG = 1001;

    /**
     * Name of the single SharedPreferences file that every getter and setter below reads and
     * writes in private mode.
     */
    public static final String PREF = "TRANSLATE_PREF";
    public static final String PREF_LANGUAGE = "LANGUAGE_PREF";
    public static final String PREF_ENABLE_FUNTION = "ENABLE_FUNCTION_PREF";
    public static final String PREF_SETTING_OF_TEXT_STRING = "translator_text_string_key";
    public static final String PREF_SETTING_OF_TEMP_STRING = "translator_temp_string_key";
    public static final String PREF_SETTING_OF_ENABLE_INDICATOR = "translator_shortcut_indicator_enable_key";


	private static final int MENU_ITEM_ABOUT = 20;
	private static final int MENU_ITEM_VIEW_MORE_APPS = 3;

    /**
     * The order here is the stored language value: PREF_LANGUAGE holds a position in this array,
     * so reordering or inserting labels changes what already saved indexes mean.
     */
    public static final String[] mPreferredLangLabel = { "Chinese (Simplified)",
            "Chinese (Traditional)", "English", "French", "German", "Italian",
            "Japanese", "Korean","Spanish", "Portuguese"};

    /**
     * Assigned in onCreate; the handler, the menu listeners and the toggle all use it, so they
     * must not run before onCreate.
     */
    private Context mContext = null;

    // Forwards the selected language position to the handler, which stores it.
    AdapterView.OnItemSelectedListener mPreferredLangHandler = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            Message msg = new Message();
            msg.what = EVENT_SET_PREFERRED_LANG;
            msg.arg1 = pos;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    /**
     * Created as a field, so it is bound to the thread that builds the activity, and the language
     * write runs later from that thread's message queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_SET_PREFERRED_LANG:
                    setTargetLanguage(mContext, msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getTextString already sees the new value.
     */
    public static void setTextString(Context context, String textString) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sharePref.edit().putString(PREF_SETTING_OF_TEXT_STRING, textString).apply();
    }

    public static String getTextString(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sharePref.getString(PREF_SETTING_OF_TEXT_STRING, "");
    }


    public static void setTempString(Context context, String textString) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sharePref.edit().putString(PREF_SETTING_OF_TEMP_STRING, textString).apply();
    }

    public static String getTempString(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sharePref.getString(PREF_SETTING_OF_TEMP_STRING, "");
    }


    /**
     * Stores the flag before starting or stopping the service, so code reading isFunctionEnable
     * afterwards sees the new state.
     */
    public static void setFunctionEnable(Context context, boolean enable) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        sharePref.edit().putBoolean(PREF_ENABLE_FUNTION, enable).apply();
        if(enable) {
            context.startService(new Intent(context, TextTranslatorService.class));
        } else {
            context.stopService(new Intent(context, TextTranslatorService.class));
        }
    }

    /**
     * Defaults to false, so on a fresh install the toggle shows off and the service is not started
     * by this screen.
     */
    public static boolean isFunctionEnable(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sharePref.getBoolean(PREF_ENABLE_FUNTION, false);
    }


    public static void setTargetLanguage(Context context, int langIndex) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        sharePref.edit().putInt(PREF_LANGUAGE, langIndex).apply();
    }

    /**
     * Defaults to 2 when nothing is saved, which is "English" in mPreferredLangLabel.
     */
    public static int getTargetLanguageIndex(Context context) {
        SharedPreferences sharePref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sharePref.getInt(PREF_LANGUAGE, 2);
    }

	/**
	 * Builds a new about view and dialog on every click, filling the version text and turning the
	 * two labels into clickable links.
	 */
	private MenuItem.OnMenuItemClickListener mAbout = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
            LayoutInflater li = LayoutInflater.from(mContext);
            View textEntryView = li.inflate(R.layout.about, null);
            TextView appVersion = textEntryView.findViewById(R.id.app_version);
            appVersion.setText(getSoftwareVersion());

            TextView sendMail = textEntryView.findViewById(R.id.act_sendmail);
            SpannableString ss = new SpannableString(getText(R.string.sendmail).toString());
            // The span runs from 0 to the full length of the label, so the whole text is the link.
            ss.setSpan(new URLSpan("mailto:developer@mail.example"), 0, getText(R.string.sendmail).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sendMail.setText(ss);
            sendMail.setMovementMethod(LinkMovementMethod.getInstance());

            TextView facebook = textEntryView.findViewById(R.id.act_facebook);
            SpannableString ss1 = new SpannableString(getText(R.string.visitfacebook).toString());
            // FeatureList decides whether the link opens the social app or the web page.
            if(FeatureList.isFacebookAppExisted(mContext)) {
                ss1.setSpan(new URLSpan(mContext.getString(R.string.facebook_link_app)), 0, getText(R.string.visitfacebook).toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss1.setSpan(new URLSpan(mContext.getString(R.string.facebook_link_web)), 0, getText(R.string.visitfacebook).toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            facebook.setText(ss1);
            facebook.setMovementMethod(LinkMovementMethod.getInstance());

			new AlertDialog.Builder(mContext)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(R.string.app_name)
			.setView(textEntryView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();
			return true;
		}
	};

	/**
	 * Opens a store search through startActivitySafely, so a device without an app that handles
	 * this URI shows a toast instead of crashing.
	 */
	private MenuItem.OnMenuItemClickListener mMoreApps = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Uri uri = Uri.parse("market://search?q=pub:Sample_Publisher");
			Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivitySafely(launchIntent);
			return true;
		}
	};

    /**
     * Both items carry their own click listeners, so no onOptionsItemSelected override is needed;
     * returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ITEM_VIEW_MORE_APPS, 0, R.string.menu_more_apps)
                .setOnMenuItemClickListener(mMoreApps)
                .setAlphabeticShortcut('V')
                .setIcon(android.R.drawable.ic_menu_view);
        menu.add(0, MENU_ITEM_ABOUT, 0, R.string.menu_about)
                .setOnMenuItemClickListener(mAbout)
                .setAlphabeticShortcut('A')
                .setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }

    /**
     * Reads versionName from the package manager and falls back to "1.00" when the package lookup
     * throws.
     */
    private String getSoftwareVersion() {
        String appVersion = "1.00";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.v(LOG_TAG, packageInfo.versionName);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Package name not found", e);
        }
        return appVersion;
    }

    /**
     * Any sound code other than the two constants plays nothing; MediaPlayer.create can also
     * return null, which the null check below covers.
     */
    public static void playSound(Context context, int sound) {
        MediaPlayer mp = null;
        switch (sound) {
            case SOUND_PRESS_BUTTON:
                mp = MediaPlayer.create(context, R.raw.info);
                break;

            case SOUND_VIEW_MORE_APPS:
                mp = MediaPlayer.create(context, R.raw.ohya);
                break;

            default:
                break;
        }

        if (mp!= null) {
            // Releases the player when playback ends, since each call makes a new MediaPlayer and
            // nothing else keeps a reference to it.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }

    private ImageButton mEnableTranslatorCB = null;

    /**
     * Sets the button image from the stored flag, or from its opposite when reverseState is true.
     * The click handler calls it with true before flipping the flag: if the flag is enabled, the
     * image turns to off, then setFunctionEnable(false) stores the matching state.
     */
    private void reverseToggleState(boolean reverseState) {
        if(isFunctionEnable(mContext)) {
            if(reverseState) {
                mEnableTranslatorCB.setImageResource(R.drawable.pic_toggle_off);
            } else {
                mEnableTranslatorCB.setImageResource(R.drawable.pic_toggle_on);
            }
        } else {
            if(reverseState) {
                mEnableTranslatorCB.setImageResource(R.drawable.pic_toggle_on);
            } else {
                mEnableTranslatorCB.setImageResource(R.drawable.pic_toggle_off);
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;

        getSoftwareVersion();


        setContentView(R.layout.translator_configure);

        // Stored in a field because reverseToggleState, called from onResume and the click
        // listener, sets its image.
        mEnableTranslatorCB =  findViewById(R.id.button_toggle);
        View.OnClickListener mTranslaterClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reverseToggleState(true);
                // Reads the current flag and stores its negation, which also starts or stops the
                // service.
                setFunctionEnable(mContext, !isFunctionEnable(mContext));
            }
        };
        mEnableTranslatorCB.setOnClickListener(mTranslaterClicked);

        Spinner preferredLang = findViewById(R.id.spinner_lang);
        preferredLang.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPreferredLangLabel));
        // Restores the saved index before the listener is attached, so this call itself does not
        // go through mHandler.
        preferredLang.setSelection(getTargetLanguageIndex(mContext));
        preferredLang.setOnItemSelectedListener(mPreferredLangHandler);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Redraws the toggle from the stored flag each time the screen returns, so a flag changed
        // elsewhere shows correctly.
        reverseToggleState(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


    /**
     * Adds FLAG_ACTIVITY_NEW_TASK, then catches ActivityNotFoundException so a missing target
     * activity ends in a short toast and a log entry rather than a crash.
     */
    void startActivitySafely(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Log.e(LOG_TAG, "Secret Setter does not have the permission to launch " + intent +
                    ".Make sure to create a MAIN intent-filter for the corresponding activity" +
                    "or use the exported attribute for this activity");
        }
    }

}
