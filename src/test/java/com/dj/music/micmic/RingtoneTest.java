/*
 * Runs every test once per screen class through Robolectric's parameterized runner, and drives a
 * row's context menu to set a track as the default ringtone, notification or alarm sound.
 * Permission state is arranged through the shadows: the write-settings app op through
 * allowWriteSettings, storage through granted permissions, and the external storage state, which
 * the constructor sets to mounted before launch. sound reads back the default RingtoneManager
 * reports for a type and describes the stored file by relative path, display name and byte count.
 * One string assertion therefore covers both where the file went and how much was copied. A null
 * from sound means no default is set.
 */
package com.dj.music.micmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** Setting a track as the ringtone, notification or alarm sound from a row's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The name pattern labels each run with its screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{Audio528831.class}, new Object[]{Audio528337.class});
    }

    private final Host host = new Host();
    private final Activity screen;

    /**
     * Storage is set to mounted before the launch, so the screen already sees it when it starts.
     */
    public RingtoneTest(Class<? extends Activity> screenClass) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.launch(screenClass);
    }

    /**
     * Switches the write-settings app op for this process's uid and package between allowed and
     * errored.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The folder and name of the sound of the type, and its length: "Ringtones/tone_a.wav 8044". */
    private String sound(int type) throws Exception {
        // A null uri means no default is set for the type, so there is nothing to read.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (sound == null) {
            return null;
        }
        ContentResolver resolver = host.app.getContentResolver();
        // The try closes both the cursor and the stream. The query asks only for the two columns
        // that make up the folder and name, and they are joined with no separator, so the relative
        // path must end in its own slash.
        try (Cursor cursor = resolver.query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
             InputStream in = resolver.openInputStream(sound)) {
            cursor.moveToFirst();
            // readAllBytes reads the whole copied file, so the number is its full length in bytes.
            return cursor.getString(0) + cursor.getString(1) + " " + in.readAllBytes().length;
        }
    }

    @Test
    public void setsTheDefaultSoundOfEachType() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 of each screen is the bundled track: tone_a.wav on the tones screen and intro.wav
        // on the other.
        host.choose(screen, 0, R.string.audio_context_menu_ringtone);
        host.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        host.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        String name = screen instanceof Audio528831 ? "tone_a.wav" : "intro.wav";
        // Each type lands in its own folder, with the same file name and the same byte count.
        assertEquals("Ringtones/" + name + " 8044", sound(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Notifications/" + name + " 8044", sound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Alarms/" + name + " 8044", sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void asksForBothPermissionsAndResumesTheRequest() throws Exception {
        // With writing settings refused, the request first shows a dialog, and its positive button
        // leads to the system settings screen.
        allowWriteSettings(false);
        host.choose(screen, 0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.dj.music.micmic"), settings.intent.getData());
        // The request code must match what the screen checks when the settings result comes back.
        assertEquals(50, settings.requestCode);

        // Back from the settings with leave to write them, the screen asks for the storage.
        allowWriteSettings(true);
        // Delivering the settings result must move the screen on to the storage permission rather
        // than set the sound.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Nothing is set until storage is granted as well.
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The granted result resumes the pending request. Only the notification sound changes, and
        // the ringtone stays unset.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertTrue(sound(RingtoneManager.TYPE_NOTIFICATION).startsWith("Notifications/"));
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refusesALiveStreamMissingStorageAndARingtoneWithoutAPhone() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only this screen has a live stream at row 1, so the tones screen skips this part.
        if (screen instanceof Audio528337) {
            host.choose(screen, 1, R.string.audio_context_menu_ringtone);
            assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
            assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        }
        // Unmounting after the launch checks that storage is tested when the request is made, not
        // only at launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone, the ringtone entry is left out of the row's menu while other entries
        // remain, as the size check confirms.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = Host.contextMenu(screen, 0);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse(menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_ringtone)));
        }
        assertTrue(menu.size() > 0);
    }
}
