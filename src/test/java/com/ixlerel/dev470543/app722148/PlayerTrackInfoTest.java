/*
 * Robolectric tests of the player's row context menu. Track info shows a progress dialog and then
 * an info dialog, for asset rows and for the live stream, whose station status is read from a page
 * the harness serves. Other tests check that the dialog, the status text and the scroll position
 * survive recreation. The rest set an asset as a default sound through the write-settings and
 * storage permission steps. Each test launches through a PlayerHarness, drives it with contextItem
 * and the Robolectric shadows of dialogs, activity, app ops and toasts, and closes the harness in
 * tearDown.
 */
package com.ixlerel.dev470543.app722148;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTrackInfoTest {
    /**
     * Row positions in the shipped list: the first asset is at 0 and the live stream at 2.
     */
    private static final int TONE_A = 0, LOCAL_RADIO = 2;
    private static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final PlayerHarness player = new PlayerHarness();

    @After
    public void tearDown() {
        player.close();
    }

    /** Waits for the track-info dialog (id 2) that follows the progress dialog (id 3). */
    private AlertDialog infoDialog() throws Exception {
        // The info dialog only follows a fetch, so the wait needs three things: the activity's
        // showingTrackInfo flag, an AlertDialog as the latest dialog, and that dialog actually
        // showing. The progress dialog is then looked for among all dialogs shown so far.
        player.host.waitFor(() -> player.activity.showingTrackInfo && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field returns null, so tests can assert that a section is absent with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED refuses it,
     * which sends the activity through its permission dialog and the settings screen.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) player.host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), player.host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Track info of the live stream adds the station's status fetched from its 7.html. */
    @Test
    public void trackInfoOfLiveStreamShowsStationStatus() throws Exception {
        player.serve().launch(new Intent().putExtra("fromNotification", true));
        // contextItem reports whether the menu handled item 6 on the live-stream row, which opens
        // the track info.
        assertTrue(player.contextItem(6, LOCAL_RADIO));

        AlertDialog info = infoDialog();
        // With a station status, the title joins the stream's title and the station's current song
        // with a blank line between them.
        assertEquals("Local radio\n\nSong & Dance", field(info, R.id.title_text));
        assertEquals("Station is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                field(info, R.id.shoutcast_text));
        assertEquals("A live stream served on this machine.", field(info, R.id.description_text));
    }

    /** Track info of an asset row: the item's own title and description, no station section. */
    @Test
    public void trackInfoOfAssetShowsItsOwnText() throws Exception {
        player.launch(new Intent().putExtra("fromNotification", true));
        player.contextItem(6, TONE_A);
        AlertDialog info = infoDialog();
        assertEquals("Tone A", field(info, R.id.title_text));
        assertEquals("A short 440 Hz tone bundled with the app.", field(info, R.id.description_text));
        assertNull(field(info, R.id.shoutcast_text));
        // The positive button must clear showingTrackInfo, which the flag check below confirms.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        player.host.idle();
        assertFalse(player.activity.showingTrackInfo);
    }

    private int firstRow() {
        // Position of the first fully visible row, used to prove the scroll position survives
        // recreation.
        return ((LinearLayoutManager) player.list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Recreates the player as a rotation does; returns the info dialog if it came back. */
    private AlertDialog recreate() throws Exception {
        // Dialog id 2 is the info dialog; its state is read from the old activity before
        // recreation. The reset then drops earlier dialogs, so getLatestDialog can only return one
        // shown by the new activity.
        Dialog before = shadowOf(player.activity).getDialogById(2);
        boolean wasShowing = before != null && before.isShowing();
        ShadowDialog.reset();
        player.controller.recreate();
        player.activity = player.controller.get();
        // Waits for the recreated activity's list to fill, so the checks below read restored state
        // and not an empty screen.
        player.host.waitFor(() -> player.list().getAdapter() != null && player.list().getAdapter().getItemCount() > 0, 20000);
        // Robolectric's showDialog keeps no managed dialogs to restore, so the test re-shows the one that
        // was showing, as the framework's restoreManagedDialogs does.
        if (wasShowing)
            player.activity.showDialog(2);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * After recreation the info dialog and its fields, the status text and the list come back;
     * the list also comes back while the playlist manager still reports a load.
     */
    @Test
    public void recreateKeepsTrackInfoAndStatus() throws Exception {
        player.serve().launch(new Intent().putExtra("fromNotification", true));
        // Playing Tone A first gives a status text that the recreation must keep unchanged.
        player.list().getChildAt(TONE_A).performClick();
        player.host.idle();
        String status = player.text(R.id.track_title);
        assertTrue(status.startsWith("Tone A"));
        player.contextItem(6, LOCAL_RADIO);
        infoDialog();
        // A scroll far past the end moves the view as far as it goes; the assert shows the live
        // stream at position 2 then heads the view.
        player.list().scrollBy(0, 10000);
        player.host.idle();
        assertEquals(LOCAL_RADIO, firstRow());

        AlertDialog info = recreate();
        assertTrue(info.isShowing());
        assertEquals("Local radio\n\nSong & Dance", field(info, R.id.title_text));
        assertTrue(field(info, R.id.shoutcast_text).startsWith("Station is online"));
        assertEquals("A live stream served on this machine.", field(info, R.id.description_text));
        assertEquals(status, player.text(R.id.track_title));
        assertEquals(LOCAL_RADIO, firstRow());

        int rows = player.list().getAdapter().getItemCount();
        // Stores LOADING as the playlist manager's status, so the second recreation meets a
        // manager that reports a load in progress; the row count must still equal the one before.
        player.host.app.getSharedPreferences(Audioplayer_1588639699_46f8cebcfc_PlaylistManager.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Audioplayer_1588639699_46f8cebcfc_PlaylistManager.PREFERENCE_KEY_STATUS, PlaylistStatus.LOADING.name()).commit();
        recreate();
        assertEquals(rows, player.list().getAdapter().getItemCount());
    }

    /** A station page that cannot be read still opens the dialog with the item's own text. */
    @Test
    public void failedStationFetchShowsItemText() throws Exception {
        player.serve().launch(new Intent().putExtra("fromNotification", true));
        // Set after serve and before the info is asked for, this page has no status the dialog can
        // read.
        player.station = "<html><body>busy</body></html>";
        player.contextItem(6, LOCAL_RADIO);
        AlertDialog info = infoDialog();
        // Without a station status the title is the stream's own title, with no song added.
        assertEquals("Local radio", field(info, R.id.title_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals("A live stream served on this machine.", field(info, R.id.description_text));
    }

    /**
     * WRITE_SETTINGS not allowed, so the permission dialog leads to the settings screen; back
     * there (50) storage is asked for; once granted the asset becomes the alarm sound.
     */
    @Test
    public void setsAssetAsAlarmThroughPermissionFlow() throws Exception {
        // The recording media store provider keeps each insert, so the test can read the row and
        // URI that became the alarm default.
        SetRingtoneServiceTest.MediaStoreProvider mediaStore = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Refused WRITE_SETTINGS makes item 3, set as alarm, show the permission explanation
        // dialog first.
        allowWriteSettings(false);
        player.launch(new Intent().putExtra("fromNotification", true));

        player.contextItem(3, TONE_A);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting a default sound needs permission to change system settings.",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        player.host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(player.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // 50 is the request code for the settings screen; the result delivered below with that
        // intent continues the flow.
        assertEquals(50, settings.requestCode);

        // Granted before the result returns, as if the user allowed it on the settings screen; the
        // activity then moves on to ask for storage.
        allowWriteSettings(true);
        shadowOf(player.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        player.host.idle();
        ShadowActivity.PermissionsRequest storage = shadowOf(player.activity).getLastRequestedPermission();
        assertEquals(WRITE_STORAGE, storage.requestedPermissions[0]);
        // Nothing is set yet: the copy waits for the storage permission.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(player.host.app, RingtoneManager.TYPE_ALARM));

        shadowOf(player.host.app).grantPermissions(WRITE_STORAGE);
        // Granting through the shadow makes no callback, so the permission result is passed to the
        // activity by hand.
        player.activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        player.host.idle();
        // Row 0 is the only insert, so its URI must be the one that became the alarm default.
        assertEquals("Tone A", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(mediaStore.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(player.host.app, RingtoneManager.TYPE_ALARM));
    }

    /** Set-as-sound refusals: a live stream and no storage, each with its toast; with no telephony no ringtone entry. */
    @Test
    public void setAsSoundRefusals() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(player.host.app).grantPermissions(WRITE_STORAGE);
        player.launch(new Intent().putExtra("fromNotification", true));

        // Item 2 on the live-stream row is refused with a toast before any storage or permission
        // step.
        player.contextItem(2, LOCAL_RADIO);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        TelephonyManager phone = (TelephonyManager) player.host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With PHONE_TYPE_NONE, the row menu built afterwards has no entry at index 1.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(PlayerHarness.entry(player.rowMenu(TONE_A), 1));
        // With storage removed, item 3 is refused with its toast. The idle afterwards lets queued
        // work run, so the notification default staying null shows that nothing was set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        player.contextItem(3, TONE_A);
        assertEquals("No storage is available to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        player.host.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(player.host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
