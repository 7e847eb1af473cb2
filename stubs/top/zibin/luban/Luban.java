// Stand-in for the Luban library, which no registry serves. It compresses for real, off the UI
// thread: each loaded picture is decoded at a power-of-two sample size that brings its longer
// side to at most 1280 px and written as a JPEG (quality 60) into the app's cache dir.
// Only the members the app calls.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** A builder can be launched again: launch() takes the files loaded since the last launch. */
    public static class Builder {
        private final Context context;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<File> files = new ArrayList<>();
        private CompressionPredicate filter;
        /**
         * ignoreKb starts at 0 in this stub, so without ignoreBy every file larger than zero bytes
         * is compressed, whereas Luban passes on files of up to 100 KB unchanged by default.
         */
        private int ignoreKb;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }

        public Builder filter(CompressionPredicate filter) {
            this.filter = filter;
            return this;
        }

        /** Files of at most this many KB are passed on as they are. */
        public Builder ignoreBy(int kb) {
            this.ignoreKb = kb;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public synchronized Builder load(File file) {
            files.add(file);
            return this;
        }

        public void launch() {
            final List<File> batch;
            synchronized (this) {
                batch = new ArrayList<>(files);
                files.clear();
            }
            final File targetDir = new File(context.getCacheDir(), "luban");
            final CompressionPredicate filter = this.filter;
            final long ignoreBytes = ignoreKb * 1024L;
            final OnCompressListener listener = this.listener;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (File file : batch) {
                        // A path the filter refuses gets no callback at all in this stub, whereas
                        // Luban hands such a path back uncompressed through onSuccess.
                        if (filter != null && !filter.apply(file.getPath())) {
                            continue;
                        }
                        post(listener, null, null);
                        try {
                            File out = file.length() <= ignoreBytes && file.isFile()
                                    ? file : compress(file, targetDir);
                            post(listener, out, null);
                        } catch (Throwable e) {
                            post(listener, null, e);
                        }
                    }
                }
            }, "luban-compress");
            worker.setDaemon(true);
            worker.start();
        }

        /** Calls onStart (no file, no error), onSuccess or onError on the main thread. */
        private void post(final OnCompressListener listener, final File file, final Throwable e) {
            if (listener == null) {
                return;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (e != null) {
                        listener.onError(e);
                    } else if (file != null) {
                        listener.onSuccess(file);
                    } else {
                        listener.onStart();
                    }
                }
            });
        }

        private static File compress(File file, File targetDir) throws IOException {
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            int longer = Math.max(bounds.outWidth, bounds.outHeight);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (longer / opts.inSampleSize > MAX_SIDE) {
                opts.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
            if (bitmap == null) {
                throw new IOException("not a picture: " + file.getPath());
            }
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw new IOException("cannot create " + targetDir);
            }
            File out = new File(targetDir, System.currentTimeMillis() + "_"
                    + Math.abs(file.getPath().hashCode()) + ".jpg");
            OutputStream stream = new FileOutputStream(out);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) {
                    throw new IOException("cannot write " + out);
                }
            } finally {
                stream.close();
                bitmap.recycle();
            }
            return out;
        }
    }
}
