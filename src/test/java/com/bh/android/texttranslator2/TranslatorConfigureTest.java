/*
 * Tests the launcher configuration activity and its static helpers. The on/off toggle stores the
 * enable flag, swaps its picture, and starts or stops the watcher service. Other tests cover the
 * target-language spinner, the options menu's more-apps and about entries, and playSound's choice
 * of raw file. launch resolves the package's launch intent, asserts that it names this activity,
 * builds the activity through resume and idles the looper. Pictures are compared by the resource
 * id the drawable shadow records.
 */
package com.bh.android.texttranslator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslatorConfigureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TranslatorConfigure launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Guards that the manifest's launcher is this activity, so every test starts it the way
        // the home screen would.
        assertEquals(TranslatorConfigure.class.getName(), launch.getComponent().getClassName());
        TranslatorConfigure activity = Robolectric.buildActivity(TranslatorConfigure.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int toggleImage(TranslatorConfigure activity) {
        ImageButton toggle = activity.findViewById(R.id.button_toggle);
        // For example, the result is R.drawable.pic_toggle_off before the toggle has ever been
        // pressed.
        return shadowOf(toggle.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherShowsStoredToggleState() {
        // With no stored flag the toggle shows off; after true is committed, a second launch reads
        // it and shows on.
        assertEquals(R.drawable.pic_toggle_off, toggleImage(launch()));
        app.getSharedPreferences(TranslatorConfigure.PREF, 0).edit()
                .putBoolean(TranslatorConfigure.PREF_ENABLE_FUNTION, true).commit();
        assertEquals(R.drawable.pic_toggle_on, toggleImage(launch()));
    }

    @Test
    public void toggleSwitchesFlagPictureAndService() {
        TranslatorConfigure activity = launch();
        View toggle = activity.findViewById(R.id.button_toggle);

        // The first click turns the flag on, swaps to the on picture and starts the service; the
        // second click reverses all three and stops it.
        toggle.performClick();
        assertTrue(TranslatorConfigure.isFunctionEnable(app));
        assertEquals(R.drawable.pic_toggle_on, toggleImage(activity));
        assertEquals(TextTranslatorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        toggle.performClick();
        assertFalse(TranslatorConfigure.isFunctionEnable(app));
        assertEquals(R.drawable.pic_toggle_off, toggleImage(activity));
        assertEquals(TextTranslatorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void chosenLanguageIsStoredAndShown() {
        Spinner spinner = launch().findViewById(R.id.spinner_lang);
        assertEquals("English", spinner.getSelectedItem());

        // Index 6 is stored, and a fresh launch reads it back and selects Japanese.
        spinner.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, TranslatorConfigure.getTargetLanguageIndex(app));
        Spinner reopened = launch().findViewById(R.id.spinner_lang);
        assertEquals("Japanese", reopened.getSelectedItem());
    }

    @Test
    public void moreAppsSearchesTheMarketOrSaysNoActivity() {
        TranslatorConfigure activity = launch();
        // Menu item id 3 is the more-apps entry, whose market search intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(3, 0);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://search?q=pub:Sample_Publisher"), market.getData());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the second try must show the activity_not_found toast.
        shadowOf(app).checkActivities(true);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(3, 0);
        assertEquals(app.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    private String aboutLink(TranslatorConfigure activity, int viewId) {
        // Menu item id 20 opens the about dialog, and the URL of the first URLSpan in the chosen
        // link view's text is returned.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(20, 0);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TextView link = shadowOf(about).getView().findViewById(viewId);
        // Throws an index error if the link text carries no URLSpan.
        return ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL();
    }

    @Test
    public void aboutShowsVersionMailAndFacebookLink() {
        TranslatorConfigure activity = launch();
        // While nothing resolves the app link, the facebook entry links to the web address.
        assertEquals(app.getString(R.string.facebook_link_web), aboutLink(activity, R.id.act_facebook));
        View about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The about view also shows the version text, expected to be 2.0.
        assertEquals("2.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("mailto:developer@mail.example", aboutLink(activity, R.id.act_sendmail));

        String appLink = app.getString(R.string.facebook_link_app);
        // Once a resolver is registered for a view intent on the app link, the about dialog links
        // to the app link instead.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)), facebook);
        assertEquals(appLink, aboutLink(activity, R.id.act_facebook));
    }

    @Test
    public void playSoundPicksTheRawFile() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source reports a 100 ms duration and no preparation delay, so players can
        // prepare and start. The create listener collects each player's shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));

        TranslatorConfigure.playSound(app, TranslatorConfigure.SOUND_PRESS_BUTTON);
        TranslatorConfigure.playSound(app, TranslatorConfigure.SOUND_VIEW_MORE_APPS);
        // Sound id 99 matches neither constant and creates no player, so two players are recorded:
        // press-button plays raw info, and view-more-apps plays raw ohya.
        TranslatorConfigure.playSound(app, 99);

        assertEquals(2, players.size());
        assertEquals(R.raw.info, players.get(0).getSourceResId());
        assertEquals(R.raw.ohya, players.get(1).getSourceResId());
        for (ShadowMediaPlayer player : players) {
            // Each recorded player must have been started, not just created.
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }
}
