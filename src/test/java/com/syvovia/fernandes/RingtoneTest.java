/*
 * Sets a row's track as the default ringtone, notification or alarm sound on both screens, with
 * one parameterised run per screen class. Each test opens a screen with a chosen write-settings
 * app-op mode and set of granted permissions, then picks a context-menu group on a row. It checks
 * the URI that RingtoneManager reports as the default, the copied bytes behind it and the name of
 * the folder holding them. The helpers play the system's side of each step: the app's dialogs, the
 * write-settings screen and the runtime permission request, each answered by its expected request
 * code. The web test serves its track from a local HTTP server, which stopServer shuts down after
 * each test.
 */
package com.syvovia.fernandes;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/** A row's context menu sets the track as ringtone (group 1), notification (2) or alarm sound (3). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each Object[] is the argument list for one constructor call, so each test runs once per
        // screen class.
        return Arrays.asList(new Object[]{Audio552786.class}, new Object[]{Audio552788.class});
    }

    /**
     * The only permission the runtime request is expected to name.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private final Class<? extends Activity> screen;
    private Device device;
    private Activity activity;
    private RecyclerView list;
    /**
     * The bytes of row 0's asset, which the copy behind the default sound must match exactly.
     */
    private byte[] asset;
    /**
     * Set only by the web test, hence the null check in stopServer.
     */
    private HttpServer server;

    public RingtoneTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A zero delay frees port 8089 at once for the next parameterised run.
            server.stop(0);
        }
    }

    /** Row 0 is an asset track, row 1 a web track, row 2 the live stream, on both screens. */
    private void open(boolean writeSettings, String... granted) throws Exception {
        // The app-op mode and the permissions are set before the activity is built, so its first
        // checks already see them.
        device = new Device();
        writeSettings(writeSettings);
        shadowOf(device.app).grantPermissions(granted);
        activity = Robolectric.buildActivity(screen).setup().get();
        list = activity.findViewById(R.id.recycler);
        assertTrue(device.settle(() -> list.getChildCount() == 3));
        // The asset path is "audio/" followed by the uri of the adapter's first item.
        try (InputStream in = device.app.getAssets().open("audio/" + ((AudioListAdapter) list.getAdapter()).getItem(0).uri)) {
            asset = in.readAllBytes();
        }
    }

    /** Write-settings access is the app-op that the system's settings screen switches. */
    private void writeSettings(boolean allowed) {
        // A refusal is modelled as MODE_ERRORED; an allowed mode is what the screen checks for.
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), device.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The entry of a group in the row's context menu, as a long press builds it, or null. */
    private MenuItem entry(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The context menu is built directly on the row's view, the way a long press would,
        // without showing any UI.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The first entry of the group is returned; null shows that the group is absent
                // from the menu.
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        activity.onContextItemSelected(entry(row, group));
        device.settle();
    }

    private Uri sound(int type) {
        // Returns null while no default of that type has been set; assertNothingSet relies on
        // this.
        return RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
    }

    /** The default sound of the type is a copy of the bytes, in the shared folder of that type. */
    private void assertSound(int type, byte[] expected, String folder) throws Exception {
        assertTrue(device.settle(() -> sound(type) != null));
        try (InputStream in = device.app.getContentResolver().openInputStream(sound(type));
             Cursor row = device.app.getContentResolver().query(sound(type), new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertArrayEquals(expected, in.readAllBytes());
            assertTrue(row.moveToFirst());
            assertEquals(folder, new File(row.getString(0)).getParentFile().getName());
        }
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void assertNothingSet() {
        device.settle();
        assertNull(sound(TYPE_RINGTONE));
        assertNull(sound(TYPE_NOTIFICATION));
        assertNull(sound(TYPE_ALARM));
    }

    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message must be the expected string resource, so a different dialog fails here.
        assertEquals(activity.getText(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        // Button 0 means no button at all: the dialog is cancelled, which takes the cancel path
        // rather than a click.
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        device.settle();
    }

    /** Returns from the settings screen that the write-settings dialog opened. */
    private void returnFromSettings() {
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.syvovia.fernandes", settings.intent.getDataString());
        // Code 50 is the request code that assertDropped replays later.
        assertEquals(50, settings.requestCode);
        // RESULT_CANCELED is passed even when access was granted: the screen re-reads the app-op
        // itself rather than trusting the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    /** The system's permission screen answers the runtime request; no result at all is a cancel. */
    private void answerStorageRequest(int code, int... result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertArrayEquals(STORAGE, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertEquals(code, request.requestCode);
        // The grant is applied before the result is delivered, so a permission check in the result
        // handler sees it.
        if (result.length > 0 && result[0] == PERMISSION_GRANTED) {
            shadowOf(device.app).grantPermissions(STORAGE);
        }
        // An empty result array sends no data intent, which the screen treats as a cancelled
        // request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, result));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        open(true, WRITE_EXTERNAL_STORAGE);
        // Groups 1, 2 and 3 on row 0 set the three types in turn, and each copy must land in its
        // own folder.
        choose(0, 1);
        assertSound(TYPE_RINGTONE, asset, "Ringtones");
        choose(0, 2);
        assertSound(TYPE_NOTIFICATION, asset, "Notifications");
        choose(0, 3);
        assertSound(TYPE_ALARM, asset, "Alarms");
    }

    @Test
    public void writeSettingsAccessIsAskedForThroughTheSettingsScreen() throws Exception {
        // Write access is off and storage is granted, so only the write-settings dialog stands in
        // the way.
        open(false, WRITE_EXTERNAL_STORAGE);
        choose(0, 2);
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        // Access is switched on while the settings screen is "open", and the return from it then
        // completes the pending request.
        writeSettings(true);
        returnFromSettings();
        assertSound(TYPE_NOTIFICATION, asset, "Notifications");
    }

    @Test
    public void storagePermissionIsRequestedAndTheGrantCompletesTheRequest() throws Exception {
        open(true);
        // Without a rationale to show, the runtime request comes at once, its code the menu type.
        choose(0, 1);
        answerStorageRequest(1, PERMISSION_GRANTED);
        assertSound(TYPE_RINGTONE, asset, "Ringtones");

        // Storage is revoked and a rationale is made due, so this time the explaining dialog comes
        // first and the request code is 3, the alarm group.
        shadowOf(device.app).denyPermissions(STORAGE);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, 3);
        answer(R.string.file_save_permission_request, BUTTON_POSITIVE);
        answerStorageRequest(3, PERMISSION_GRANTED);
        assertSound(TYPE_ALARM, asset, "Alarms");
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutPhoneAndMissingStorage() throws Exception {
        open(true, WRITE_EXTERNAL_STORAGE);
        // Row 2, the live stream, is refused as an alarm sound and as a ringtone with a toast.
        choose(2, 3);
        assertEquals("A live stream cannot be set as alarm sound", toast());
        choose(2, 1);
        assertEquals("A live stream cannot be set as ringtone", toast());

        // The ringtone entry is gone without phone service; one chosen from an older menu is refused.
        MenuItem ringtone = entry(0, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone service for a ringtone", toast());

        // Storage is marked removed, so the notification request stops with a toast and no default
        // is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals("No external storage to save the notification sound", toast());
        assertNothingSet();
    }

    /** A late return from the settings screen, with both accesses, would replay a pending request. */
    private void assertDropped(boolean writeAccess) {
        // Both accesses are granted and code 50 is replayed; nothing being set proves that the
        // earlier request was discarded, not kept waiting.
        writeSettings(true);
        shadowOf(device.app).grantPermissions(STORAGE);
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNothingSet();
        // Storage is revoked again and write access set as the next step needs it.
        shadowOf(device.app).denyPermissions(STORAGE);
        writeSettings(writeAccess);
    }

    @Test
    public void declinedStepsDropThePendingRequest() throws Exception {
        // Both write settings and storage start out refused.
        open(false);
        // Write settings: the dialog declined or cancelled (no settings screen), and a return from
        // the settings screen without access.
        choose(0, 1);
        answer(R.string.write_settings_permission_request, BUTTON_NEGATIVE);
        assertDropped(false);
        choose(0, 3);
        // Cancelling the dialog must not open the settings screen.
        answer(R.string.write_settings_permission_request, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertDropped(false);
        choose(0, 2);
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        returnFromSettings();
        assertDropped(true);

        // Storage: the rationale declined, the runtime request denied, and one cancelled.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, 3);
        answer(R.string.file_save_permission_request, BUTTON_NEGATIVE);
        assertDropped(true);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        choose(0, 2);
        answerStorageRequest(2, PERMISSION_DENIED);
        assertDropped(true);
        choose(0, 3);
        // With no result array, the request counts as cancelled.
        answerStorageRequest(3);
        assertDropped(true);
    }

    @Test
    public void webTrackIsCopiedFromItsAddressAndAnUnreadableOneLeavesNothing() throws Exception {
        byte[] body = "RIFF-web-track".getBytes();
        // A one-element array lets the handler's lambda see the status change; it starts at 404.
        int[] status = {404};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/audio/", exchange -> {
            // For 404 the length -1 sends no body; for 200 the exact body length is declared.
            exchange.sendResponseHeaders(status[0], status[0] == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(status[0] == 200 ? body : new byte[0]);
            }
        });
        server.start();
        open(true, WRITE_EXTERNAL_STORAGE);
        boolean[] error = {false};
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = true;
            }
        }, new IntentFilter("com.syvovia.fernandes.SetRingtoneService.ERROR"));

        choose(1, 2);
        // The failed download must broadcast the service's ERROR.
        assertTrue(device.settle(() -> error[0]));
        assertNull(sound(TYPE_NOTIFICATION));
        // An empty external audio table shows that the failed copy left no media entry behind.
        try (Cursor rows = device.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }

        // The same row now downloads, and the notification sound holds exactly the served bytes.
        status[0] = 200;
        choose(1, 2);
        assertSound(TYPE_NOTIFICATION, body, "Notifications");
    }
}
