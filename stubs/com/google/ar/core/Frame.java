// Stand-in for ARCore (the AR device is not rebuilt): what the device saw at one update.
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.nio.ByteBuffer;

public class Frame {
    private final Camera camera;
    private final int width;
    private final int height;
    private final byte[] yuv;

    Frame(Camera camera, int width, int height, byte[] yuv) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.yuv = yuv;
    }

    public Camera getCamera() {
        return camera;
    }

    /** A YUV_420_888 image whose planes are the full Y, then U and V at half width and height. */
    public Image acquireCameraImage() throws NotYetAvailableException {
        // Throws only when no image bytes were given, unlike ARCore's acquireCameraImage, which
        // can also throw, for example ResourceExhaustedException when too many images are still
        // open. Here close releases nothing.
        if (yuv == null) {
            throw new NotYetAvailableException();
        }
        int lumaSize = width * height;
        int chromaSize = (width / 2) * (height / 2);
        Image.Plane[] planes = {
                plane(0, lumaSize, width),
                plane(lumaSize, chromaSize, width / 2),
                plane(lumaSize + chromaSize, chromaSize, width / 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private Image.Plane plane(int offset, int length, int rowStride) {
        ByteBuffer buffer = ByteBuffer.wrap(yuv, offset, length).slice();
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }
}
