package com.callalor.reversevoicepro;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.Arrays;

/**
 * One take: records it from the microphone on a background thread and keeps its samples
 * (44100 Hz, mono, PCM 16-bit) in resultData once the take has ended.
 */
public class AudioRecorder {

    static final int SAMPLE_RATE = 44100;
    static final int MIN_BUFFER_BYTES = 4096;

    /** The take's samples; null until a take has ended or been imported. */
    short[] resultData;

    private final Handler handler;
    private volatile boolean recording;
    private Thread thread;
    private short[] samples = new short[SAMPLE_RATE];
    private int count;

    public AudioRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts a fresh take. A microphone that cannot be initialised sends 4001; the take then
     * stays empty until stop() ends it.
     */
    void start() {
        recording = true;
        count = 0;
        int bufferBytes = Math.max(MIN_BUFFER_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            handler.sendEmptyMessage(4001);
            return;
        }
        final short[] buffer = new short[bufferBytes / 2];
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                audioRecord.startRecording();
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        append(buffer, read);
                    }
                }
                audioRecord.stop();
                audioRecord.release();
            }
        });
        thread.start();
    }

    private void append(short[] buffer, int length) {
        if (count + length > samples.length) {
            samples = Arrays.copyOf(samples, Math.max(samples.length * 2, count + length));
        }
        System.arraycopy(buffer, 0, samples, count, length);
        count += length;
    }

    /** Ends the take: its samples go to resultData, then 200. Does nothing when no take runs. */
    void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        resultData = Arrays.copyOf(samples, count);
        handler.sendEmptyMessage(200);
    }

    /** Turns the take round, sample by sample, in the background, then sends 100. */
    public void rewind() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                short[] data = resultData;
                for (int i = 0, j = data.length - 1; i < j; i++, j--) {
                    short sample = data[i];
                    data[i] = data[j];
                    data[j] = sample;
                }
                handler.sendEmptyMessage(100);
            }
        }).start();
    }
}
