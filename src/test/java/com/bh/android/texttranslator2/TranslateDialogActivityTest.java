/*
 * Exercises the translation dialog activity. Each test launches it with an intent, idles the main
 * looper, and then reads views from the latest dialog. The word comes from a search query, shared
 * text, or the stored word under main; it is shown trimmed and lowercased and is loaded into the
 * WebView as a dictionary URL chosen by its characters. Other tests cover speaking the word, the
 * ad banner's request, storing the chosen language, and three ways the dialog ends the activity.
 */
package com.bh.android.texttranslator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TranslateDialogActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TranslateDialogActivity open(Intent intent) {
        // setup runs the lifecycle through resume, and idling afterwards lets posted work, such as
        // showing the dialog, finish before any view is read.
        TranslateDialogActivity activity = Robolectric.buildActivity(TranslateDialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog dialog() {
        // Returns the dialog opened by the most recent open call, which matters for tests that
        // open more than once.
        return ShadowDialog.getLatestDialog();
    }

    private static String shownWord() {
        return ((TextView) dialog().findViewById(R.id.search_text)).getText().toString();
    }

    private static String loadedUrl() {
        // The WebView shadow returns the last URL passed to loadUrl.
        return shadowOf((WebView) dialog().findViewById(R.id.wv1)).getLastLoadedUrl();
    }

    @Test
    public void searchShowsAndLooksUpTheQuery() {
        open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " Hello World "));
        // The title is read from the appcompat alertTitle view, because the dialog is the support
        // library's AlertDialog.
        TextView title = dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.dialog_title), title.getText().toString());
        // " Hello World " is trimmed and lowercased to hello world, and the inner space becomes
        // %20 in the lookup URL.
        assertEquals("hello world", shownWord());
        assertEquals("http://www.dreye.com/mws/dict.php?w=hello%20world&ua=dc_cont", loadedUrl());

        // An empty query falls back to the stored word, and ACTION_WEB_SEARCH is handled the same
        // way as search.
        TranslatorConfigure.setTextString(app, "stored");
        open(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, ""));
        assertEquals("stored", shownWord());
    }

    @Test
    public void sharedWordOutsideBasicLatinUsesTheSecondDictionary() {
        // A word outside Basic Latin switches the lookup to the second dictionary, with the word
        // encoded by Uri.encode and left otherwise unchanged.
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "日本"));
        assertEquals("日本", shownWord());
        assertEquals("http://m.yeshj.com/d/jc/" + Uri.encode("日本"), loadedUrl());
    }

    @Test
    public void mainShowsTheCopiedWord() {
        TranslatorConfigure.setTextString(app, "Apple");
        open(new Intent(Intent.ACTION_MAIN));
        // The stored word Apple is shown lowercased as apple.
        assertEquals("apple", shownWord());
    }

    @Test
    public void speakSaysTheShownWord() {
        TranslateDialogActivity activity = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Hello"));
        dialog().findViewById(R.id.btn_speak).performClick();
        // mTextToSpeech is read straight from the activity, and its shadow records the last text
        // passed to speak.
        assertEquals("hello", shadowOf(activity.mTextToSpeech).getLastSpokenText());
    }

    @Test
    public void adBannerGetsARequest() {
        open(new Intent(Intent.ACTION_MAIN));
        // loadAd stores the request as the view's tag, so an AdRequest tag shows that a request
        // was made.
        assertTrue(dialog().findViewById(R.id.adView).getTag() instanceof AdRequest);
    }

    @Test
    public void chosenLanguageIsStored() {
        open(new Intent(Intent.ACTION_MAIN));
        Spinner spinner = dialog().findViewById(R.id.spinner_lang);
        // English sits at index 0 and is shown when nothing was stored; idling delivers the
        // selection callback that stores index 6.
        assertEquals("English", spinner.getSelectedItem());
        spinner.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, TranslatorConfigure.getTargetLanguageIndex(app));
    }

    private static void assertFinishesSoon(TranslateDialogActivity activity) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (about five seconds), idling the looper each time,
        // because finishing may come from posted or delayed work.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okBackKeyOrTouchOutsideEndTheActivity() throws InterruptedException {
        TranslateDialogActivity activity = open(new Intent(Intent.ACTION_MAIN));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFinishesSoon(activity);

        activity = open(new Intent(Intent.ACTION_MAIN));
        // The back key on the dialog must end the activity too.
        dialog().onBackPressed();
        assertFinishesSoon(activity);

        activity = open(new Intent(Intent.ACTION_MAIN));
        long now = SystemClock.uptimeMillis();
        // An ACTION_OUTSIDE event at -10, -10 lies outside the dialog's window, like a touch
        // beside the dialog.
        dialog().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertFinishesSoon(activity);
    }
}
