package com.bh.android.texttranslator2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;

public class TextTranslatorService extends Service {

	private final String LOG_TAG = "BH_" + getClass().getSimpleName();
    private final boolean DBG = FeatureList.DBG;

    private static final int MAX_RECENT_TASKS = 2;
    public static final String EXTRA_KEY_TRANSLATE = "translate";    
    private static CharSequence mText = null;
    /**
     * Static so the static setMood can reach it; it is fetched lazily from whichever context calls
     * first.
     */
    private static NotificationManager  mNotificationManager = null;

	private checkClipboardLooper mCheckingLooper = new checkClipboardLooper();
    private Handler mHandler = null;
    private boolean enableLooper = false;
    private ClipboardManager mClipboardManager = null;
    /**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		TextTranslatorService getService() {
			// Return this instance of LocalService so clients can call public methods
			return TextTranslatorService.this;
		}
	}

	/**
	 * Polls the clipboard for newly copied text.
	 */
	private final class checkClipboardLooper implements Runnable {
		@Override
		public void run() {
			checkingClipboard();
		}
	}

	/**
	 * Runs on mHandler's thread and reschedules itself every 3000 ms while enableLooper is true.
	 * After onDestroy clears the flag, at most one more run happens.
	 */
	private void checkingClipboard() {
		/* get text from clipboards to determine if has strings */
		mText = mClipboardManager.getText();
		// The temp string holds the last raw clipboard text, so the same copy is announced only
		// once. The string kept for translation is trimmed, e.g. "  word " is stored as "word".
		if (mText != null && !"".equals(mText) && 
				!TranslatorConfigure.getTempString(this).equals(mText.toString())) {
			TranslatorConfigure.setTempString(this, mText.toString());
			TranslatorConfigure.setTextString(this, mText.toString().trim());
			setMood(R.drawable.icon_48x48, getString(R.string.label_text) +
					" [" + mText.toString() + "] " + 
					getString(R.string.msg_a_new_word), true, this);
		}
		if(enableLooper) {
			int DEFALUT_INTERVAL = 3000;
			mHandler.postDelayed(mCheckingLooper, DEFALUT_INTERVAL);
		}
	}
	
	/**
	 * set current thread as high priority
	 */
	private void setCurrentPriority() {
		// Both calls target the calling thread: the first implicitly, the second through myTid().
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
	}

	@Override
	public void onCreate() {
		/* 0. set my priority */
		setCurrentPriority();
		
		/* 1. notification Manager */
		if(mNotificationManager ==  null) {
			mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		}	
		
		/* 2. ClipboardManager */
		if(mClipboardManager == null) {
			mClipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
			// Clearing the clipboard at start means text copied before the service started is
			// never announced.
			mClipboardManager.setText(null);
		}
		
		/* 3. launch clipboard looper */
		enableLooper = true;
		mHandler = new Handler();
		mHandler.post(mCheckingLooper);
	}

	@Override
	public void onDestroy() {
		enableLooper = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Show a status bar notification about the newly copied word
	 * @param moodId
	 * @param newWordString
	 * @param showTicker
	 * @param context
	 */
	static void setMood(int moodId, String newWordString, boolean showTicker, Context context) {
        String ticker = showTicker ? newWordString : null;
        Notification notification = new Notification(moodId, ticker, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent();
        intent.setClass(context, TranslateDialogActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // Tapping the notification opens TranslateDialogActivity with ACTION_MAIN, so it falls
        // back to the stored text string.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(true)
			.setTicker(context.getString(R.string.label_text) +
					" [" + mText.toString() + "] " + 
					context.getString(R.string.msg_a_new_word))
			.setContentTitle(context.getText(R.string.app_name))
			.setContentText(context.getString(R.string.label_text) +
					" [" + mText.toString() + "] " + 
					context.getString(R.string.msg_a_new_word))
			.setSmallIcon(R.drawable.ic_notify)
			.setContentIntent(contentIntent)
			.setOngoing(true);
		notification = builder.build();
        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // cancelAll followed by notify with the fixed id R.layout.translator_configure keeps at
        // most one notification from this app; it also removes any other notification this app
        // posted.
        mNotificationManager.cancelAll();
        mNotificationManager.notify(R.layout.translator_configure, notification);
    }
	
	/* In the same process, just return a concrete implementation of Binder */
	private final IBinder mBinder = new LocalBinder();

}
