/*
 * Shows a dictionary dialog for one piece of text and finishes the activity once that dialog is
 * gone. The text comes from a search intent's query, from a SEND intent's EXTRA_TEXT, or else from
 * the text the clipboard service last stored in TranslatorConfigure. showTranslator builds a view
 * holding a WebView lookup page, a target-language spinner, a speak button and an ad, then shows
 * it in an AlertDialog. A main-thread Handler drives the rest: EVENT_TRANSLATE_START posts the
 * goToTranslate runnable, and WM_FINISH, sent by a background thread that polls the dialog, ends
 * the activity. The TextToSpeech engine is created in onCreate and shut down in onDestroy.
 */
package com.bh.android.texttranslator2;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class TranslateDialogActivity extends AppCompatActivity {
	
	/* Log */
	private final boolean DBG = FeatureList.DBG;
	private final String LOG_TAG = "BH_" + getClass().getSimpleName();
	
	/**
	 * Set at the start of onCreate, before any view or listener that uses it can run.
	 */
	private Context mContext = null;
	
	/* Handler events */
	private final int EVENT_TRANSLATE_START = 1002;
	private final int EVENT_TRANSLATE_DONE = 1003;
	private final int WM_FINISH = 2001;
	private final int EVENT_SET_SOURCE_TEXT = 1001;
	
	/* Source Text */
	public static String mSourceText = null;
	
	/* handler_instance  */
	private Handler mHandler = new Handler() {		
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The runnable is posted back to this same handler, so it runs later on the main
            // thread rather than inside this dispatch.
            case EVENT_TRANSLATE_START:
            	post(mGoToTranslate);
            	break;
            // The default result string arrives in msg.obj, and this case takes no action on it.
            case EVENT_TRANSLATE_DONE:
            	break;
            // Sent by the polling thread in showTranslator. finish() is called here so that it
            // runs on the main thread.
            case WM_FINISH:
            	finish();
            	break;
            default:
            	break;
            }
        }
	};
	
	AdapterView.OnItemSelectedListener mPreferredLangHandler = 
			new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long id) {
			// The spinner's adapter is built from TranslatorConfigure.mPreferredLangLabel, so the
			// position is stored as an index into that same list. Each selection then restarts the
			// translate cycle.
			TranslatorConfigure.setTargetLanguage(mContext, pos);
			Message msg = new Message();
        	msg.what = EVENT_TRANSLATE_START;
        	mHandler.sendMessage(msg);
    	}
    	
    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {}
	};
	
	TextToSpeech mTextToSpeech = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.tranlate_dialog_activity);
		if(mTextToSpeech == null) {
			mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
		        @Override
		        public void onInit(int status) {
		            // Sets US English once the engine calls back, whatever status value it passes.
		            mTextToSpeech.setLanguage(Locale.US);
		        }
		    });
		}
		
		getSupportActionBar().hide();
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		Intent intent = getIntent();
		String action = intent != null ? intent.getAction() : null;
		/*
		 * Just process search words when this intent is coming soon.
		 * filt out the useless intent
		 */
		if (Intent.ACTION_WEB_SEARCH.equals(action) || Intent.ACTION_SEARCH.equals(action)) {
			String content = intent.getStringExtra(SearchManager.QUERY);
			if (!TextUtils.isEmpty(content) && content != null) {
				showTranslator(content);
				// Returning here keeps the fallback below from opening a second dialog.
				return;
			}
		} else if (Intent.ACTION_SEND.equals(action)) {
			CharSequence extraText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			String content = extraText != null ? extraText.toString() : null;
			if (!TextUtils.isEmpty(content) && content != null) {
				showTranslator(content);
				return;
			}
		}
		// This is the trimmed clipboard text that TextTranslatorService saves with setTextString
		// when it sees new copied text.
		String copyText = TranslatorConfigure.getTextString(this);
		showTranslator(copyText);
	}	
	
	@Override
    protected void onResume() {
        super.onResume();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the engine created in onCreate, which the speak button relies on while the
		// dialog is open.
		mTextToSpeech.shutdown();
		super.onDestroy();
	}
	
	/**
	 * Shows the dictionary dialog for the given text and finishes the activity once it is dismissed.
	 * @param text
	 */
	private void showTranslator(final String text) {
		
		// The text shown, spoken and looked up is normalised first, so "  Hello " becomes "hello".
		final String copyText = text.trim().toLowerCase();
		
	    LayoutInflater factory = LayoutInflater.from(mContext);
		final View textEntryView = factory.inflate(R.layout.translate_dialog, null);
		TextView searchText = textEntryView.findViewById(R.id.search_text);
		searchText.setText(copyText);
		View btnSpeak = textEntryView.findViewById(R.id.btn_speak);
	    btnSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From API 21 onward the four-argument speak is used, with a null utterance id.
				// Older releases use the three-argument form. QUEUE_FLUSH drops any speech still
				// queued.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mTextToSpeech.speak(copyText, TextToSpeech.QUEUE_FLUSH, null, null);
				} else {
					mTextToSpeech.speak(copyText, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});
	    AdView mAdView = textEntryView.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    Spinner preferredLang = textEntryView.findViewById(R.id.spinner_lang);
	    preferredLang.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, TranslatorConfigure.mPreferredLangLabel));
	    // The stored index selects the current language before the listener is attached.
	    preferredLang.setSelection(TranslatorConfigure.getTargetLanguageIndex(mContext));
	    preferredLang.setOnItemSelectedListener(mPreferredLangHandler);
		
		WebView wv = textEntryView.findViewById(R.id.wv1);
		wv.setVisibility(View.VISIBLE);
		wv.clearHistory();
	    boolean ascii_only = true;
	    // Picks the lookup site by character block. "hello" stays in BASIC_LATIN and uses the
	    // first URL, while "café" fails on 'é' (Latin-1 Supplement) and uses the second. An empty
	    // string skips the loop and counts as ASCII.
	    for(char c: copyText.toCharArray()) {
	        if (Character.UnicodeBlock.of(c) != Character.UnicodeBlock.BASIC_LATIN) {
	            ascii_only = false;
	            break;
	        }
	    }
	    if(ascii_only) {
			String DEF_SERVER_FINAL = "&ua=dc_cont";
			String DEF_SERVER_URL = "http://www.dreye.com/mws/dict.php?w=";
			// Uri.encode escapes the word for the query string, so "good day" becomes
			// "good%20day".
			String finalURL = DEF_SERVER_URL + Uri.encode(copyText) + DEF_SERVER_FINAL;
			wv.loadUrl(finalURL);
		} else {
			String DEF_SERVER_JAP_URL = "http://m.yeshj.com/d/jc/";
			String finalURL = DEF_SERVER_JAP_URL + Uri.encode(copyText);
			wv.loadUrl(finalURL);
		}
		wv.getSettings().setBuiltInZoomControls(true);
		
		// The field is assigned before the polling thread starts, since that thread reads mDialog.
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setTitle(R.string.dialog_title);
		mDialog.setView(textEntryView);
		// setCanceledOnTouchOutside(true) makes the dialog cancelable again, so the back key, a touch
		// outside or the OK button each end in a dismissal, which the polling thread detects.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, 
				getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		mDialog.show();
		
		// Starts the first translate cycle for the newly shown dialog.
		Message msg = new Message();
    	msg.what = EVENT_TRANSLATE_START;
    	mHandler.sendMessage(msg); 
    	
		// Checks isShowing once every DEFAULT_POLLING_TIME ms, so the activity finishes up to
		// about a second after the dialog closes. Each call to showTranslator starts its own
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {				
				while(mDialog.isShowing()) {
					try {
						// An interrupt is only logged, and the loop keeps polling while the dialog
						// shows.
						Thread.sleep(DEFAULT_POLLING_TIME);
					} catch (InterruptedException e) {
						Log.e(LOG_TAG, e.toString());
						e.printStackTrace();
					}
				}
				/* the dialog is gone, so finish the activity */
				Message msg = new Message();
				msg.what = WM_FINISH;
				mHandler.sendMessage(msg);
			}
		}).start();
		
	}
	
	/**
	 * Polling interval in milliseconds used by the dialog watcher thread.
	 */
	private final int DEFAULT_POLLING_TIME = 1000;	
	private AlertDialog mDialog = null;
	
	/**
	 * Posts the default translation result.
	 */
	private final class goToTranslate implements Runnable {				
		@Override
		public void run() {
				String translatedText = getString(R.string.translate_default_result);
				Message msg = new Message();
				msg.what = EVENT_TRANSLATE_DONE;
				msg.obj = translatedText;
				mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * A single instance is reused for every EVENT_TRANSLATE_START.
	 */
	private goToTranslate mGoToTranslate = new goToTranslate();
}
