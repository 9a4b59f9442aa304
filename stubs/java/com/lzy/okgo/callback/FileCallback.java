// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: receives a download into
// destFileDir/destFileName; Request.execute calls it back on the main thread.
package com.lzy.okgo.callback;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public abstract class FileCallback implements Converter<File> {

    private static final long PROGRESS_INTERVAL_MS = 300;

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public abstract void onSuccess(Response<File> response);

    public void onError(Response<File> response) {
    }

    public void downloadProgress(Progress progress) {
    }

    /**
     * Writes the body to the file (creating the directory), posting progress to the main thread;
     * a failed transfer deletes the file.
     */
    @Override
    public File convertResponse(okhttp3.Response response) throws IOException {
        // No name is derived when destFileName is null or empty, whereas OkGo's FileConvert falls
        // back to a name taken from the answer's headers or URL.
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        ResponseBody body = response.body();
        long total = body.contentLength();
        long done = 0;
        long lastReport = 0;
        Handler main = new Handler(Looper.getMainLooper());
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                long now = System.currentTimeMillis();
                if (total > 0 && done < total && now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    report(main, (float) done / total);
                }
            }
        } catch (IOException e) {
            // No partial file is left behind to pass later for a finished download.
            file.delete();
            throw e;
        }
        report(main, 1f);
        return file;
    }

    private void report(Handler main, float fraction) {
        Progress progress = new Progress();
        // Only fraction is filled in; OkGo's Progress also carries currentSize, totalSize and
        // speed.
        progress.fraction = fraction;
        main.post(() -> downloadProgress(progress));
    }
}
