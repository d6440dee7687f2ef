/*
 * Drives MainActivity under Robolectric through its buttons, menu, permission results and picker
 * results, and checks its state, which buttons are enabled, the take, and what reaches the audio
 * output. The microphone is fed from an array through ShadowAudioRecord, and a listener installed
 * before each test gathers every byte written to an AudioTrack, per track, in playbacks.
 * Recording, rewinding and playback run on real background threads, so tests idle the main looper
 * and poll with waitFor until those threads' messages have been handled. Helpers build WAV bytes
 * in the same layout the app writes, so imports and exports are compared byte for byte.
 */
package com.callalor.reversevoicepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Bytes the app has written to each AudioTrack, one entry a playback. */
    private final Map<AudioTrack, ByteArrayOutputStream> playbacks = new LinkedHashMap<>();
    /**
     * When set, the listener sleeps about as long as the written audio lasts, so playback takes
     * real time and can be cut off midway.
     */
    private volatile boolean realTimePlayback;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        activity = controller.get();
        // Keyed by track, so each new AudioTrack becomes a new playback; LinkedHashMap keeps them
        // in the order their first bytes arrived, which playback(index) relies on.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            // Locked because the listener runs on the play thread while the test thread reads the
            // map.
            synchronized (playbacks) {
                playbacks.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(bytes, 0, bytes.length);
            }
            if (realTimePlayback) {
                // 44100 samples of 2 bytes make 88200 bytes a second, so about 88 bytes a
                // millisecond; a 4096-byte write sleeps 46 ms.
                sleep(bytes.length / 88);
            }
        });
    }

    @Test
    public void launcherStartsScreenWithMenuCounterAndButtons() {
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(launcher(), 0).activityInfo.name);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Import", toolbar.getMenu().findItem(R.id.action_import).getTitle().toString());
        assertEquals("Share", toolbar.getMenu().findItem(R.id.action_share).getTitle().toString());
        assertNotNull(activity.findViewById(R.id.txwSeconds));
        assertEnabled(true, false, false, false);
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
        assertEquals(2, ShadowLog.getLogsForTag("Ads").size());
    }

    @Test
    public void recordAsksForMicrophoneAndRecordsWhenGranted() {
        // One second of silence; nothing is read until the permission result below starts
        // recording.
        feed(new short[44100]);
        activity.imgRecord.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // The click only asked for the permission; no recorder exists before it is granted.
        assertNull(activity.audioTools.audioRecorder);

        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.ButtonState.RECORDING, activity.state);
        assertEnabled(false, false, true, false);
        // Advances the main looper by 500 ms so the counter can move off 0.00 while samples
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("0.00", activity.txwSeconds.getText().toString());
        // Ends the take directly so its recording thread does not outlive the test.
        activity.audioTools.stopRecording();
    }

    @Test
    public void deniedMicrophoneShowsDialogAndStartsNothing() {
        activity.imgRecord.performClick();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.audioNotGranted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
        assertNull(activity.audioTools.audioRecorder);
    }

    @Test
    public void stopEndsTakeWithSamplesInRecordedOrder() {
        short[] samples = ramp(10000);
        startTake(samples);
        activity.imgStop.performClick();
        // Stop does not end the take at once: CONVERTING holds until the looper handles the take's
        // 200 message.
        assertEquals(MainActivity.ButtonState.CONVERTING, activity.state);
        assertEnabled(false, false, false, true);

        idle();
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
        assertArrayEquals(samples, take());
    }

    @Test
    public void rewindPlaysTheTakeBackwardsAndRewindAgainTurnsItForward() {
        short[] samples = ramp(10000);
        record(samples);
        activity.imgRewind.performClick();
        // Every button is off while the take is turned round in the background.
        assertEnabled(false, false, false, false);

        short[] reversed = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            reversed[i] = samples[samples.length - 1 - i];
        }
        // Rewind reverses resultData in place, so take() shows the reversed order and the first
        // playback carries exactly those bytes.
        waitFor(() -> activity.state == MainActivity.ButtonState.IDLE && playbackCount() == 1);
        assertArrayEquals(reversed, take());
        assertArrayEquals(bytes(reversed), playback(0));
        assertEnabled(true, true, false, true);

        // A second rewind turns the already reversed take forward again and plays it on a new
        // track.
        activity.imgRewind.performClick();
        waitFor(() -> activity.state == MainActivity.ButtonState.IDLE && playbackCount() == 2);
        assertArrayEquals(samples, take());
        assertArrayEquals(bytes(samples), playback(1));
    }

    @Test
    public void playPlaysTheTakeToItsEnd() {
        short[] samples = ramp(10000);
        importWav(wav(samples));
        activity.imgPlay.performClick();
        assertEquals(MainActivity.ButtonState.PLAYING, activity.state);
        assertEnabled(false, false, true, false);

        waitFor(() -> activity.state == MainActivity.ButtonState.IDLE);
        assertArrayEquals(bytes(samples), playback(0));
        assertEnabled(true, true, false, true);
    }

    @Test
    public void playWhilePlayingRestartsAndStopEndsPlaybackAtOnce() {
        // One second of audio, long enough that real-time playback is still running when Play is
        // clicked.
        short[] samples = ramp(44100);
        importWav(wav(samples));
        realTimePlayback = true;
        activity.imgRewind.performClick();
        waitFor(() -> activity.state == MainActivity.ButtonState.PLAYING && playbackCount() == 1);

        activity.imgPlay.performClick();
        // The restart shows up as a second track once it writes its first bytes.
        waitFor(() -> playbackCount() == 2);
        idle();
        assertEquals(MainActivity.ButtonState.PLAYING, activity.state);
        byte[] first = playback(0);
        byte[] restart = playback(1);
        // The restart plays the same reversed take from its start, so its bytes so far equal the
        // first playback's prefix.
        assertArrayEquals(Arrays.copyOf(first, restart.length), restart);

        activity.imgStop.performClick();
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
        // stopPlayback removes any queued 300, so a playback that ended just before Stop cannot
        // report its end afterwards.
        assertFalse(activity.mHandler.hasMessages(300));
        int stoppedAt = playback(1).length;
        sleep(300);
        idle();
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
        assertEquals(stoppedAt, playback(1).length);
        // No bytes arrived in the 300 ms after Stop, and fewer than the 88200 bytes of the whole
        // second were written, so playback was cut short.
        assertTrue(stoppedAt < samples.length * 2);
    }

    @Test
    public void importTurnsAPickedWavIntoTheTake() throws IOException {
        short[] samples = ramp(1000);
        importWav(wav(samples));
        assertArrayEquals(samples, take());
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
        assertEnabled(true, true, false, true);
    }

    @Test
    public void importOfAnotherFileShowsErrorAndKeepsTheTake() throws IOException {
        short[] samples = ramp(1000);
        importWav(wav(samples));
        // 38 bytes, under the 44-byte header, so wavSamples rejects the file by its length alone.
        importWav("not a wave file at all, just some text".getBytes("US-ASCII"));
        assertEquals(activity.getString(R.string.errorinit), snackbarText());
        assertArrayEquals(samples, take());
        assertEnabled(true, true, false, true);

        shadowOf(activity).clickMenuItem(R.id.action_import);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker must leave the take untouched.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertArrayEquals(samples, take());

        // A file that cannot be read.
        shadowOf(activity).clickMenuItem(R.id.action_import);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A missing path makes openInputStream throw before anything is read, so the earlier take
        // must survive.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/no/such/picked.wav"))));
        idle();
        assertArrayEquals(samples, take());
        assertEnabled(true, true, false, true);
    }

    @Test
    public void deniedStorageShowsDialogAndOpensNoPicker() {
        shadowOf(activity).clickMenuItem(R.id.action_import);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage uses request code 2, the microphone 1, so the two permission results can be told
        // apart.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.writeNotGranted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowActivity.IntentForResult started;
        // Drains every intent started for a result and checks none of them is the content picker.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertNotEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        }
    }

    @Test
    public void shareWritesTheTakeAsWavAndOpensTheChooser() throws IOException {
        short[] samples = ramp(1000);
        record(samples);
        share();
        // The typed extension gives way to .wav, as the expected path below shows.
        nameFile("my.take");
        File file = new File(Environment.getExternalStorageDirectory(), "ReverseVoicePro/my.wav");
        assertEquals(file, activity.currentFile);
        assertArrayEquals(wav(samples), Files.readAllBytes(file.toPath()));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI, not a file URI; reading it through the resolver must give exactly the WAV
        // bytes and then end of stream.
        assertEquals("content", stream.getScheme());
        byte[] shared = new byte[wav(samples).length];
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            new DataInputStream(in).readFully(shared);
            assertEquals(-1, in.read());
        }
        assertArrayEquals(wav(samples), shared);
        assertEnabled(true, true, false, true);

        // With a file named, Share writes straight to it.
        assertTrue(file.delete());
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        share();
        // No new name dialog appeared: the latest one is still the first, yet the file is written
        // again and the chooser opens.
        assertEquals(nameDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(wav(samples), Files.readAllBytes(file.toPath()));
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // Share during a take leaves the take running and stoppable.
        startTake(ramp(500));
        share();
        assertEquals(MainActivity.ButtonState.RECORDING, activity.state);
        assertEnabled(false, false, true, false);
        activity.imgStop.performClick();
        idle();
        assertArrayEquals(ramp(500), take());
    }

    @Test
    public void shareThatCannotWriteShowsErrorAndFreesTheButtons() throws IOException {
        record(ramp(1000));
        // A path under a regular file, so the folder cannot be created and writing fails.
        activity.dirAudio = new File(File.createTempFile("notADirectory", ""), "ReverseVoicePro");
        share();
        nameFile("take");
        assertEquals(activity.getString(R.string.errorinit), snackbarText());
        assertEnabled(true, true, false, true);

        // Again with the file already named.
        share();
        assertEnabled(true, true, false, true);
        // A failed write opens no chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareWithBlankNameWritesNothing() {
        record(ramp(1000));
        share();
        nameFile("   ");
        assertEquals(activity.getString(R.string.invalidName), snackbarText());
        assertNull(activity.currentFile);
        File dir = new File(Environment.getExternalStorageDirectory(), "ReverseVoicePro");
        // Nothing was written into the app's folder.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void touchShowsSelectedUntilReleasedAndDisabledButtonSwallowsIt() {
        activity.imgRecord.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertEquals(R.drawable.selected, imageOf(activity.imgRecord));
        activity.imgRecord.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(R.drawable.record, imageOf(activity.imgRecord));

        // The drawable marks the button as disabled; it still consumes the touch but neither shows
        // selected nor acts.
        activity.imgPlay.setImageResource(R.drawable.play_disabled);
        assertTrue(activity.imgPlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        assertTrue(activity.imgPlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP)));
        assertEquals(R.drawable.play_disabled, imageOf(activity.imgPlay));
        idle();
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
    }

    @Test
    public void leavingTheScreenEndsTheTake() {
        // A second activity that is created and destroyed without a take must not fail.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();

        startTake(ramp(1000));
        // Leaving the screen ends the take, so every fed sample is kept.
        controller.pause().stop().destroy();
        assertArrayEquals(ramp(1000), take());
    }

    @Test
    @Config(shadows = BrokenMicrophone.class)
    public void brokenMicrophoneShowsErrorAndStopEndsAnEmptyTake() {
        grant(Manifest.permission.RECORD_AUDIO);
        activity.imgRecord.performClick();
        idle();
        assertEquals(activity.getString(R.string.errorinit), snackbarText());

        // Stop still ends the take even though no recording thread was started, leaving zero
        // samples.
        activity.imgStop.performClick();
        idle();
        assertEquals(MainActivity.ButtonState.IDLE, activity.state);
        assertEquals(0, take().length);
    }

    /** A microphone whose AudioRecord cannot be initialised. */
    @Implements(AudioRecord.class)
    public static class BrokenMicrophone {
        /**
         * A non-success setup result leaves the AudioRecord uninitialised, so AudioRecorder.start
         * sees a state other than STATE_INITIALIZED and sends 4001.
         */
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] session,
                Parcel attributionSource, long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
            return -1;
        }
    }

    private static Intent launcher() {
        // The same launcher intent is used to start the activity and to check that it resolves to
        // MainActivity.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.callalor.reversevoicepro");
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /** The microphone hands out these samples, then silence of length 0. */
    private volatile boolean fed;

    /**
     * Serves the samples in order across reads; once they run out every read returns 0 and sets
     * fed, which startTake waits for.
     */
    private void feed(final short[] samples) {
        fed = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int position;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                int count = Math.min(size, samples.length - position);
                System.arraycopy(samples, position, buffer, offset, count);
                position += count;
                if (count == 0) {
                    fed = true;
                    // A short pause keeps the recording loop from spinning on empty reads.
                    sleep(1);
                }
                return count;
            }
        });
    }

    private void startTake(short[] samples) {
        grant(Manifest.permission.RECORD_AUDIO);
        feed(samples);
        activity.imgRecord.performClick();
        // fed turns true only on a read after the last samples were appended, so stopping
        // afterwards keeps the whole array.
        waitFor(() -> fed);
    }

    private void record(short[] samples) {
        startTake(samples);
        activity.imgStop.performClick();
        // Handles the take's 200 message so the state is back to IDLE.
        idle();
    }

    private void importWav(byte[] content) {
        try {
            File file = File.createTempFile("picked", ".wav");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            }
            grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(activity).clickMenuItem(R.id.action_import);
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            assertEquals("audio/*", pick.intent.getType());
            // The picker result comes back with request code 1.
            assertEquals(1, pick.requestCode);
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));
            // Lets the looper handle the 500 and any 4001 that the import sent.
            idle();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void share() {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        idle();
    }

    private void nameFile(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.enterFileName), shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // Accepting the dialog triggers the write or the invalid-name error, handled by the idle
        // below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private short[] take() {
        // Reads the take directly; with no recorder this throws and fails the test.
        return activity.audioTools.audioRecorder.resultData;
    }

    private int playbackCount() {
        synchronized (playbacks) {
            return playbacks.size();
        }
    }

    /**
     * index counts tracks in the order their first bytes arrived.
     */
    private byte[] playback(int index) {
        synchronized (playbacks) {
            return new ArrayList<>(playbacks.values()).get(index).toByteArray();
        }
    }

    private String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text.getText().toString();
    }

    private void assertEnabled(boolean record, boolean play, boolean stop, boolean rewind) {
        // Each check names its button, so a failure shows which one was wrong.
        assertEquals("record", record, activity.imgRecord.isEnabled());
        assertEquals("play", play, activity.imgPlay.isEnabled());
        assertEquals("stop", stop, activity.imgStop.isEnabled());
        assertEquals("rewind", rewind, activity.imgRewind.isEnabled());
    }

    private static int imageOf(ImageView view) {
        // The drawable's source resource tells which image the button shows.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static MotionEvent touch(int action) {
        // A single touch at (10, 10), inside the view's bounds.
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    private static short[] ramp(int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // Steps of 37 from -20000 wrap in the short cast (e.g. 9999 gives 349963), but since
            // 37 is odd, values stay distinct for any length below 65536.
            samples[i] = (short) (i * 37 - 20000);
        }
        return samples;
    }

    private static byte[] bytes(short[] samples) {
        // The same little-endian layout AudioTools.toBytes uses, so these bytes match what reaches
        // the AudioTrack.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    /** A RIFF/WAVE file: PCM, mono, 44100 Hz, 16-bit. */
    private static byte[] wav(short[] samples) {
        byte[] pcm = bytes(samples);
        // Built field by field like exportAudio's header: RIFF size 36 + data, byte rate 88200,
        // block align 2.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(36 + pcm.length).put(new byte[]{'W', 'A', 'V', 'E'})
                .put(new byte[]{'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt(pcm.length).put(pcm);
        return wav.array();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper; it does not wait for background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the background threads have brought the condition about. */
    private static void waitFor(BooleanSupplier condition) {
        // Ten-second limit; each round idles the looper so posted messages are handled, checks,
        // then sleeps 2 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(2);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}
