/*
 * BitmapSource backed by a drawable resource of the application package. The resource id is
 * resolved in the constructor, so a missing resource fails early with ImageNotFoundException. The
 * bitmap is decoded only on the first load and kept until free. The declared size is checked
 * against the decoded one on that first decode.
 */
package com.talrotra.lib.core.graphics.resources.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.talrotra.lib.core.graphics.opengl.texture.BitmapSource;
import com.talrotra.lib.core.graphics.opengl.texture.ImageNotFoundException;

final class InAppBitmapSource implements BitmapSource {
    private final Resources inAppResources;
    private final int width;
    private final int height;
    private final int atlasFileId;
    private String fileName;
    private Bitmap bitmap = null;

    /**
     * The name is looked up as a drawable of the context's package, so it must be the resource
     * name and not a file path.
     */
    InAppBitmapSource(Context context, String fileName, int bitmapWidth, int bitmapHeight) throws ImageNotFoundException {
        if (null == context) {
            throw new IllegalArgumentException("'context' must be non-null reference");
        }

        if (null == fileName) {
            throw new IllegalArgumentException("'fileName' must be non-null reference");
        }

        this.fileName = fileName;
        inAppResources = context.getResources();
        atlasFileId = inAppResources.getIdentifier(fileName, "drawable", context.getPackageName());

        if (0 == atlasFileId) {
            throw new ImageNotFoundException(fileName + " @ app's resources");
        }

        this.width = bitmapWidth;
        this.height = bitmapHeight;
    }

    private void loadBitmap() throws ImageNotFoundException {
        if (null == bitmap) {
            // The cast requires the drawable to be a BitmapDrawable; any other drawable type fails
            // here with a ClassCastException.
            bitmap = ((BitmapDrawable)inAppResources.getDrawable(atlasFileId)).getBitmap();

            int actualWidth = bitmap.getWidth();
            int actualHeight = bitmap.getHeight();

            // For example, a source declared as 512X512 whose resource decodes as 256X256 throws
            // IllegalStateException.
            if(actualWidth != width || actualHeight != height) {
                throw new IllegalStateException(String.format("InAppBitmapSource was constructed as %dX%d but actual size is %dX%d",
                        width, height, actualWidth, actualHeight));
            }
        }
    }

    @Override
    public Bitmap load() throws ImageNotFoundException {
        loadBitmap();
        return bitmap;
    }

    @Override
    public void free() {
        bitmap = null;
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
        return "{in-app resource: " + fileName + ", size: " + width + "X" + height + "}";
    }
}
