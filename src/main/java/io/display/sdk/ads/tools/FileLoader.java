/*
 * Downloads one URL on a new thread into the app's cache directory. Data goes to a ".part" file
 * that is renamed only when the download completes. The success or failure is posted to the main
 * thread for the listener. getFile maps a URL to its cache file the same way on every call, so a
 * player can find the download later by URL.
 */
package io.display.sdk.ads.tools;

import android.os.Handler;
import android.os.Looper;

import io.display.sdk.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a media file into the app's cache on a worker thread; the listener hears the result on
 * the main thread. getFile gives the cached file of a URL.
 */
public class FileLoader {

    public interface OnLoadedListener {
        void onLoaded();

        void onLoadError();
    }

    public String url;
    public OnLoadedListener listener;

    public FileLoader(String url) {
        this.url = url;
    }

    public void setListener(OnLoadedListener listener) {
        this.listener = listener;
    }

    public static File getFile(String url) {
        // The name comes from the URL's hash in hex, so the same URL always gives the same file.
        return new File(Controller.getInstance().getContext().getCacheDir(), "dio_media_" + Integer.toHexString(url.hashCode()));
    }

    public void exec() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                File file = getFile(url);
                // Writing to a side file means the name getFile returns appears only once the
                // whole download has been written.
                File part = new File(file.getPath() + ".part");
                try {
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(part);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.close();
                    in.close();
                    // A failed rename counts as a load error.
                    ok = part.renameTo(file);
                } catch (IOException e) {
                    ok = false;
                }
                final boolean loaded = ok;
                // The listener is read when the posted task runs, so one set after exec is still
                // notified, and a null listener is simply skipped.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) return;
                        if (loaded) listener.onLoaded();
                        else listener.onLoadError();
                    }
                });
            }
        }).start();
    }
}
