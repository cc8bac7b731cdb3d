/*
 * Shows one landmark's description and image, turns the description into a spoken audio file with
 * TextToSpeech, and plays it through a bound AudioPlayerService. The floating button moves through
 * three roles: the first click starts speech synthesis, then it swaps between pause and play
 * listeners. A click creates a TextToSpeech engine, onInit either reuses an existing audio file or
 * synthesizes one, and completion is posted to the main thread where everythingIsReady queues the
 * audio and starts playback. The service is bound in onStart and unbound in onStop, and every
 * service call first checks mBound.
 */
package org.beldarel.tala.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Locale;

import org.beldarel.tala.R;
import org.beldarel.tala.model.Advertising;
import org.beldarel.tala.model.Landmark;
import org.beldarel.tala.network.ServiceGenerator;
import org.beldarel.tala.service.AudioPlayerService;
import org.beldarel.tala.util.Utils;

public class AudioSpotActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    /**
     * Extras keys under which the caller puts a Parcelable Landmark and a LatLng.
     */
    public static final String LANDMARK_KEY = "landmark";
    public static final String CURRENT_LOCATION_KEY = "location";
    private static final String TAG = AudioSpotActivity.class.getCanonicalName();
    private Toolbar mToolbar;
    private FloatingActionButton fab;
    private TextView descriptionText;
    private ImageView spotImage;
    /**
     * Set true only in onServiceConnected and false in onStop or onServiceDisconnected;
     * mAudioService stays null until the first connection, so every use of it is gated on this
     * flag.
     */
    private boolean mBound = false;
    private boolean isAdsShown = false;
    private TextToSpeech tts;

    /**
     * Stays true until onInit reports success; while it is true, each click on the download button
     * builds a new engine.
     */
    private boolean isTtsNeedInit = true;
    private AudioPlayerService mAudioService;
    private Landmark mLandmark;
    private LatLng mLastLatLng;
    private File mAudioFile;
    private File mAdsFile;
    private Advertising mAds;
    private final boolean supportAds = false;

    private ProgressDialog mDialog;

    private static final int ADS_DURATION = 10000;

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the page is in the foreground, paired with the unregister in
        // onPause, so status broadcasts never touch the button when the page is hidden.
        IntentFilter intentFilter = new IntentFilter(AudioPlayerService.SERVICE_INTENT_ACTION);
        registerReceiver(myReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_spot);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Extras can be absent; mLandmark then stays null, the toolbar keeps its default title and
        // populateView is skipped.
        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            mLandmark = arg.getParcelable(LANDMARK_KEY);
            mLastLatLng = arg.getParcelable(CURRENT_LOCATION_KEY);
            Log.d(TAG, "received arg, Landmark = " + mLandmark.getPlaceName());
            mToolbar.setTitle(mLandmark.getPlaceName());
        }
        // Must run before populateView, which writes into the views found here.
        bindView();
        setSupportActionBar(mToolbar);

        // setSupportActionBar on the line above installs the toolbar, so the action bar is present
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (mLandmark != null) {
            populateView();
        }
    }

    /**
     * Binds on every start, so the FAB reaches the service again after the page has been left.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Starting the service as well as binding it lets it keep running after the unbind in
        // onStop, unless something stops it.
        Intent startService = new Intent(this, AudioPlayerService.class);
        startService(startService);
        bindService(startService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a connection has been reported, since unbinding a connection that is
        // not bound throws IllegalArgumentException.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
    }

    private void populateView() {
        descriptionText.setText(mLandmark.getDescription());
        // For an image path "x.jpg" the URL is the base URL followed by "assets/image/x.jpg";
        // Picasso loads it in the background and fills spotImage when done.
        String path = ServiceGenerator.getBaseUrl() + "assets/image/" + mLandmark.getImagePath();
        Picasso.with(this).load(path).into(spotImage);
    }

    private void bindView() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button starts in download mode; playPressed, onPausePressed and the status receiver
        // later swap this listener.
        fab.setOnClickListener(onDownloadPressed);
        descriptionText = (TextView) findViewById(R.id.audio_spot_description);
        spotImage = (ImageView) findViewById(R.id.audio_spot_image);
    }


    private View.OnClickListener onPlayPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playPressed();
        }
    };

    private View.OnClickListener onPausePressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no bound service the click does nothing and the button keeps its pause icon.
            if (mBound) {
                mAudioService.pause();
                fab.setImageResource(android.R.drawable.ic_media_play);
                fab.setOnClickListener(onPlayPressed);
            }
        }
    };

    private View.OnClickListener onDownloadPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isTtsNeedInit) {
                Log.d(TAG, "Initializing TTS");
                // The previous engine is shut down before it is replaced, so only one engine is
                // held at a time.
                if (tts != null) {
                    tts.shutdown();
                }
                tts = new TextToSpeech(AudioSpotActivity.this, AudioSpotActivity.this);
            }
            // The indeterminate progress dialog is closed by everythingIsReady or
            // somethingIsWrong.
            mDialog = ProgressDialog.show(AudioSpotActivity.this, "Processing Audio", "Please wait", true);
        }
    };

    @Override
    public void onInit(int status) {
        // Called by the engine after construction; the target file is worked out from the landmark
        // on every call, before the status is checked.
        String audioFilename = Utils.createAudioFilename(mLandmark);
        mAudioFile = Utils.getFileReference(this, audioFilename);
        if (status != TextToSpeech.SUCCESS) {
            Log.e(TAG, "TTS initialization failed");
            // Keeping the flag true makes the next click retry with a fresh engine.
            isTtsNeedInit = true;
            somethingIsWrong();
        } else {
            isTtsNeedInit = false;
            // A file left by an earlier synthesis is played as is, with no new synthesis.
            if (mAudioFile.exists()) {
                Log.d(TAG, "audio file exist");
                everythingIsReady();
            } else {
                Log.d(TAG, "TTS initialization status = " + status);
                // Utterance id handed to synthesizeToFile; the listener callbacks receive it but
                // do not read it.
                String uid = mLandmark.toString();
                tts.setLanguage(Locale.forLanguageTag(Utils.getLanguage()));
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        Log.d(TAG, "start");
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.d(TAG, "onDone");
                        // Utterance callbacks arrive off the main thread, and everythingIsReady
                        // touches the dialog and the button, so the work is posted to the main
                        // looper.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                everythingIsReady();
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        Log.d(TAG, "onError");
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                somethingIsWrong();
                            }
                        });
                    }
                });
                Log.d(TAG, "Start synthesizing");
                // Writing happens asynchronously; the outcome reaches the code only through onDone
                // or onError above.
                tts.synthesizeToFile(mLandmark.getDescription(), null, mAudioFile, uid);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            // Releases the engine held by the activity.
            tts.shutdown();
        }
    }

    private void everythingIsReady() {
        if (mBound) {
            mAudioService.clear();
            mAudioService.add(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.empty));
            mAudioService.add(Uri.fromFile(mAudioFile));
            mDialog.dismiss();
            playPressed();
        } else {
            // Nothing is queued or played in this branch.
            Log.e(TAG, "Service not bound yet");
        }
    }

    private void somethingIsWrong() {
        // Null-checked because the dialog exists only once the download button has been clicked.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Unable to process Audio File");
        alertDialog.show();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its own binder class, which works for a
            // service bound in the same process.
            AudioPlayerService.AudioPlayerServiceBinder binder = (AudioPlayerService.AudioPlayerServiceBinder) service;
            mAudioService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; clicks are then ignored until a new
            // connection arrives.
            mBound = false;
        }
    };

    private void playPressed() {
        if (mBound) {
            if (mAudioService.isPlaying()) {
                mAudioService.start();
            } else {
                mAudioService.play();
            }
            // Once playback is requested, the button becomes a pause button.
            fab.setImageResource(android.R.drawable.ic_media_pause);
            fab.setOnClickListener(onPausePressed);
        }
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Only a stopped status resets the button to play, so the user can start the audio
                // again.
                if (bundle.containsKey(AudioPlayerService.SERVICE_STATUS_KEY) && bundle.get(AudioPlayerService.SERVICE_STATUS_KEY) == Integer.valueOf(AudioPlayerService.SERVICE_STATUS_STOPPED)) {
                    fab.setImageResource(android.R.drawable.ic_media_play);
                    fab.setOnClickListener(onPlayPressed);
                }
            }
        }
    };

}
