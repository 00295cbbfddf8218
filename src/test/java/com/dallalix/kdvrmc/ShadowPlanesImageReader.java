package com.dallalix.kdvrmc;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * The device's part in tests: Robolectric's ImageReader hands out images without pixel planes,
 * so a picture the device "delivers" here is an Image with planes, announced to the reader's
 * listener on the listener's own executor.
 */
@Implements(ImageReader.class)
public class ShadowPlanesImageReader extends ShadowImageReader {
    @RealObject
    private ImageReader reader;
    private final ArrayDeque<Image> images = new ArrayDeque<>();
    public boolean closed;

    public static ShadowPlanesImageReader of(ImageReader reader) {
        return org.robolectric.shadow.api.Shadow.extract(reader);
    }

    /** Queues the picture and tells the reader's listener, as a device does when a buffer lands. */
    public void deliver(Image image) {
        synchronized (images) {
            images.add(image);
        }
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
        executor.execute(() -> listener.onImageAvailable(reader));
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (images) {
            Image latest = null;
            while (!images.isEmpty()) {
                if (latest != null) {
                    latest.close();
                }
                latest = images.poll();
            }
            return latest;
        }
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        super.close();
    }
}
