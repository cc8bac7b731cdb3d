package org.beldarel.tala.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.beldarel.tala.R;

/**
 * Plays a queue of audio URIs one after another as a started and bound service. The player owns a
 * wake lock while playing, and the service runs in the foreground once play() is first called.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final int SERVICE_STATUS_STOPPED = 1;
    public static final String SERVICE_STATUS_KEY = "serviceStatus";

    /**
     * The same action is used for both the Stop button broadcast and the completion broadcast.
     * Because of that, the service's own receiver also calls stopSelf() when notifyCompleted()
     * fires.
     */
    public static final String SERVICE_INTENT_ACTION = AudioPlayerService.class.getName();
    private static final int NOTIFICATION_ID = 1;
    private static final String TAG = AudioPlayerService.class.getCanonicalName();

    private MediaPlayer mediaPlayer;
    private List<Uri> listOfAudio;
    private int audioPosition;
    private final IBinder audioBinder = new AudioPlayerServiceBinder();
    private boolean isPlaying = false;
    private boolean isBound = false;
    private boolean isReceiverRegistered = false;

    /**
     * This receives the notification's Stop action. It is registered only from initNotification(),
     * so the service cannot be stopped this way until play() has run.
     */
    protected BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        audioPosition = 0;
        listOfAudio = new ArrayList<>();

        // Listeners must be attached before the first prepareAsync(), or onPrepared would never
        // start playback.
        initMediaPlayer();
    }

    /*
        Helps to control the mediaplayer in the notification panel
     */
    private void initNotification() {
        // The guard keeps play() from registering the receiver again on every track. It is paired
        // with the flag check in onDestroy so that unregisterReceiver is never called on a
        // receiver that was not registered.
        if (!isReceiverRegistered) {
            registerReceiver(stopServiceReceiver, new IntentFilter(SERVICE_INTENT_ACTION));
            isReceiverRegistered = true;
        }
        PendingIntent contentIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(SERVICE_INTENT_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_logo_action_bar)
                .addAction(R.drawable.ic_stop_player, "Stop", contentIntent)
                .setContentTitle("Tala is playing").build();
        // This is called on every track and replaces the notification with the same id instead of
        // adding a new one.
        startForeground(NOTIFICATION_ID, notification);
    }

    public void initMediaPlayer() {
        Log.d(TAG, "initMediaPlayer()");
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        isBound = true;
        return audioBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // stop() comes before release() and the field is then nulled, so any public method called
        // after destruction throws NullPointerException. stop() throws on an idle or preparing
        // player, so it is called only while playing; release() is valid in every state.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;

        if (isReceiverRegistered) {
            unregisterReceiver(stopServiceReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");
        super.onUnbind(intent);
        isBound = false;
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        // isBound is then not set back to true on a rebind.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion()");
        // This advances through the queue. Once past the end it wraps to 0 so that a later play()
        // restarts from the first item.
        audioPosition++;

        if(audioPosition < listOfAudio.size()) {
            play();
        } else {
            audioPosition = 0;
            isPlaying = false;
            notifyCompleted();

            // only stop service when finished playing and has no bound component
            if(!isBound) {
                stopSelf();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError()");

        //what = id of error (see MediaPlayer.MEDIA_ERROR_)
        //extra = error code (see MediaPlayer.MEDIA_ERROR_SYSTEM)
        //@todo Define some action upon error
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared()");
        // Playback starts only here, because prepareAsync() returns before the source is ready.
        mediaPlayer.start();
    }

    /**
     * Adds a single audio file
     */
    public void add(Uri audioUri) {
        Log.d(TAG, "add() = " + audioUri.toString());
        listOfAudio.add(audioUri);
    }

    /**
     * Adds a list of audio files
     */
    public void addAll(List<Uri> listOfAudioUri) {
        Log.d(TAG, "addAll()");
        listOfAudio.addAll(listOfAudioUri);
    }

    /**
     * Clears the list of audio
     */
    public void clear() {
        Log.d(TAG, "clear()");
        // Stopping before reset() and clearing the list means no queued track can still be played
        // from the old position. reset() alone is valid in every state.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        listOfAudio.clear();
        audioPosition = 0;
    }

    /**
     * Begins playback of audio files
     * Reset mediaplayer before playing new audio file
     */
    public void play() {
        Log.d(TAG, "play()");
        // Promotes the service to the foreground before work starts, so it keeps running when
        // unbound.
        initNotification();
        mediaPlayer.reset();
        try {
            // This throws IndexOutOfBoundsException if the queue is empty or the position is past
            // the end. That and setDataSource errors are caught here, and the item is skipped as if
            // it had completed.
            mediaPlayer.setDataSource(getApplicationContext(), listOfAudio.get(audioPosition));
        } catch (Exception e) {
            Log.e(TAG, "Error during setDataSource");
            e.printStackTrace();
            onCompletion(mediaPlayer);
            return;
        }

        mediaPlayer.prepareAsync(); //async so ui thread not blocked
        // isPlaying is only cleared when the whole queue completes. pause() and clear() leave it
        // true.
        isPlaying = true;
    }

    public void pause() {
        Log.d(TAG, "pause()");
        mediaPlayer.pause();
    }

    public void start() {
        Log.d(TAG, "start()");
        mediaPlayer.start();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void notifyCompleted() {
        Intent intent = new Intent();
        intent.setAction(SERVICE_INTENT_ACTION);
        intent.putExtra(SERVICE_STATUS_KEY, SERVICE_STATUS_STOPPED);
        sendBroadcast(intent);
    }

    /**
     * Used to pass the service object to the calling component.
     */
    public class AudioPlayerServiceBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }
}
