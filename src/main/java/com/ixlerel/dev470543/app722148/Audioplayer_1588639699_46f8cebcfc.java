/*
 * Shows one fixed audio playlist with transport controls and a per-track context menu, and drives
 * a bound audio playback service and a bound audio cache service. onCreate builds the playlist
 * from resource arrays, or asks the playlist manager service to load or expand it, whose answer
 * arrives through PlaylistManagerReceiver. refreshPlaylistView and syncServicePlaylist then pass
 * the list to the adapter and the service, and autoPlay runs once both the list and the service
 * connection exist. Commands go to the service as start-service intents, and its local broadcasts
 * come back through AudioServiceReceiver to update the seek bar, times, title and play/pause
 * buttons. onStart binds both services and registers three local receivers, and onStop releases
 * them in the reverse direction. Shuffle and repeat modes persist in shared preferences, and
 * ringtone setting passes a pending option and track index across the permission dialogs and the
 * system settings screen.
 */
package com.ixlerel.dev470543.app722148;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1588639699_46f8cebcfc extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; compared with the no_track string to decide whether a new
     * title may replace it.
     */
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate fills in the default label id, which the share actions
     * use for their fallback text.
     */
    int appLabelResId = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Menu option (1 ringtone, 2 notification, 3 alarm) waiting for a permission outcome, or -1
     * when nothing waits. Every dialog button, cancel, settings result and permission result
     * resets it together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index paired with pendingPermissionRequest; onRequestPermissionsResult reads it to
     * know which track to set, so it must be stored before any permission request is made.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors replaces both colors from the toolbar theme or the
     * toolbar swatch. Highlight colors buttons and text, tint colors the shuffle and repeat
     * indicators.
     */
    private int highlightColor = -536870913;
    private int tintColor = -536870913;
    private boolean cacheBound;
    /**
     * Set by the connection callback once the service is attached, cleared in onStop after
     * unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so a second onStart or playTrack does not bind again
     * while the first connection is still pending; onStop clears it.
     */
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the track menu and their
     * handlers, plus the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; autoPlay
     * consumes and clears it.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Runs when bindService completes, from onStart or playTrack, and reconciles the activity's
     * playlist with whatever list the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the result is checked for null
            // below before any service call.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before playlist reconciliation so the seek bar, times and buttons first reflect
            // the service's own state.
            refreshPlaybackUi();
            // Reconnecting to a service that is paused on this activity's list resumes the
            // blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && timeBlinker != null) {
                timeBlinker.start();
            }

            // Skipped while the playlist is still loading; refreshPlaylistView then calls autoPlay
            // when the load arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this activity's list. A
                // non-empty service list that does not match is left alone so a different list
                // keeps playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match the service's instance is adopted, so the current index and
                    // playback state come from the service rather than the activity's copy.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingSeekPosition = 0;
                        audioService.setShouldResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Seek position and resume flag are reset so the next play starts the chosen
                    // track from its beginning.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeekPosition = 0;
                    audioService.setShouldResume(false);
                }

                // Whichever of service connection and playlist load finishes second triggers
                // auto-play; autoPlay clears its flags so it happens once.
                autoPlay();
            }

            // Both getters read the saved preferences first, so the indicators show the persisted
            // modes even when the service holds other values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Attaches the cache service, points it at its cache files and starts CacheSyncTask to
     * reconcile per-track cache records; onStop cancels the task and unbinds.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before this activity's cache file is loaded into it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audioplayer_1588639699_46f8cebcfc_cache.dat");
            // The task reads the playlist, both services and this activity's helpers through its
            // activity field, which must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1588639699_46f8cebcfc.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility flips on every tick; stopTimeBlink forces the time back to VISIBLE.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. It reposts itself only when isPlaying is
     * true, so a pause or stop ends the loop; refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // A position of -1 means the service has none, shown as 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };
    /**
     * The list this activity shows; it may be a different instance from the service's list until
     * onServiceConnected or syncServicePlaylist reconciles them.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheTask;

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year
     * follow it in parentheses separated by commas, and a shareable uri is appended after a space.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Without a
     * title the uri alone is used; with neither, an empty string goes into the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three parts is present, so
                // a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;

                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }
                title = text;
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // In the no-title branch the uri is used without the hasShareableUri check applied
                // above.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Runs once write-settings access exists. It stores the pending option and track, makes sure
     * storage write permission is granted, and then starts the ringtone service for the option.
     * When the permission is missing it either shows a rationale dialog or requests it directly,
     * and the work resumes in onRequestPermissionsResult.
     */
    private void setTrackAsMedia(int options, int trackIndex) {
        pendingPermissionRequest = options;
        pendingTrackIndex = trackIndex;
        // The pending fields are set above before this check because onRequestPermissionsResult
        // reads pendingTrackIndex after the request completes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests the permission on OK and clears the pending pair on
            // Cancel, on any other button and on back-press cancel.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // The options value doubles as the permission request code.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Read from the field rather than the parameter because this click
                            // runs later, after the dialog is shown.
                            ActivityCompat.requestPermissions(Audioplayer_1588639699_46f8cebcfc.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            return;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Request codes 1, 2 and 3 are exactly the cases onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, options);
            return;
        }

        // Menu option 1, 2, 3 maps to ringtone type TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM,
        // the values getRingtoneTypeLabel accepts. Any other option starts nothing.
        switch (options) {
        // Example: option 2 from the notification entry becomes TYPE_NOTIFICATION.
        case 1:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        // Cleared after dispatch so a later onActivityResult cannot replay the same request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Snapshot of the track-info dialog content. onSaveInstanceState stores it and onCreate
     * restores it so dialog 2 can be refilled after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched for progress dialog 3; non-null only between the menu
     * choice and showTrackInfo or a cancel, and saved across recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    BaseInfoTask trackInfoTask;
    /**
     * A uri for which isNewHtml returns false, so no network fetch starts for it; restored from
     * saved state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes from the playlist manager service rather than straight from
     * resources; it also decides saving in onStop, keeping the refresh action and refreshing ads
     * in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch not opened from a notification; autoPlay clears it after its
     * first decision.
     */
    private boolean autoPlayOnStart;

    /**
     * Set when a configuration change retains instance state and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * Kept while the options menu includes the refresh item; its expanded action view serves as
     * the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; saved across recreation.
     */
    private boolean refreshNeeded;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1588639699_46f8cebcfc_activity_title);
    }

    /**
     * May be called from a task callback. All UI work is posted to the handler created with this
     * activity, so it runs on that thread. It closes the progress dialog, fills the snapshot
     * fields and opens dialog 2, whose onPrepareDialog copies the fields into the views.
     */
    void showTrackInfo(AudioItem audioItem, ResultData resultData) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;
        // The two fields above are cleared at once, so the progress dialog's cancel listener sees
        // no running task even before the posted work runs.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Listener statistics are added only for a real result, meaning not null and
                    // not the same object ResultData.empty() returns.
                    if (resultData != null && resultData != ResultData.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (resultData.getTitle().length() > 0) {
                            // Example: item title "Radio" and stream title "Song" give "Radio",
                            // two line separators, then "Song".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + resultData.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status selects the online text; listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        shoutcast = getString(resultData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, resultData.currentListeners, resultData.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, resultData.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, resultData.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, resultData.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is a managed dialog, so onPrepareDialog fills it on this call and
                    // again after recreation while showingTrackInfo holds.
                    showDialog(2);
                }
            });
        }
    }

    // The steps of the track-info callbacks ($16..$19), as showTrackInfo takes them: the pending
    // fetch is cleared, the views are filled by onPrepareDialog(2) when showDialog(2) follows, and
    // the dialog opens at the top.
    void resetTrackInfo() {
        gettingTrackInfoItem = null;
        trackInfoTask = null;
    }

    void refreshTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and applies the highlight color. SEQUENTIAL, and any
     * other value, restore the shuffle drawable in the tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = highlightColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the indicator,
     * persists the mode and shows an optional toast. Choosing SHUFFLE reshuffles the activity's
     * list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // This local shadows the field; this.playlist below still means the activity's list.
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A second shuffle is skipped when the service list's order already equals the
                // activity's, as when both are one instance shuffled just above.
                boolean shuffled;
                if (this.playlist != null) {
                    shuffled = playlist.hasSameOrder(this.playlist);
                } else {
                    shuffled = false;
                }
                if (!shuffled) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Stored as the enum name under PLAYLIST_MODE, the key getSavedShuffleMode parses; commit
        // writes synchronously.
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the
     * highlight color, and ALL_TRACKS the plain icon, ending with the highlight color applied
     * after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(DisplayUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service, activity list, indicator, the REPEAT_MODE
     * preference, then an optional toast. The options menu passes null, so its changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener that switches on which; back press or an outside touch
     * reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this activity's list, so
        // playback of another list leaves the play button visible here.
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the path is empty; otherwise checks that the file
     * exists at the location the cache service maps the path to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Example: a null uri gives false, so onPrepareDialog shows the item's info at once without a
     * fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * One Toast is created lazily and reused, so rapid toggles replace its text rather than
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not yet change system settings. OK opens the system screen for this
     * package with request code 50, and onActivityResult resumes setTrackAsMedia with the stored
     * option and track. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int options, int trackIndex) {
        pendingPermissionRequest = options;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixlerel.dev470543.app722148"));
                    startActivityForResult(intent, 50);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    return;
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track when both hold the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the field before calling, so the field and newPlaylist are the same list
        // here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no list yet, the new list is handed over directly below without
            // index carrying.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Runs when the service list is a different list from the activity's. If it also
                // fails to match the new one, the service is playing something else and is left
                // untouched.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri, and -1 results when nothing is found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so row indicators stay
                // correct after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeekPosition = 0;
        }
    }

    /**
     * The view is looked up lazily and kept for later calls.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    // A text color of -1 derives the highlight color from the toolbar theme
    private void applyThemeColors(int textColor) {
        // With -1 the highlight becomes the primary text color of a context themed with the
        // toolbar theme; if the attribute resolves to 0 the previous highlight stays.
        int color;
        if (textColor == -1) {
            color = DisplayUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
            if (color != 0) {
                color = DisplayUtils.primaryTextColor(DisplayUtils.themedContext(this, color));
                highlightColor = color;
            }
        } else {
            highlightColor = textColor;
        }
        // The tint defaults to the highlight and becomes the themed secondary text color when a
        // toolbar theme exists.
        tintColor = highlightColor;
        int toolbarTheme = DisplayUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = DisplayUtils.secondaryTextColor(DisplayUtils.themedContext(this, toolbarTheme), highlightColor);
        }

        // Play, pause, previous, next, title and both times take the highlight color; the shuffle
        // and repeat indicators take the tint.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(highlightColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(highlightColor);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone. Each failure shows a long toast; success sends the
     * item, the list's folder and the type to the ringtone service, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An index of -1 fails this check, which shows the "could not get selected item"
                // toast.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.get(itemIndex);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.mediaType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev470543.app722148.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev470543.app722148.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev470543.app722148.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts the track at position in this activity's list. It needs a bound service and an
     * adapter that returns an item; otherwise only the list's current index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter exists only after refreshPlaylistView has run, so taps during loading do not
        // start playback.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        // The service receives this list with seek position 0 and resume off, so the track starts
        // from its beginning.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeekPosition = 0;
            audioService.setShouldResume(false);
            // The play action and class come from the service instance; the index travels as the
            // TRACK_INDEX extra.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.ixlerel.dev470543.app722148.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Dropping the cached view makes refreshPlaybackUi rewrite the title for the new
            // track.
            titleView = null;
            // When not bound, the same intent binds the service, and onServiceConnected refreshes
            // the UI once attached.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view lookup so the text survives in saved state even before the
        // layout is ready.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Yields "audio_event"; the call sites discard the result.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. On return
     * with access it resumes setTrackAsMedia only when both pending values are set; without access
     * it clears them. Other codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setTrackAsMedia(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelResId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelResId = R.string.alarm_sound;
            break;
        default:
            // Only these three are valid types; anything else throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    /**
     * Rebuilds the track list through the playlist manager service. The manager's current list
     * becomes a new list carrying only id, origin, modes and owner class, built without the
     * resource arrays. The EXPAND request carries the resource array ids and the file name, and
     * the progress action starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audioplayer_1588639699_46f8cebcfc/playlist_2";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audioplayer_1588639699_46f8cebcfc_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager reads files, titles, descriptions and track types from these four resource
        // arrays.
        intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_files);
        intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_titles);
        intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_descriptions);
        intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1588639699_46f8cebcfc_track_types);
        intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", "Audioplayer_1588639699_46f8cebcfc_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress ends on PLAYLIST_EXPANDED, on an ERROR broadcast with ERROR_EXPANDING, or in
        // onStop.
        showRefreshAction();
    }

    /**
     * Shows the current playlist and then tries auto-play. Does nothing until onCreate has found
     * the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        } else {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap its list.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1588639699_46f8cebcfc);
            recyclerView.setAdapter(adapter);
        }
        // Scrolls back to the position saveListPosition stored.
        restoreListPosition();
        // Auto-play needs both the list and the service; onServiceConnected covers the order where
        // the service attaches later.
        if (playlist != null && audioService != null) {
            autoPlay();
        }
    }

    /**
     * An explicit "AutoPlayTrack" extra wins over the default play-from-0. Both flags are cleared
     * so auto-play happens once, whichever of service connection or playlist load finishes
     * second. It plays only if the service is stopped, or paused on a different list, so a
     * running track is not cut off.
     */
    private void autoPlay() {
        // Precondition: audioService and playlist are non-null, as both callers check. Example:
        // service paused on another list gives idle true; service playing anything gives false,
        // yet the flags below are still cleared.
        boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
        // The explicit track wins, and clearing autoPlayOnStart as well stops a later call from
        // also playing track 0.
        if (pendingAutoPlayTrack >= 0) {
            if (idle) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            if (idle) {
                playTrack(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named file shared with other activities opened under the same name, holding the mode keys;
     * list position uses the activity-private getPreferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.ixlerel.dev470543.app722148.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Whenever the preferences file exists, getSavedRepeatMode returns a value (OFF by default),
     * so the list, service and OFF fallbacks apply only when it does not.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPlayerPreferences();
        // valueOf parses the stored enum name; a missing key yields the OFF default name.
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = getPlayerPreferences();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Key listIndex, default 0, written by saveListPosition.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int itemPosition = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row; NO_POSITION, as with an empty or unlaid list, is stored as
        // 0.
        int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemPosition == RecyclerView.NO_POSITION) {
            itemPosition = 0;
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", itemPosition);
                if (playlist != null) {
                    // Also records the list's playback state name and current index next to the
                    // scroll position.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The gate used throughout, so a service busy with another list leaves this screen's controls
     * idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as absent and
     * hides the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Progress shows as the refresh item's expanded action view. Without a menu yet,
     * progressPending defers it to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even without a menu, so a recreated menu does not restart the
     * indicator.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. It re-finds the seek bar on
     * every call because onStop drops it, and returns early when the layout lacks one.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Active only when the service is playing this activity's list; otherwise the else branch
        // shows the idle state.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Duration and position are read only after the service is prepared; before that the
            // bar stays at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, nothing is recorded or
                // no_track is showing, so texts set by broadcasts such as error messages stay.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String time;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    time = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                // A duration of -1 is shown as 0:00, the same as a missing position.
                int totalDuration = audioService.getDuration();
                String totalTime = totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00";
                setTotalTimeText(totalTime);
                // Starts the once-per-second polling loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this list; the current time text
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: seek bar disabled, zeros, no_track title and no blinking; the list is
            // redrawn so row indicators clear.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager's current list is set to this one before SAVE starts, because the request
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", "Audioplayer_1588639699_46f8cebcfc_playlist.json");
        Audioplayer_1588639699_46f8cebcfc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the time back to VISIBLE because the blinker may have stopped in its invisible phase;
     * nothing happens until the time view is found.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service as intents. Previous and
     * next control the service only when it plays this list, and otherwise just move this list's
     * cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play does nothing until the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingSeekPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the list's current index, or index 0 with no list.
                startIntent.putExtra("com.ixlerel.dev470543.app722148.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.ixlerel.dev470543.app722148.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the track index that
     * onTrackContextMenu put there. An item id of -1, or an unknown group, falls through to the
     * base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Groups 1 to 3 first need write-settings access, then storage permission inside
        // setTrackAsMedia; the group number is also the option passed on.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAsMedia(1, itemIndex);
                } else {
                    requestWriteSettingsPermission(1, itemIndex);
                }
            }
            break;
        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAsMedia(2, itemIndex);
                } else {
                    requestWriteSettingsPermission(2, itemIndex);
                }
            }
            break;
        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackAsMedia(3, itemIndex);
                } else {
                    requestWriteSettingsPermission(3, itemIndex);
                }
            }
            break;
        // Share sends plain text built from the item, falling back to the app name when the text
        // is empty.
        case 4:
            if (shareMenuEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemIndex);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppLabel.getName(this, appLabelResId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        // The item is stored before showDialog(3) because onPrepareDialog(3) reads it to pick the
        // fetch.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.get(itemIndex);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Download and play: only downloadable, non-live items.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.get(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes, so the load
                    // and play intents are kept as separate PendingIntents.
                    int requestCode = RequestCodes.next();
                    String title = audioItem.title;
                    // The play intent names the track, the list owner, the manager prefix, an
                    // optional title and a PendingIntent that reloads the saved playlist file.
                    Intent playIntent = new Intent("com.ixlerel.dev470543.app722148.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.ixlerel.dev470543.app722148.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.ixlerel.dev470543.app722148.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.ixlerel.dev470543.app722148.extra.PLAYLIST_ID", playlist.ownerClass);
                    }
                    playIntent.putExtra("com.ixlerel.dev470543.app722148.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1588639699_46f8cebcfc_PlaylistManager.getNamePrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.ixlerel.dev470543.app722148.extra.TITLE", title);
                    }
                    Intent loadIntent = Audioplayer_1588639699_46f8cebcfc_PlaylistManager.createLoadIntent(this, "Audioplayer_1588639699_46f8cebcfc_playlist.json");
                    playIntent.putExtra("com.ixlerel.dev470543.app722148.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carries the same uri, the autoplay flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev470543.app722148.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.get(itemIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                    Intent downloadIntent;
                    // Plain download: a bound service queues the uri directly, otherwise a
                    // DOWNLOAD intent with autoplay off starts the service.
                    if (audioCacheService == null) {
                        downloadIntent = new Intent("com.ixlerel.dev470543.app722148.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ixlerel.dev470543.app722148.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it the choice does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.get(itemIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Group 15 shares the play handler; the shown menu builder adds only group 14.
            playTrack(itemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the chosen row is the current track of the list the service
        // is playing.
        case 16:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.pendingSeekPosition = 0;
                audioService.setShouldResume(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        case 17:
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                audioService.pendingSeekPosition = 0;
                audioService.setShouldResume(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                boolean needsUpdate = false;
                // For the current track the service seeks to 0 and the cached size is reset. For
                // any other track only the cached size is reset, and only with the cache service
                // bound.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.pendingSeekPosition = 0;
                    audioService.setShouldResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(itemIndex), 0);
                    }
                    needsUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getItemKey(itemIndex), 0);
                    needsUpdate = true;
                }
                if (needsUpdate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Delete download: bound cache service directly, otherwise a DELETE intent with the uri.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.get(itemIndex);
                if (audioItem != null) {
                    Intent deleteCachedIntent;
                    if (audioCacheService == null) {
                        deleteCachedIntent = new Intent("com.ixlerel.dev470543.app722148.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteCachedIntent.putExtra("com.ixlerel.dev470543.app722148.extra.FROM_URI", audioItem.uri);
                        startService(deleteCachedIntent);
                    } else {
                        audioCacheService.deleteCached(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reconciles each track's cache record with the keep-downloads and queue-downloads settings
     * and with live playback, off the main thread. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; every read of playlist and services goes through it.
         */
        Audioplayer_1588639699_46f8cebcfc activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Keep-downloads decides whether a downloaded file stays pinned; queue-downloads
                // restarts queued downloads.
                boolean keepDownloads = CachePrefs.isKeepDownloadsEnabled();
                boolean queueDownloads = CachePrefs.isQueueDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, playItem is the empty item, so no track
                    // counts as current.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playItem;
                    if (playlistPlaying) {
                        playItem = activity.audioService.getCurrentItem();
                    } else {
                        playItem = AudioItem.empty();
                    }

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameItem(playItem);
                        // Only tracks that already have a cache record are reconciled here.
                        if (activity.audioCacheService.isItemCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A pinned record stays pinned only while keep-downloads is on and its
                            // file exists; otherwise it is unpinned.
                            if (cacheItem.pinned) {
                                if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.audioCacheService.setItemPinned(fromUri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED record is pinned when it may be kept and
                                // the file exists, else reset to NONE. Example: keep-downloads off
                                // turns DOWNLOADED into NONE.
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED records restart only when queueing is enabled and the item is
                            // a downloadable, non-live item.
                            if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !isCurrent)) {
                                // A PLAYING or STREAMING mark on any track other than the current
                                // one of this playing list becomes STOPPED.
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // The current track takes STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves its record as it is.
                        if (playlistPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // With no service bound only pinning is reconciled, and the continue
                    // statements skip records that need no change so listChanged stays false for
                    // them.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.get(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.isItemCached(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemPinned(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setItemPinned(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // A cancelled task leaves the list alone.
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A muted color of -1 means no swatch, so the controls keep their background; the text color
     * goes to applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app722148.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev470543.app722148.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those onCreate reads, including "LastBad7Html" as spelled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running info fetch is saved as its item, so onCreate knows the progress dialog was up.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view only while it is showing;
        // otherwise the stored field value is saved as is.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Refresh-progress and menu flags, so the recreated menu shows the same refresh state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START action unless it is bound or binding, binds the
     * cache service, and registers the three local receivers. Each receiver is guarded by null, so
     * a repeated onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read here, though this screen sends player type 0 in its intents.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev470543.app722148.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev470543.app722148.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection callback loads the cache and starts CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // onCreate must have created localBroadcastManager before this runs.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app722148.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app722148.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Runs before the connection usually completes, so the idle state shows until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on leaving unless the manager is already saving one.
        if (playlistExpandable && !Audioplayer_1588639699_46f8cebcfc_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The task is cancelled before the cache service is unbound so it stops using the service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so later lookups find the current ones.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id is the
     * track index, which onContextItemSelected decodes. Rows outside the list get no entries.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.get(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info appears only for a real item; a missing item shows the generic header
            // instead.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Devices without telephony do not get the ringtone entry, matching
        // startSetRingtoneService's refusal.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
        // The entries that onContextItemSelected handles, each under the condition its handler acts on.
        String key = playlist.getItemKey(trackIndex);
        // With the cache service unbound, an empty record stands in so the state checks below
        // still work.
        CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(key) : CacheItem.empty();
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        // A file counts only when the cache service reports one and it also exists on disk.
        boolean hasFile = audioCacheService != null && audioCacheService.hasFile(key) && isCachedFileAvailable(cacheItem.path);
        // Download entries appear only for a downloadable, non-live item that is neither queued,
        // downloading nor already on disk.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream() && !downloading && !hasFile) {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is offered for every valid row.
        menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
        // Pause and stop appear only for the current track of the list the service is playing.
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
        if (current) {
            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
        }
        // Back-to-start needs a bound service, and a row that is current or already has a cache
        // record.
        if (audioService != null && (current || (audioCacheService != null && audioCacheService.isItemCached(key)))) {
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_back_to_start);
        }
        // Delete appears only when a downloaded file exists on disk.
        if (hasFile) {
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Order matters here: the broadcast manager is created before onStart registers receivers, and
     * the controls are inflated and the RecyclerView set up before the playlist is shown. Saved
     * state and launch extras are read before deciding how the playlist loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1588639699_46f8cebcfc_activity_title);

        // The stub shares its id with the controls container that onToolbarSwatchReady later
        // colors.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The RecyclerView is required; later code calls it without null checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share actions pass it to AppLabel.getName.
        if (appLabelResId == -1) {
            appLabelResId = AppLabel.getDefaultId(this);
        }

        // True while track info is shown or still being fetched
        boolean trackInfoPending = false;

        // Restores the track-info snapshot, the title text and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a fetch was running when the state was saved.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Explicit track to auto-play, or -1 for none.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreation and notification launches do not auto-play, so returning to the screen does
        // not restart playback.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When no load is running: an expandable list is requested from the manager, and a fixed
        // list is built from resources at once.
        if (!Audioplayer_1588639699_46f8cebcfc_PlaylistManager.isLoading(this)) {
            // Decided from the track-type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588639699_46f8cebcfc_track_types, R.array.Audioplayer_1588639699_46f8cebcfc_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age drops to 0 when track info was showing or still being fetched before
                // the restore.
                long maxAgeInMillis = showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;
                Intent playlistManagerIntent = new Intent("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.action.LOAD", null, this, Audioplayer_1588639699_46f8cebcfc_PlaylistManager.class);
                playlistManagerIntent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.FILENAME", "Audioplayer_1588639699_46f8cebcfc_playlist.json");
                playlistManagerIntent.putExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
                startService(playlistManagerIntent);
            } else {
                // A fixed list carries the same id, origin, modes and owner class as the one
                // expandPlaylist installs, plus the tracks from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audioplayer_1588639699_46f8cebcfc/playlist_2";
                builder = builder.fromResources(this, R.array.Audioplayer_1588639699_46f8cebcfc_track_files, R.array.Audioplayer_1588639699_46f8cebcfc_track_titles, R.array.Audioplayer_1588639699_46f8cebcfc_track_descriptions, R.array.Audioplayer_1588639699_46f8cebcfc_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load already running, as after recreation, is not repeated; the saved flags stay
            // unless this is a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1588639699_46f8cebcfc_track_types, R.array.Audioplayer_1588639699_46f8cebcfc_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The list the manager already holds is shown at once; the running request's
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED replaces it.
            playlist = Audioplayer_1588639699_46f8cebcfc_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // A running expansion shows the progress action again.
            if (Audioplayer_1588639699_46f8cebcfc_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme; a later toolbar swatch can override them.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs. Id 2 is track info built on an inflated view kept in
     * trackInfoView, and id 3 is the indeterminate progress shown during a fetch. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops the dialog from being
                            // refilled after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling progress cancels the fetch and removes the dialog; with no task running,
            // nothing happens.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Id 2 copies the snapshot fields into the info view. Id 3 starts the fetch matching the item
     * kind, and showTrackInfo later swaps the progress dialog for the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Refilled only while the dialog should show and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text show only when its value is non-empty,
                // and are otherwise GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);

                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setText(trackInfoShoutcast);
                        shoutCastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutCastText != null) {
                        shoutCastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore sits inside the description branch, so it runs only
                        // when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // No pending item means the fetch ended before recreation, so the progress dialog is
            // removed.
            if (gettingTrackInfoItem != null) {
                // Live streams fetch listener statistics from the stream uri.
                if (gettingTrackInfoItem.mediaType.isLiveStream()) {
                    final AudioItem audioItem = gettingTrackInfoItem;
                    String streamUri = audioItem.uri;
                    if (isNewHtml(streamUri)) {
                        TaskCallback taskCallback = new TaskCallback() {
                            @Override
                            public void onTaskComplete(Object result) {
                                showTrackInfo(audioItem, (ResultData) result);
                            }
                        };
                        UrlInfoTask urlInfoTask = new UrlInfoTask(taskCallback);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{streamUri});
                    } else {
                        // A uri equal to lastBadHtml shows the info at once with an empty result.
                        showTrackInfo(audioItem, ResultData.empty());
                    }
                } else {
                    final AudioItem audioItem = gettingTrackInfoItem;
                    // Asset and file fetches pass null on completion, so no statistics section
                    // appears.
                    TaskCallback taskCallback = new TaskCallback() {
                        @Override
                        public void onTaskComplete(Object result) {
                            showTrackInfo(audioItem, null);
                        }
                    };
                    // Asset items open through the asset manager; the list's folder is prefixed
                    // when non-empty. Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String source = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                source = folder + "/" + source;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                        } catch (IOException e) {
                            // On failure the info opens without fetched data, posted so it runs
                            // after onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their uri by a file task.
                        FileInfoTask fileInfoTask = new FileInfoTask(taskCallback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Posted so the dialog is removed after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The share item is pinned with an icon or removed. The refresh item stays only when
     * refreshNeeded holds, and any progress requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set first because showRefreshAction needs it.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handled items set result true; otherwise the base class decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // Always reports that there is no current track.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            result = true;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items act only with a playlist loaded.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave result false, so the base class also sees them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.share) {
            String text = "";
            String track;
            // A prepared service supplies the now-playing text; the no_track text is not shared.
            if (audioService != null && audioService.isPrepared()) {
                track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0) {
                    if (!track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }
                }
                // A shareable uri of the service's current item is appended after a space.
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a prepared service, the text comes from this list's current item.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrent());
                }
            }
            // Empty text falls back to the app name.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabel.getName(this, appLabelResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        // Any configuration change is over by the next pause.
        configChanging = false;
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Defaults to off when the switch matches no case.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission request from setTrackAsMedia; a denial starts nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request codes 1, 2, 3 are the options passed from setTrackAsMedia, mapped to
                // ringtone types as there.
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending pair is cleared for every request code, including those passed to the base
        // class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads refresh on return only for the expandable list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Keeps this screen in step with the playback service. Every broadcast is ignored while the
     * service plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev470543.app722148.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf into the service's PlaybackState.
                String stateName = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev470543.app722148.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Preparing shows the new track's title and the pause button, and resets the
                // position to zero before playback starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Playing runs the full refresh, which also restarts position polling.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused shows play and blinks the time until playback resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                    break;
                // Stopped resets position and time, and blanks the title unless no_track is
                // already showing.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                }
                // Each state change redraws the list so row indicators match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev470543.app722148.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates come from the service when it seeks; the seek bar is needed to
                // show them.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev470543.app722148.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev470543.app722148.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the service is stopped and a title is
                // showing, the text is blanked instead, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev470543.app722148.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev470543.app722148.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title until another text arrives.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev470543.app722148.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
     * manager's current list, PLAYLIST_NOT_LOADED starts an expansion, and an expansion error ends
     * the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or is
                // on the old one, so it can be moved to the new list below.
                boolean serviceOnOldList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The saved modes are copied onto the new list because the manager's list may
                // carry other values.
                Playlist newPlaylist = Audioplayer_1588639699_46f8cebcfc_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The service moves to the new list only when it was on the old one; a service
                    // playing something else keeps it.
                    if (serviceOnOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                    // Refreshed after the handover so the controls reflect the new list; a paused
                    // service on it blinks again.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            } else if ("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load, such as no saved file or one older than the max age, rebuilds the
                // list by expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED without saving, since the manager saves after
                // expanding.
                boolean serviceOnOldList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1588639699_46f8cebcfc_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceOnOldList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeekPosition = 0;
                    }
                }
                // Progress ends even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev470543.app722148.Audioplayer_1588639699_46f8cebcfc.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the progress indicator; valueOf
                // parses the status name.
                String statusName = intent.getStringExtra("com.ixlerel.dev470543.app722148.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
