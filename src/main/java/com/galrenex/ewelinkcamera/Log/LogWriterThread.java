package com.galrenex.ewelinkcamera.Log;

import android.content.Context;
import android.util.Log;

import com.galrenex.ewelinkcamera.Util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Appends queued lines to one file in the log folder, one line each, on its own thread. It logs
 * through android.util.Log only: LogUtil creates it, so calling LogUtil here would recurse.
 */
public class LogWriterThread extends Thread {
    private static final String TAG = "LogWriterThread";

    public String filePath;

    private final LinkedBlockingQueue<String> mQueue = new LinkedBlockingQueue<>();

    /**
     * Lines enqueued and not yet written to the file.
     */
    private final AtomicInteger mPending = new AtomicInteger(0);

    public LogWriterThread(Context context, String fileName) {
        super(TAG + "-" + fileName);
        filePath = FileUtils.getLogPath(context, fileName);
        // A daemon thread does not keep the process alive.
        setDaemon(true);
    }

    public void enqueue(String line) {
        mPending.incrementAndGet();
        mQueue.offer(line);
    }

    /**
     * True once every enqueued line has been written to the file.
     */
    public boolean isQueueEmpty() {
        return mPending.get() == 0;
    }

    @Override
    public void run() {
        List<String> lines = new ArrayList<>();
        while (true) {
            try {
                lines.add(mQueue.take());
            } catch (InterruptedException e) {
                return;
            }
            mQueue.drainTo(lines);
            write(lines);
            mPending.addAndGet(-lines.size());
            lines.clear();
        }
    }

    private void write(List<String> lines) {
        File file = new File(filePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write("\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "write " + filePath, e);
        }
    }
}
