/*
 * Wraps one AudioRecorder and converts its 16-bit samples to bytes for an AudioTrack or a WAV
 * file, and back from a picked WAV. startRecording makes a fresh recorder each time, while
 * importAudio makes one only when none exists and then replaces its resultData. Playback and
 * export both read resultData, so they need an ended take or an import first. Playback runs on its
 * own thread, is stopped through the volatile playing flag and is joined by stopPlayback. Results
 * reach the caller only as empty messages on the shared handler.
 */
package com.callalor.reversevoicepro;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records, plays, imports and exports the take for MainActivity and reports back through its
 * handler: 200 take ended, 300 playback ran to its end, 400 exported, 500 imported, 4001 error.
 */
public class AudioTools {

    /**
     * Same rate as the recorder, so a take exported here imports back and plays at its recorded
     * speed.
     */
    private static final int SAMPLE_RATE = AudioRecorder.SAMPLE_RATE;
    /**
     * Fixed size of the header exportAudio writes and wavSamples expects: 12 bytes of RIFF/WAVE,
     * 24 bytes of fmt chunk and 8 bytes of data chunk head.
     */
    private static final int WAV_HEADER_BYTES = 44;

    private final Handler handler;
    /**
     * Package-visible so the take can be read as audioRecorder.resultData; each startRecording
     * replaces it, dropping the earlier take.
     */
    AudioRecorder audioRecorder;

    /**
     * Volatile because stopPlayback clears it on the caller's thread while the play loop reads it
     * on its own thread.
     */
    private volatile boolean playing;
    private Thread playThread;

    public AudioTools(Handler handler) {
        this.handler = handler;
    }

    public void startRecording() {
        audioRecorder = new AudioRecorder(handler);
        audioRecorder.start();
    }

    public void stopRecording() {
        if (audioRecorder != null) {
            audioRecorder.stop();
        }
    }

    /** Plays the take on the music stream in the background; at its end, 300. */
    public void startPlayback() {
        // Precondition: a take must have ended or been imported, since both audioRecorder and its
        // resultData are dereferenced here.
        final byte[] pcm = toBytes(audioRecorder.resultData);
        // Each write hands over at most this many bytes, so the loop can see a cleared playing
        // flag between chunks; with a 4096-byte buffer, 20000 bytes take five writes (four of
        // 4096, one of 3616).
        final int bufferBytes = Math.max(AudioRecorder.MIN_BUFFER_BYTES, AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes,
                AudioTrack.MODE_STREAM);
        playing = true;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                audioTrack.play();
                int offset = 0;
                // offset counts bytes, not samples, and the loop also ends early once playing is
                // cleared.
                while (playing && offset < pcm.length) {
                    int written = audioTrack.write(pcm, offset, Math.min(bufferBytes, pcm.length - offset));
                    // A zero or negative result, which AudioTrack uses for errors, ends the loop
                    // instead of spinning on the same offset.
                    if (written <= 0) {
                        break;
                    }
                    offset += written;
                }
                // Read once so the stop-or-flush choice and the 300 message agree even if
                // stopPlayback clears the flag in between.
                boolean ranToEnd = playing;
                if (ranToEnd) {
                    // stop lets the queued audio finish; after an interruption, pause and flush
                    // discard what is still queued so the sound ends at once.
                    audioTrack.stop();
                } else {
                    audioTrack.pause();
                    audioTrack.flush();
                }
                audioTrack.release();
                // Sent only after release, so the track is freed before the caller reacts; an
                // interrupted playback sends nothing.
                if (ranToEnd) {
                    handler.sendEmptyMessage(300);
                }
            }
        });
        playThread.start();
    }

    /** Stops the playback at once and sends nothing; does nothing when nothing plays. */
    public void stopPlayback() {
        if (playThread == null) {
            return;
        }
        playing = false;
        try {
            // Waits for the play thread to flush and release its track, so a following
            // startPlayback never overlaps it.
            playThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        playThread = null;
        // Drops a 300 that a playback queued when it ended just before the flag was cleared, so a
        // stopped playback never reports its end.
        handler.removeMessages(300);
    }

    /** Writes the take to the file as a RIFF/WAVE file (PCM, mono, 44100 Hz, 16-bit), then 400. */
    public void exportAudio(File file) throws IOException {
        byte[] pcm = toBytes(audioRecorder.resultData);
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        putTag(header, "RIFF");
        // RIFF size counts everything after its own first 8 bytes: 36 + data length, e.g. 1000
        // samples give 2000 data bytes and 2036.
        header.putInt(WAV_HEADER_BYTES - 8 + pcm.length);
        putTag(header, "WAVE");
        putTag(header, "fmt ");
        // fmt chunk: size 16, format 1 (PCM), 1 channel, the rate, byte rate 88200 (44100 × 2
        // bytes), block align 2, 16 bits a sample.
        header.putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        putTag(header, "data");
        header.putInt(pcm.length);

        // An existing file is overwritten; an IOException propagates from here and then no 400 is
        // sent.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(header.array());
            out.write(pcm);
        } finally {
            out.close();
        }
        handler.sendEmptyMessage(400);
    }

    /**
     * Reads a WAV in the form exportAudio writes and makes it the take; any other file sends 4001
     * and keeps the earlier take. Either way, 500 follows.
     */
    public void importAudio(Uri uri, Context context) throws IOException {
        // A URI that cannot be opened throws here, before any message, so the earlier take stays.
        InputStream in = context.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        short[] samples = wavSamples(bytes.toByteArray());
        if (samples == null) {
            handler.sendEmptyMessage(4001);
        } else {
            if (audioRecorder == null) {
                audioRecorder = new AudioRecorder(handler);
            }
            audioRecorder.resultData = samples;
        }
        // Sent in both branches, so after 4001 the caller still gets 500 to settle its state.
        handler.sendEmptyMessage(500);
    }

    /**
     * Accepts only exportAudio's layout, at fixed offsets: PCM, mono, 44100 Hz, 16-bit, data chunk
     * right after a 16-byte fmt chunk; anything else gives null.
     */
    private static short[] wavSamples(byte[] wav) {
        if (wav.length < WAV_HEADER_BYTES) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (!hasTag(wav, 0, "RIFF") || !hasTag(wav, 8, "WAVE") || !hasTag(wav, 12, "fmt ")
                || !hasTag(wav, 36, "data") || buffer.getShort(20) != 1 || buffer.getShort(22) != 1
                || buffer.getInt(24) != SAMPLE_RATE || buffer.getShort(34) != 16) {
            return null;
        }
        // Data size is read unsigned and capped at the bytes actually present, so a cut-off file
        // yields what it holds; an odd count loses its last byte, e.g. 2001 bytes give 1000
        // samples.
        long dataBytes = Math.min(buffer.getInt(40) & 0xFFFFFFFFL, wav.length - WAV_HEADER_BYTES);
        short[] samples = new short[(int) dataBytes / 2];
        // The short view starts at this position and keeps the buffer's little-endian order.
        buffer.position(WAV_HEADER_BYTES);
        buffer.asShortBuffer().get(samples);
        return samples;
    }

    private static byte[] toBytes(short[] samples) {
        // Little-endian, two bytes a sample, as 16-bit PCM in WAV and AudioTrack expects.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    /**
     * Tags are four ASCII characters, so each char fits in one byte.
     */
    private static void putTag(ByteBuffer buffer, String tag) {
        for (int i = 0; i < 4; i++) {
            buffer.put((byte) tag.charAt(i));
        }
    }

    /**
     * Callers keep offset + 4 within data; wavSamples checks the 44-byte minimum before using the
     * fixed offsets.
     */
    private static boolean hasTag(byte[] data, int offset, String tag) {
        for (int i = 0; i < 4; i++) {
            if (data[offset + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
