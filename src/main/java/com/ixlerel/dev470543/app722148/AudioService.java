/*
 * Plays a Playlist's tracks with one MediaPlayer at a time; onStartCommand turns action intents
 * into play, pause, stop and skip calls. A PLAY that names a list the service does not hold waits:
 * it fires the list's load intent, and a playlist manager's later static call to onPlaylistLoaded,
 * or a failure broadcast, ends the wait on the main thread. play releases the old player, picks an
 * asset, cached or streamed source and prepares asynchronously; onPrepared starts playback,
 * onCompletion advances, and onError stops. All state changes go out as local broadcasts, and a
 * bound client reads the same state through the getters.
 */
package com.ixlerel.dev470543.app722148;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: started with PLAY (TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT
 * intents, bound by the player for its state. Tells of changes by local broadcasts, goes on at the
 * end of a track by repeat mode and shuffle order, and shows a foreground notification while
 * playing that opens the list's owner activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev470543.app722148.";
    public static final String ACTION_START = PREFIX + "audio.action.START",
            ACTION_PLAY = PREFIX + "audio.action.PLAY",
            ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP",
            ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS",
            ACTION_NEXT = PREFIX + "audio.action.NEXT",

            EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE",
            EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX",
            EXTRA_TITLE = PREFIX + "extra.TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT",
            EXTRA_STATE = PREFIX + "extra.STATE",
            EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT",
            EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION",
            EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE",
            EXTRA_FROM_NOTIFICATION = "fromNotification",

            BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Every showNotification call uses this one id, so it updates the same foreground notification
     * instead of adding another.
     */
    static final int NOTIFICATION_ID = 4711;
    // The cache map the player switches the cache service to; downloaded items play from it.
    static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "playback";

    /** The running instance: the playlist managers hand loaded lists to it (see onPlaylistLoaded). */
    private static AudioService instance;

    /** Applied (and cleared) once the next track is prepared. */
    public int pendingSeekPosition;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    /**
     * setState keeps this mirrored into the playlist's playbackState and broadcasts each change.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True from onPrepared until releasePlayer; position, duration, seeking and resuming use the
     * player only while it is true.
     */
    private boolean prepared;
    /**
     * Set by setDataSource; a streamed source also holds the Wi-Fi lock until releasePlayer.
     */
    private boolean streaming;
    /**
     * Set on a transient focus loss that paused playback, and cleared once focus returns or is
     * lost for good.
     */
    private boolean shouldResume;
    /**
     * Tracks whether startForeground was called, so releasePlayer leaves the foreground only once.
     */
    private boolean foreground;
    private int playerType;
    private String nowPlayingText = "";
    /** A PLAY waiting for its list (named by PLAYLIST_ID) to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * Is -1 whenever no PLAY is waiting.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver loadFailureReceiver;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static onPlaylistLoaded and onPlaylistExpanded find the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A start without an action does nothing.
        if (action == null)
            return START_NOT_STICKY;
        // When the extra is missing, the player type from an earlier start is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the list's current index is used, or 0 when the service holds no
            // list.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Waits only when the intent names a list and the held list belongs to another owner
            // (or there is none); a PLAY for the held list's owner plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.ownerClass))) {
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                // no current track: the first in play order
                play(index == -1 && playlist != null ? playlist.next(Playlist.TrackAdvance.MANUAL) : index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // stop releases the player and focus before stopSelf lets the service end.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null)
                play(playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null)
                play(playlist.next(Playlist.TrackAdvance.MANUAL));
        }
        return START_NOT_STICKY;
    }

    /**
     * The service does not hold the list: asks the manager to load it and plays once it arrives
     * (onPlaylistLoaded). The manager's NOT_LOADED or ERROR broadcast (under its name prefix) ends
     * the wait.
     */
    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        // A wait already running is ended first, so its failure receiver is unregistered before a
        // new one is registered.
        endWait();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        setNowPlayingText(title != null ? title : "");
        if (managerPrefix != null) {
            // Either of the manager's failure actions ends the wait and reports the no-playlist
            // error.
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    playlistNotLoaded();
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
        try {
            // A missing load intent is treated like a cancelled one, so the wait fails at once
            // rather than never ending.
            if (loadIntent == null)
                throw new PendingIntent.CanceledException("no PLAYLIST_LOAD_INTENT");
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            playlistNotLoaded();
        }
    }

    private void playlistNotLoaded() {
        endWait();
        setNowPlayingText("");
        // The error is broadcast after the title is cleared, so the player shows no stale track
        // name with it.
        error(getString(R.string.playback_error_no_playlist));
    }

    private void endWait() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a saved list: a PLAY
     * waiting for that list now plays its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        endWaitFor(playlist, true);
    }

    /**
     * Called by a playlist manager with the list it has just expanded: a PLAY waiting for that
     * list's saved file is dropped, as its track index named a track of the list before the
     * expansion (the expanded list reaches the service through its owner activity).
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        endWaitFor(playlist, false);
    }

    /** On the main thread, ends a PLAY's wait for the list's owner: plays the list, or drops the PLAY. */
    private static void endWaitFor(final Playlist playlist, final boolean play) {
        if (playlist == null)
            return;
        // Managers call from worker threads, so the check and the play run on the main thread,
        // where onStartCommand also changes the wait state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list whose owner does not match the waiting PLAY, or a call when nothing is
                // waiting, is ignored.
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(playlist.ownerClass)) {
                    // The index is read before endWait resets it to -1.
                    int index = service.pendingTrackIndex;
                    service.endWait();
                    if (play) {
                        service.setPlaylist(playlist);
                        service.play(index);
                    } else {
                        service.setNowPlayingText("");
                    }
                }
            }
        });
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.get(index) : null;
        if (item == null) {
            error(getString(R.string.playback_error_no_track));
            return;
        }
        // Only a PLAY for the same, already prepared track while paused resumes it; for example,
        // NEXT while paused prepares the next track afresh.
        if (state == PlaybackState.Paused && prepared && playlist.isCurrentIndex(index) && AudioItem.areSame(item, currentItem)) {
            resume();
            return;
        }
        // Releasing first also drops the Wi-Fi lock and the foreground notification of the
        // previous track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // If the source cannot be set, the player is released and Stopped is broadcast before the
        // error, so listeners never see Preparing for this track.
        try {
            setDataSource(mediaPlayer, item);
        } catch (IOException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            error(getString(R.string.playback_error_playing, item.title != null ? item.title : item.uri));
            return;
        }
        // The Wi-Fi lock is taken only for network sources.
        if (streaming)
            acquireWifiLock();
        // Listeners hear the track change, the new title and Preparing before prepareAsync, whose
        // result comes later in onPrepared or onError.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        setState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    /**
     * Chooses where the item's audio comes from: an asset from the list's folder, a web item from
     * its downloaded copy in the cache, else streamed from its address. Sets streaming accordingly.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        String cachedPath = getCachedFilePath(item);
        // Assets are checked first, so a bundled track never goes to the cache or the network.
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder audio with uri a.mp3 opens audio/a.mp3, and with no folder it opens
            // a.mp3.
            AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player needs the descriptor only during setDataSource, so it is closed right
                // away, even when setDataSource throws.
                afd.close();
            }
            streaming = false;
        } else if (cachedPath != null) {
            player.setDataSource(cachedPath);
            streaming = false;
        } else {
            player.setDataSource(item.uri);
            streaming = true;
        }
    }

    /** The downloaded copy of a web item in the player's cache map, or null when there is none. */
    private static String getCachedFilePath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getMap(CACHE_FILENAME);
        String path = cacheMap != null && cacheMap.hasFile(item.uri) ? cacheMap.getFilePath(item.uri) : null;
        // A map entry whose file is gone from disk returns null, so the track is streamed instead.
        return path != null && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Calls from a player that was already replaced are ignored.
        if (player != mediaPlayer)
            return;
        prepared = true;
        // The seek happens before start, so playback begins at the saved position rather than
        // jumping there.
        if (pendingSeekPosition > 0)
            player.seekTo(pendingSeekPosition);
        pendingSeekPosition = 0;
        // A pause that came while the track was being prepared keeps it paused.
        if (state != PlaybackState.Paused)
            start();
    }

    private void start() {
        // Focus is requested on every start, including resumes, so onAudioFocusChange hears later
        // losses.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    private void resume() {
        if (pendingSeekPosition > 0)
            mediaPlayer.seekTo(pendingSeekPosition);
        pendingSeekPosition = 0;
        start();
    }

    private void pause() {
        // While playing, the player pauses and the notification changes to its paused text.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            showNotification();
        } else if (state == PlaybackState.Preparing) {
            // While preparing, only the state changes; onPrepared then sees Paused and does not
            // start.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Ending the wait first keeps a load that arrives later from starting playback after STOP.
        endWait();
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        streaming = false;
        // The lock is released only if held, since releasing a lock not held would throw.
        if (wifiLock != null && wifiLock.isHeld())
            wifiLock.release();
        if (foreground) {
            // true removes the notification together with the foreground state.
            stopForeground(true);
            foreground = false;
        }
    }

    private void acquireWifiLock() {
        if (wifiLock == null)
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        if (!wifiLock.isHeld())
            wifiLock.acquire();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer)
            return;
        // The list decides by repeat and shuffle what follows; a negative result ends playback.
        int next = playlist != null ? playlist.next(Playlist.TrackAdvance.END_OF_TRACK) : -1;
        if (next >= 0) {
            // a repeated track starts afresh, not as a resume
            prepared = false;
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        AudioItem item = currentItem;
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called for
        // it.
        releasePlayer();
        setState(PlaybackState.Stopped);
        error(getString(R.string.playback_error_playing, item == null ? "" : item.title != null ? item.title : item.uri));
        // The message names the track by its title, or by its uri when it has no title.
        return true;
    }

    /** Transient focus loss pauses and resumes when focus comes back, unless setShouldResume(false). */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Pauses only when playing, so a track the user had already paused is not resumed once
        // focus returns.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            if (state == PlaybackState.Playing) {
                pause();
                shouldResume = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss clears any earlier resume, so playback stays paused.
            shouldResume = false;
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && shouldResume) {
            shouldResume = false;
            // A track that was stopped or replaced meanwhile is not resumed.
            if (state == PlaybackState.Paused && prepared)
                resume();
        }
    }

    private void showNotification() {
        Intent open = new Intent();
        // Without an owner class the intent names no screen to open.
        if (playlist != null && playlist.ownerClass != null)
            open.setClassName(this, playlist.ownerClass);
        open.putExtra(EXTRA_FROM_NOTIFICATION, true);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Channels exist from Android 8 on; creating an existing channel again leaves it
        // unchanged, so calling this on every update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The text follows the current state and title, and the notification is ongoing only while
        // playing.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_playback)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlaybackState.Paused ? R.string.playback_notification_paused : R.string.playback_notification_playing))
                .setContentIntent(contentIntent)
                .setOngoing(state == PlaybackState.Playing)
                .setShowWhen(false)
                .build();
        // Calling startForeground again with the same id updates the shown notification.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The list carries the state too, so a screen holding the list can see it without the
        // service.
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        // A null title is stored and broadcast as empty.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void error(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        endWait();
        // The field is cleared only if no newer instance has replaced it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a list (and takes its repeat mode); a track playing goes on until the next PLAY. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The service takes over the list's repeat mode; a null list keeps the current one.
        if (playlist != null)
            repeatMode = playlist.repeatMode;
    }

    public void setShouldResume(boolean shouldResume) {
        this.shouldResume = shouldResume;
    }

    public int getCurrentPosition() {
        // Returns -1 until the track is prepared; getDuration does the same.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Playing from the network rather than from a bundled or cached file. */
    public boolean isStreaming() {
        // The flag alone can be left over from an ended track, so it counts only while a track is
        // active.
        return streaming && (state == PlaybackState.Playing || state == PlaybackState.Preparing || state == PlaybackState.Paused);
    }

    /** Seeks the prepared track (and tells of the new position); before that, kept for when it is. */
    public void seekTo(int position) {
        // Before preparation the position is stored and used by onPrepared or resume, and no
        // position broadcast is sent.
        if (prepared) {
            mediaPlayer.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else {
            pendingSeekPosition = position;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // The mode is written into the list too, so it stays with the list.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters give clients the action strings for building start intents to this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
