/*
 * Runs a one-screen audio recorder whose four image buttons are enabled and re-imaged according to
 * a ButtonState value, while recording, playback, rewind, import and export are handed to
 * AudioTools. Click handlers change state directly, and asynchronous results arrive as integer
 * messages on mHandler, which sets state and buttons again (100 starts playback, 200, 300 and 500
 * return to idle, 400 shares the exported file, 4001 shows an error). Recording and both menu
 * actions first pass a permission check that, when the permission is already held, calls
 * onRequestPermissionsResult itself with all-granted results, so one code path starts the work.
 * selectedAction carries the chosen menu item across that possibly asynchronous request, and
 * currentFile carries the export target from the naming dialog to the share step.
 */
package com.callalor.reversevoicepro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Single-screen recorder: the four image buttons are driven by state, and AudioTools reports
 * progress back through mHandler messages.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Built in onCreate on the main thread, so every message, whoever sends it, updates views on
     * the UI thread; the same instance is passed to AudioTools.
     */
    Handler mHandler;
    ImageView imgRecord;
    ImageView imgPlay;
    ImageView imgStop;
    ImageView imgRewind;
    TextView txwSeconds;
    /**
     * Seconds shown in txwSeconds; startCounter zeroes it and each 10 ms tick adds 0.01, so 250
     * ticks display as 2.50.
     */
    float pos;

    /**
     * At most one counter runs at a time: startCounter cancels the old one through stopCounter,
     * which also nulls the field so a second stop does nothing.
     */
    CountDownTimer timer;

    /**
     * Export target chosen in the naming dialog; once set, later shares reuse it and skip the
     * dialog, and handler case 400 builds the share URI from it.
     */
    File currentFile;
    /**
     * Folder at the external storage root that receives exported files; onCreate creates it if
     * missing.
     */
    File dirAudio;

    AudioTools audioTools;

    /**
     * Screen mode that decides which click branches act; CONVERTING is entered only from stop
     * during recording and left only when handler case 200, 300 or 500 sets IDLE.
     */
    enum ButtonState {
        IDLE,
        RECORDING,
        PLAYING,
        CONVERTING
    }

    /**
     * Set to IDLE in onCreate; every click branch tests it, so an enabled button in a state its
     * listener does not handle does nothing.
     */
    ButtonState state;

    /**
     * Request codes come back to onRequestPermissionsResult, whose switch uses them to tell the
     * recording path from the import and share path.
     */
    private static final int REQUEST_CODE_ASK_PERMISSION_RECORD_AUDIO = 1;
    private static final String[] REQUIRED_SDK_PERMISSIONS_AUDIO = new String[]{Manifest.permission.RECORD_AUDIO};

    private static final int REQUEST_CODE_ASK_PERMISSION_WRITE_EXT_STORAGE = 2;
    private static final String[] REQUIRED_SDK_PERMISSIONS_WRITE = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Requests only the permissions not yet held; when none are missing, it fills a result array
     * with PERMISSION_GRANTED and calls the result handler directly, so recording starts on the
     * same path as after a user grant.
     */
    protected void checkPermissionsAudio() {

        final List<String> missingPermissions = new ArrayList<>();

        for (final String permission : REQUIRED_SDK_PERMISSIONS_AUDIO) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {

            ActivityCompat.requestPermissions(this,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    REQUEST_CODE_ASK_PERMISSION_RECORD_AUDIO);

        } else {
            // One entry per requested permission, matching the array the result handler indexes
            // over.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS_AUDIO.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSION_RECORD_AUDIO, REQUIRED_SDK_PERMISSIONS_AUDIO, grantResults);
        }
    }

    /**
     * Same pattern as checkPermissionsAudio for the storage write permission; its granted path
     * runs the import or share held in selectedAction.
     */
    protected void checkPermissionsWrite() {

        final List<String> missingPermissions = new ArrayList<>();

        for (final String permission : REQUIRED_SDK_PERMISSIONS_WRITE) {
            final int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {

            ActivityCompat.requestPermissions(this,
                    missingPermissions.toArray(new String[missingPermissions.size()]),
                    REQUEST_CODE_ASK_PERMISSION_WRITE_EXT_STORAGE);

        } else {
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS_WRITE.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSION_WRITE_EXT_STORAGE, REQUIRED_SDK_PERMISSIONS_WRITE, grantResults);
        }
    }

    /**
     * Each case shows a dialog and stops if any result is denied; otherwise the audio case starts
     * a recording and the write case carries out the menu action stored in selectedAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSION_RECORD_AUDIO:

                // A single non-granted entry is enough to abort; empty arrays mean the request was
                // interrupted, and nothing starts.
                if (grantResults.length == 0) return;
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {

                        // The dialog only informs and its button just dismisses it; the request is
                        // made again only when the user repeats the action.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.audioNotGranted);
                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();

                        return;
                    }
                }

                // Recording leaves only stop enabled; the stop listener then moves the screen to
                // CONVERTING.
                this.state = ButtonState.RECORDING;
                audioTools.startRecording();

                imgRecord.setImageResource(R.drawable.record_disabled);
                imgStop.setImageResource(R.drawable.stop);
                imgPlay.setImageResource(R.drawable.play_disabled);
                imgRewind.setImageResource(R.drawable.rewind_disabled);

                imgRecord.setEnabled(false);
                imgStop.setEnabled(true);
                imgPlay.setEnabled(false);
                imgRewind.setEnabled(false);

                // Counter restarts from 0.00 for the new take.
                startCounter();

                break;
            case REQUEST_CODE_ASK_PERMISSION_WRITE_EXT_STORAGE:

                if (grantResults.length == 0) return;
                for (int index = permissions.length - 1; index >= 0; --index) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.writeNotGranted);
                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();

                        return;
                    }
                }

                // A running take goes on; import and share wait until it has ended.
                if (state == ButtonState.RECORDING) break;

                // Opens a system picker for any audio type; request code 1 is the one
                // onActivityResult matches to start the import.
                if(selectedAction == R.id.action_import) {
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 1);
                }

                if(selectedAction == R.id.action_share)
                {
                    // Buttons are disabled before exporting; handler case 400, or 500 after a
                    // failure, re-enables them.
                    if(currentFile != null)
                    {
                        try {
                            imgRecord.setImageResource(R.drawable.record_disabled);
                            imgStop.setImageResource(R.drawable.stop_disabled);
                            imgPlay.setImageResource(R.drawable.play_disabled);
                            imgRewind.setImageResource(R.drawable.rewind_disabled);

                            imgRecord.setEnabled(false);
                            imgStop.setEnabled(false);
                            imgPlay.setEnabled(false);
                            imgRewind.setEnabled(false);

                            // Runs with all buttons disabled; an IOException thrown here is turned
                            // into the same 4001 then 500 messages as other failures in this
                            // class.
                            audioTools.exportAudio(currentFile);

                        } catch (IOException e) {
                            e.printStackTrace();
                            // Messages are handled in the order sent: the error snackbar first,
                            // then case 500 sets IDLE and re-enables record, play and rewind.
                            mHandler.sendEmptyMessage(4001);
                            mHandler.sendEmptyMessage(500);
                        }
                    }
                    else
                    {
                        // With no file named yet but recorded data present, the user is asked for
                        // a name first; with no recorder or no result data, share does nothing.
                        if(audioTools.audioRecorder != null && audioTools.audioRecorder.resultData != null)
                        {
                            enterAudioNameDialog();
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Stops recorder, player and counter so none outlives the activity.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        audioTools.stopRecording();
        audioTools.stopPlayback();
        stopCounter();
    }


    /**
     * Only the picker result with request code 1 and RESULT_OK starts an import; a cancelled pick
     * changes nothing and the buttons keep their state.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // All buttons stay disabled while the import runs; handler case 500 re-enables them.
            imgRecord.setImageResource(R.drawable.record_disabled);
            imgStop.setImageResource(R.drawable.stop_disabled);
            imgPlay.setImageResource(R.drawable.play_disabled);
            imgRewind.setImageResource(R.drawable.rewind_disabled);

            imgRecord.setEnabled(false);
            imgStop.setEnabled(false);
            imgPlay.setEnabled(false);
            imgRewind.setEnabled(false);

            // The picked content URI and this activity as context go to importAudio; an
            // IOException thrown at once is reported through 4001 and 500.
            Uri audio = data.getData();

            try {
                audioTools.importAudio(audio,this);

            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(4001);
                mHandler.sendEmptyMessage(500);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getPath(Uri uri)
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        startManagingCursor(cursor);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Created and loaded once in onCreate; only handler case 300 shows it.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Limits the interstitial to one showing per activity instance: the first case-300 message
     * after loading shows it, and every other 300 only logs.
     */
    boolean adSeen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Ads are initialised before the interstitial below is created and loaded.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Files named in the export dialog are written into this folder.
        dirAudio = new File(Environment.getExternalStorageDirectory(), "ReverseVoicePro");
        if(!dirAudio.exists())
            dirAudio.mkdirs();

        imgRecord = findViewById(R.id.imgRecord);
        imgPlay = findViewById(R.id.imgPlay);
        imgStop = findViewById(R.id.imgStop);
        imgRewind = findViewById(R.id.imgRewind);

        txwSeconds = findViewById(R.id.txwSeconds);

        // Only record starts enabled, since nothing exists yet to play, stop or rewind.
        imgPlay.setEnabled(false);
        imgStop.setEnabled(false);
        imgRewind.setEnabled(false);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.state = ButtonState.IDLE;
        adSeen = false;
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Each case sets state and buttons for one outcome; codes without a case are ignored but
        // still reported as handled by returning true.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what)
                {
                    // Case 100 enters PLAYING and starts playback and the counter, with stop and
                    // play enabled so play can restart and stop can end it.
                    case 100:

                        state = ButtonState.PLAYING;
                        imgRecord.setImageResource(R.drawable.record_disabled);
                        imgStop.setImageResource(R.drawable.stop);
                        imgPlay.setImageResource(R.drawable.play);
                        imgRewind.setImageResource(R.drawable.rewind_disabled);

                        imgRecord.setEnabled(false);
                        imgStop.setEnabled(true);
                        imgPlay.setEnabled(true);
                        imgRewind.setEnabled(false);

                        audioTools.startPlayback();

                        startCounter();

                        break;

                    // Case 200 only clears the state and leaves buttons as they are; after stop
                    // during recording this makes the already enabled rewind usable, because its
                    // listener needs IDLE.
                    case 200:

                        state = ButtonState.IDLE;

                        break;

                    // Case 300 is the full return to idle: it also stops the counter and may show
                    // the interstitial.
                    case 300:

                        state = ButtonState.IDLE;
                        imgRecord.setImageResource(R.drawable.record);
                        imgStop.setImageResource(R.drawable.stop_disabled);
                        imgPlay.setImageResource(R.drawable.play);
                        imgRewind.setImageResource(R.drawable.rewind);

                        imgRecord.setEnabled(true);
                        imgStop.setEnabled(false);
                        imgPlay.setEnabled(true);
                        imgRewind.setEnabled(true);

                        stopCounter();

                        if (mInterstitialAd.isLoaded() && adSeen == false) {
                            mInterstitialAd.show();
                            adSeen = true;
                        } else {
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                        }

                        break;

                    // Case 400 re-enables buttons without touching state, then shares currentFile
                    // through a FileProvider URI whose authority is the package name plus
                    // ".fileprovider".
                    case 400:

                        imgRecord.setImageResource(R.drawable.record);
                        imgStop.setImageResource(R.drawable.stop_disabled);
                        imgPlay.setImageResource(R.drawable.play);
                        imgRewind.setImageResource(R.drawable.rewind);

                        imgRecord.setEnabled(true);
                        imgStop.setEnabled(false);
                        imgPlay.setEnabled(true);
                        imgRewind.setEnabled(true);

                        Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", currentFile);

                        Intent intentShareFile = new Intent(Intent.ACTION_SEND);

                        intentShareFile.setType("audio/*");
                        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the app picked in the chooser open the content URI
                        // without storage permission of its own.
                        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(Intent.createChooser(intentShareFile, getString(R.string.action_share)));

                        break;

                    // Case 500 restores the idle layout without stopping the counter or showing an
                    // ad; the failure paths here send it right after 4001.
                    case 500:

                        state = ButtonState.IDLE;
                        imgRecord.setImageResource(R.drawable.record);
                        imgStop.setImageResource(R.drawable.stop_disabled);
                        imgPlay.setImageResource(R.drawable.play);
                        imgRewind.setImageResource(R.drawable.rewind);

                        imgRecord.setEnabled(true);
                        imgStop.setEnabled(false);
                        imgPlay.setEnabled(true);
                        imgRewind.setEnabled(true);

                        break;

                    // Case 4001 only shows the init error text; it changes no state or buttons,
                    // which is why failures pair it with 500.
                    case 4001:

                        Snackbar snackbar = Snackbar.make(findViewById(R.id.imgRewind), getString(R.string.errorinit), Snackbar.LENGTH_LONG);
                        snackbar.show();

                        break;
                }
                return true;
            }
        });

        // AudioTools gets the handler here. It must be created after mHandler, or the messages
        // would have no target.
        audioTools = new AudioTools(mHandler);

        // From IDLE, record goes through the permission check and recording starts in
        // onRequestPermissionsResult; from PLAYING it stops playback and starts recording
        // directly, with no new check.
        imgRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state == ButtonState.IDLE) {
                    checkPermissionsAudio();
                }
                if(state == ButtonState.PLAYING)
                {
                    audioTools.stopPlayback();

                    state = ButtonState.RECORDING;
                    audioTools.startRecording();

                    imgRecord.setImageResource(R.drawable.record_disabled);
                    imgStop.setImageResource(R.drawable.stop);
                    imgPlay.setImageResource(R.drawable.play_disabled);
                    imgRewind.setImageResource(R.drawable.rewind_disabled);

                    imgRecord.setEnabled(false);
                    imgStop.setEnabled(true);
                    imgPlay.setEnabled(false);
                    imgRewind.setEnabled(false);

                    startCounter();
                }
            }
        });

        // In PLAYING, play stops and restarts playback and resets the counter; in IDLE it plays
        // only when audioRecorder exists and holds resultData.
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state == ButtonState.PLAYING)
                {
                    audioTools.stopPlayback();
                    audioTools.startPlayback();

                    imgRecord.setImageResource(R.drawable.record_disabled);
                    imgStop.setImageResource(R.drawable.stop);
                    imgPlay.setImageResource(R.drawable.play_disabled);
                    imgRewind.setImageResource(R.drawable.rewind_disabled);

                    imgRecord.setEnabled(false);
                    imgStop.setEnabled(true);
                    imgPlay.setEnabled(false);
                    imgRewind.setEnabled(false);

                    startCounter();
                }
                if(state == ButtonState.IDLE) {

                    if(audioTools.audioRecorder != null && audioTools.audioRecorder.resultData != null) {

                        audioTools.startPlayback();

                        state = ButtonState.PLAYING;
                        imgRecord.setImageResource(R.drawable.record_disabled);
                        imgStop.setImageResource(R.drawable.stop);
                        imgPlay.setImageResource(R.drawable.play_disabled);
                        imgRewind.setImageResource(R.drawable.rewind_disabled);

                        imgRecord.setEnabled(false);
                        imgStop.setEnabled(true);
                        imgPlay.setEnabled(false);
                        imgRewind.setEnabled(false);

                        startCounter();
                    }
                }
            }
        });

        // The PLAYING branch sets IDLE first, so the RECORDING test below cannot also fire on the
        // same tap.
        imgStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state == ButtonState.PLAYING) {
                    audioTools.stopPlayback();

                    state = ButtonState.IDLE;
                    imgRecord.setImageResource(R.drawable.record);
                    imgStop.setImageResource(R.drawable.stop_disabled);
                    imgPlay.setImageResource(R.drawable.play);
                    imgRewind.setImageResource(R.drawable.rewind);

                    imgRecord.setEnabled(true);
                    imgStop.setEnabled(false);
                    imgPlay.setEnabled(true);
                    imgRewind.setEnabled(true);

                    stopCounter();
                }

                if(state == ButtonState.RECORDING){

                    // From RECORDING the screen enters CONVERTING with only rewind enabled; rewind
                    // still acts only after a handler message sets IDLE.
                    audioTools.stopRecording();

                    state = ButtonState.CONVERTING;

                    imgRecord.setImageResource(R.drawable.record_disabled);
                    imgStop.setImageResource(R.drawable.stop_disabled);
                    imgPlay.setImageResource(R.drawable.play_disabled);
                    imgRewind.setImageResource(R.drawable.rewind);

                    imgRecord.setEnabled(false);
                    imgStop.setEnabled(false);
                    imgPlay.setEnabled(false);
                    imgRewind.setEnabled(true);

                    stopCounter();
                }
            }
        });

        // Acts only in IDLE with recorded data present: it calls the recorder's rewind and
        // disables every button, and nothing in this listener enables them again; only handler
        // cases that set buttons do.
        imgRewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (state == ButtonState.IDLE) {

                    if(audioTools.audioRecorder != null && audioTools.audioRecorder.resultData != null) {

                        audioTools.audioRecorder.rewind();

                        imgRecord.setImageResource(R.drawable.record_disabled);
                        imgStop.setImageResource(R.drawable.stop_disabled);
                        imgPlay.setImageResource(R.drawable.play_disabled);
                        imgRewind.setImageResource(R.drawable.rewind_disabled);

                        imgRecord.setEnabled(false);
                        imgStop.setEnabled(false);
                        imgPlay.setEnabled(false);
                        imgRewind.setEnabled(false);

                    }
                }
            }
        });

        // While enabled, the pressed image shows on down and the normal image returns on up, and
        // returning false lets the click listener still run; while disabled, returning true
        // consumes the touch so no click fires.
        imgStop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.isEnabled()) {

                    ImageView imgView = (ImageView) v;

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {

                            imgView.setImageResource(R.drawable.selected);

                            break;
                        }

                        case MotionEvent.ACTION_UP: {

                            // The click listener runs after this up event, so any image it sets
                            // replaces this one.
                            imgView.setImageResource(R.drawable.stop);

                            break;
                        }
                    }
                }
                else
                    return true;

                return false;
            }
        });

        // Same pressed-image handling as the stop button, restoring the record image on up.
        imgRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.isEnabled()) {

                    ImageView imgView = (ImageView) v;

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {

                            imgView.setImageResource(R.drawable.selected);

                            break;
                        }

                        case MotionEvent.ACTION_UP: {

                            imgView.setImageResource(R.drawable.record);

                            break;
                        }
                    }
                }
                else
                    return true;

                return false;
            }
        });

        // Same pressed-image handling, restoring the play image on up.
        imgPlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.isEnabled()) {

                    ImageView imgView = (ImageView) v;

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {

                            imgView.setImageResource(R.drawable.selected);

                            break;
                        }

                        case MotionEvent.ACTION_UP: {

                            imgView.setImageResource(R.drawable.play);

                            break;
                        }
                    }
                }
                else
                    return true;

                return false;
            }
        });

        // Same pressed-image handling, restoring the rewind image on up.
        imgRewind.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(v.isEnabled()) {

                    ImageView imgView = (ImageView) v;

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN: {

                            imgView.setImageResource(R.drawable.selected);

                            break;
                        }

                        case MotionEvent.ACTION_UP: {

                            imgView.setImageResource(R.drawable.rewind);

                            break;
                        }
                    }
                }
                else
                    return true;

                return false;
            }
        });
    }

    /**
     * Counts up rather than down: the CountDownTimer only supplies a 10 ms tick for up to 600000
     * ms, ten minutes, after which onFinish does nothing and the display stays near 600.00.
     */
    private void startCounter() {

        pos = 0;

        stopCounter();

        timer = new CountDownTimer(600000,10){
            @Override
            public void onTick(long l) {
                pos += 0.01f;
                // String.format uses the default locale, so the decimal separator may be a comma,
                // for example 2,50.
                txwSeconds.setText(String.format("%.2f",pos));
            }

            @Override
            public void onFinish() {
            }

        }.start();
    }

    private void stopCounter() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Last menu item chosen; read later by the write-permission result, which may arrive only
     * after the user answers a system dialog.
     */
    int selectedAction;

    /**
     * Import and share both stop playback and then pass the storage permission check; the action
     * itself runs in onRequestPermissionsResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        selectedAction = id;

        //action import
        if (id == R.id.action_import) {
            audioTools.stopPlayback();
            checkPermissionsWrite();
        }

        //action share
        if (id == R.id.action_share) {
            audioTools.stopPlayback();
            checkPermissionsWrite();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a name, turns it into a .wav file in dirAudio, stores it in currentFile and exports
     * to it with all buttons disabled until a handler case enables them.
     */
    private void enterAudioNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.filename);
        builder.setMessage(R.string.enterFileName);

        final EditText edtName = new EditText(this);
        builder.setView(edtName);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String fn = edtName.getText().toString().trim();

                // A blank or all-space name shows a snackbar and exports nothing; the dialog still
                // closes, so share must be chosen again.
                if(fn.length() == 0){

                    Snackbar snackbar = Snackbar.make(findViewById(R.id.imgStop), R.string.invalidName, Snackbar.LENGTH_LONG);
                    snackbar.show();

                }
                else {

                    String baseName;

                    // Everything from the first dot on is dropped before .wav is added: "
                    // my.take.mp3 " trims to "my.take.mp3", keeps "my" and becomes my.wav, while
                    // ".x" keeps nothing and becomes .wav.
                    if (fn.contains(".")) {
                        baseName = fn.substring(0, fn.indexOf("."));
                    } else
                        baseName = fn;

                    fn = baseName + ".wav";

                    // Set before the export starts so case 400 can share this file and later
                    // shares reuse it without asking again.
                    currentFile = new File(dirAudio, fn);

                    try {
                        imgRecord.setImageResource(R.drawable.record_disabled);
                        imgStop.setImageResource(R.drawable.stop_disabled);
                        imgPlay.setImageResource(R.drawable.play_disabled);
                        imgRewind.setImageResource(R.drawable.rewind_disabled);

                        imgRecord.setEnabled(false);
                        imgStop.setEnabled(false);
                        imgPlay.setEnabled(false);
                        imgRewind.setEnabled(false);

                        audioTools.exportAudio(currentFile);

                    } catch (IOException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(4001);
                        mHandler.sendEmptyMessage(500);
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
