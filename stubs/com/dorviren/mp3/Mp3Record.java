// Stand-in for com.dorviren.mp3.Mp3Record, the outside MP3 recorder module: records the
// microphone through android.media.AudioRecord into the given file, as a 16-bit mono WAV.
package com.dorviren.mp3;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Mp3Record {

    private static final int SAMPLE_RATE = 16000;

    private volatile boolean recording = false;
    private Thread thread;
    private String pathOfRecord;
    private IOException error;

    public boolean isRecording() {
        return recording;
    }

    public String getPathOfRecord() {
        return pathOfRecord;
    }

    /**
     * Opens the microphone and starts writing it to path on a thread of its own.
     */
    public void startRecording(String path) throws IOException {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("Microphone not available");
        }
        final RandomAccessFile file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        file.write(new byte[44]);
        pathOfRecord = path;
        error = null;
        recording = true;
        record.startRecording();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A tenth of a second per read; the loop keeps pace with the clock in case the
                // source answers faster than real time.
                byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];
                long start = System.currentTimeMillis();
                long bytes = 0;
                try {
                    while (recording) {
                        int read = record.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            file.write(buffer, 0, read);
                            bytes += read;
                        }
                        long ahead = bytes * 1000 / (SAMPLE_RATE * 2) - (System.currentTimeMillis() - start);
                        if (ahead > 0) {
                            Thread.sleep(ahead);
                        }
                    }
                } catch (IOException e) {
                    error = e;
                } catch (InterruptedException e) {
                    // stop() ends the loop
                }
                record.stop();
                record.release();
                try {
                    writeHeader(file, bytes);
                    file.close();
                } catch (IOException e) {
                    error = e;
                }
            }
        });
        thread.start();
    }

    /**
     * Stops the recording and waits until the file is complete.
     */
    public void stop() throws InterruptedException {
        recording = false;
        thread.interrupt();
        thread.join();
        if (error != null) {
            throw new InterruptedException(error.getMessage());
        }
    }

    private static void writeHeader(RandomAccessFile file, long dataLength) throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes((int) (36 + dataLength)));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes((int) dataLength));
    }
}
