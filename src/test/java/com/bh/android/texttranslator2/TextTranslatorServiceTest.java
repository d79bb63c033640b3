/*
 * Checks the clipboard-watching service and its boot receiver under Robolectric, moving the main
 * looper's clock by hand so that timed work runs step by step. The helpers put plain text on the
 * system clipboard, idle the main looper for a number of seconds, and build the expected
 * announcement from string resources. Another helper fetches the posted notification after
 * asserting that exactly one exists. The tests cover storing and announcing a new copy, the
 * notification's tap target, and whether boot and package broadcasts start the service, depending
 * on the stored enable flag.
 */
package com.bh.android.texttranslator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TextTranslatorServiceTest {

    /**
     * The runner gives each test a fresh application, so these system services and the shared
     * preferences start empty for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void copy(String text) {
        // A null label makes a clip that holds only the text, and it replaces whatever primary
        // clip was there.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    private static void advance(int seconds) {
        // idleFor with zero seconds runs only the tasks already due, which is still enough to
        // deliver a broadcast that was just sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String announcement(String copied) {
        // For banana this gives the label_text string, then " [banana] ", then msg_a_new_word; the
        // copied text is quoted untrimmed.
        return app.getString(R.string.label_text) + " [" + copied + "] " + app.getString(R.string.msg_a_new_word);
    }

    private Notification posted() {
        assertEquals(1, shadowOf(notifications).size());
        // The test expects the service to post under the id R.layout.translator_configure.
        return shadowOf(notifications).getNotification(R.layout.translator_configure);
    }

    @Test
    public void newlyCopiedWordIsStoredAndAnnouncedOnce() {
        // Text that is already on the clipboard when the service is created must not be announced,
        // so nothing is posted after creation.
        copy("copied before");
        ServiceController<TextTranslatorService> service = Robolectric.buildService(TextTranslatorService.class).create();
        advance(0);
        assertEquals(0, shadowOf(notifications).size());

        // The surrounding spaces show the split: the raw clip is stored as the temp string and the
        // trimmed word as the text string, while the announcement quotes the raw clip.
        copy("  Apple ");
        advance(3);
        assertEquals("  Apple ", TranslatorConfigure.getTempString(app));
        assertEquals("Apple", TranslatorConfigure.getTextString(app));
        Notification apple = posted();
        assertEquals(app.getString(R.string.app_name), apple.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(announcement("  Apple "), apple.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After three more seconds with the clipboard unchanged, assertSame requires the very same
        // Notification object to still be the only one.
        advance(3);
        assertSame(apple, posted());

        // A different clip replaces the stored word and updates the notification under the same
        // id, so the count stays at one.
        copy("banana");
        advance(3);
        assertEquals("banana", TranslatorConfigure.getTextString(app));
        assertEquals(announcement("banana"), posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // An empty clipboard is ignored and the last word stays stored.
        clipboard.clearPrimaryClip();
        advance(3);
        assertEquals("banana", TranslatorConfigure.getTextString(app));

        // Once the service is destroyed, a later copy, even after nine seconds, must not reach the
        // stored word.
        service.destroy();
        advance(3);
        copy("cherry");
        advance(9);
        assertEquals("banana", TranslatorConfigure.getTextString(app));
    }

    @Test
    public void tappingTheNotificationOpensTheDialogOnMain() throws Exception {
        Robolectric.buildService(TextTranslatorService.class).create();
        copy("Apple");
        advance(3);
        // Sending the content intent acts like a tap, and the resulting activity start is recorded
        // on the application.
        posted().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TranslateDialogActivity.class.getName(), opened.getComponent().getClassName());
        // The dialog is opened with ACTION_MAIN, the action under which it shows the stored word
        // rather than a query.
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
    }

    @Test
    public void bootAndUpdateRestartTheWatcherOnlyWhenEnabled() {
        // With the enable flag never set, a boot broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        advance(0);
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes synchronously, so the receiver sees the flag on the next broadcast.
        app.getSharedPreferences(TranslatorConfigure.PREF, 0).edit()
                .putBoolean(TranslatorConfigure.PREF_ENABLE_FUNTION, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        advance(0);
        assertEquals(TextTranslatorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Here the package broadcasts reach the manifest receiver only when the intent names it.
        for (String action : new String[] {Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED}) {
            // The package: data URI names this app, as for its own install or update.
            app.sendBroadcast(new Intent(action, Uri.parse("package:" + app.getPackageName()))
                    .setComponent(new ComponentName(app, TextTranslatorReceiver.class)));
            advance(0);
            // getNextStartedService consumes each recorded start, so each action must produce a
            // start of its own.
            assertEquals(TextTranslatorService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }
}
