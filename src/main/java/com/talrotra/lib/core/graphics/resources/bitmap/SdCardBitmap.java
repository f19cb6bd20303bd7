/*
 * Supplies a bitmap read from a file, decoding it on the first load() and keeping it until free()
 * recycles it. The file is resolved against the external storage directory, or against the parent
 * directory of baseFile when one is given. The decoded size must equal the width and height given
 * at construction. getWidth and getHeight report that declared size without touching the file.
 */
package com.talrotra.lib.core.graphics.resources.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.talrotra.lib.core.graphics.opengl.texture.BitmapSource;
import com.talrotra.lib.core.graphics.opengl.texture.ImageLoadingException;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

final class SdCardBitmap implements BitmapSource {

    /**
     * Set by loadBitmap and cleared by free(); while it is non-null, load() returns it without
     * reading the file again.
     */
    private Bitmap bitmap = null;
    private final int width, height;
    private final String fileName;
    private final File baseFile;

    SdCardBitmap(final String fileName, final File baseFile, final int width, final int height) {
        this.fileName = fileName;
        this.baseFile = baseFile;
        this.width = width;
        this.height = height;
    }

    private void loadBitmap() throws ImageLoadingException {
        if (bitmap == null) {
            try {

                String wellFormedFileName = fileName;
                // A leading separator is added so the name is always treated as a child path:
                // "textures/a.png" becomes "/textures/a.png", and with baseFile
                // /data/game/config.xml the file read is /data/game/textures/a.png.
                if (!wellFormedFileName.startsWith(File.separator)) {
                    wellFormedFileName = File.separatorChar + wellFormedFileName;
                }
                final File onSdCardPath;
                if (baseFile == null) {
                    onSdCardPath = new File(Environment.getExternalStorageDirectory(), wellFormedFileName);
                } else {
                    onSdCardPath = new File(baseFile.getParent(), wellFormedFileName);
                }

                final FileInputStream bitmapFileStream = new FileInputStream(onSdCardPath);
                try {
                    bitmap = BitmapFactory.decodeStream(bitmapFileStream);
                    // decodeStream returns null rather than throwing when the data cannot be
                    // decoded, so that case is turned into an exception here.
                    if (bitmap == null) {
                        throw new ImageLoadingException("call to BitmapFactory.decodeStream has failed");
                    } else {
                        final int actualWidth = bitmap.getWidth();
                        final int actualHeight = bitmap.getHeight();
                        // The declared size is what getWidth and getHeight report, so a file of
                        // another size is rejected; for example, declared 256X256 but decoded
                        // 256X128 throws.
                        if (actualWidth != width || actualHeight != height) {
                            throw new IllegalStateException(String.format("InAppBitmapSource was constructed as %dX%d but actual size is %dX%d",
                                    width, height, actualWidth, actualHeight));
                        }
                    }
                } finally {
                    // A failure to close is only printed, so it never replaces the result or the
                    // exception of the decode.
                    try {
                        bitmapFileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace(System.err);
                    }
                }
            } catch (IOException ioException) {
                // Any I/O failure, including a missing file when the stream is opened, is reported
                // as ImageNotFoundException carrying the given file name.
                throw new ImageNotFoundException(fileName);
            }
        }
    }

    @Override
    public Bitmap load() throws ImageLoadingException {
        loadBitmap();
        return bitmap;
    }

    @Override
    public void free() {
        if (bitmap != null) {
            // Recycling releases the pixel memory, and resetting the field makes the next load()
            // read and decode the file again.
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "{sdcard resource: " + fileName + ", size: " + width + "X" + height + "}";
    }
}
