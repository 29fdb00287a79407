/*
 * Downloads an HTTP stream on a background thread into temporary files in the app's files
 * directory, and reports finished files, errors and the end of the stream to a listener. start
 * creates the first file and the thread, and download copies bytes until stop is called or the
 * stream ends. While rollover is pending and the current file passes maxBytes, the file is closed
 * and handed over, and writing continues in a new one. Listener calls are posted to a Handler made
 * in the constructor, so they run on the constructing thread's Looper. rolloverPending is shared
 * with the caller under lock.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalberel.policeradiolib.net.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class StreamDownloader {
    interface DownloadListener {
        void onFileReady(File file);
        void onDownloadError();
        void onDownloadFinished();
    }

    @NonNull private Context context;
    @NonNull private String url;
    /**
     * Cleared by stop to end the copy loop after its current read returns, and cleared again when
     * download exits.
     */
    private boolean downloading;
    /**
     * The file currently being written. It is replaced at each rollover, and the last one is
     * deleted when download ends.
     */
    @Nullable private File bufferFile;
    @Nullable private DownloadListener listener;
    @NonNull private Handler handler;
    private long maxBytes;
    /**
     * Guarded by lock. setRollover sets it from the caller, and the download thread clears it
     * after each rollover.
     */
    private boolean rolloverPending;
    @NonNull private Object lock;

    public StreamDownloader(@NonNull Context context, @NonNull String url, long maxBytes) {
        this.context = context;
        this.url = url;
        this.maxBytes = maxBytes;
        // Bound to the Looper of the constructing thread, so the constructor has to run on a
        // thread that has one.
        handler = new Handler();
        lock = new Object();
    }

    /**
     * A file posted after the listener was removed is deleted rather than left in the files
     * directory.
     */
    private void notifyFileReady(final File file) {
        handler.post(new Runnable() {
            @Override public void run() {
                if (listener == null) {
                    file.delete();
                } else {
                    listener.onFileReady(file);
                }
            }
        });
    }

    /**
     * Writes the stream into bufferFile. While a rollover is pending, the current file is closed
     * and handed over once more than maxBytes have been written to it.
     */
    private void download(@NonNull String feedUrl, long maxBytes) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();

        try {
            connection.connect();
            in = connection.getInputStream();
            out = context.openFileOutput(bufferFile.getName(), Context.MODE_PRIVATE);

            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            long totalBytesRead = 0;

            // stop() takes effect only after the current read returns, so a blocking read keeps
            // this thread running until data or the end of the stream arrives.
            while (downloading && (bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                synchronized (lock) {
                    // The check runs after each write and is strictly greater. With maxBytes 40000
                    // and full 8192-byte reads, the rollover happens after the fifth read, at
                    // 40960 bytes.
                    if (rolloverPending && totalBytesRead > maxBytes) {
                        // Close the output stream so we can roll over to a new file.
                        // Then set the flag back to false and create a new output stream.
                        IoUtils.closeQuietly(out);
                        // The old file's stream is closed before the file is posted, so the
                        // listener receives a complete file.
                        rollBufferFile();
                        rolloverPending = false;
                        totalBytesRead = 0;
                        out = context.openFileOutput(bufferFile.getName(), Context.MODE_PRIVATE);
                    }
                }
            }

            // If the download ended without stop() being called, then notify listener that download has finished
            if (bytesRead == -1) { notifyDownloadFinished(); }
        } finally {
            // Whatever file is still being written when the loop ends is deleted without being
            // handed over. Only rolled-over files reach the listener.
            downloading = false;
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);

            if (bufferFile != null) { bufferFile.delete(); }

            // Disconnect the connection in case it is still connected.
            try { connection.disconnect(); } catch (Exception ignored) { }
        }
    }

    /**
     * The new file is created before the old one is posted, so bufferFile never points at a file
     * that has been handed over.
     */
    private void rollBufferFile() throws IOException {
        File prevFile = bufferFile;
        bufferFile = createBufferFile();
        notifyFileReady(prevFile);
    }

    /**
     * createTempFile makes the name unique in the files directory, and openFileOutput then opens
     * the file by that name in the same directory.
     */
    private File createBufferFile() throws IOException {
        return File.createTempFile("RadioBuffer", ".tmp", context.getFilesDir());
    }

    private void notifyDownloadError() {
        handler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) { listener.onDownloadError(); }
            }
        });
    }

    private void notifyDownloadFinished() {
        handler.post(new Runnable() {
            @Override public void run() {
                if (listener != null) { listener.onDownloadFinished(); }
            }
        });
    }

    /**
     * The first file is created on the caller's thread, so a failure there is thrown to the caller
     * rather than reported through onDownloadError.
     */
    public void start() throws IOException {
        downloading = true;
        bufferFile = createBufferFile();

        Thread downloadThread = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Any exception, including a failed connection, is logged and posted as a
                    // download error.
                    download(url, maxBytes);
                } catch (Exception ex) {
                    Log.w(StreamDownloader.class.getSimpleName(), "Error occurred while downloading stream", ex);
                    notifyDownloadError();
                }
            }
        });

        downloadThread.start();
    }

    public void setListener(@Nullable DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the same lock as the loop's check, so the new value is seen at the next write.
     */
    public void setRollover(boolean value) {
        synchronized (lock) {
            rolloverPending = value;
        }
    }

    public void stop() {
        downloading = false;
    }
}
