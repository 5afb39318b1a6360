/*
 * Stand-in for the phone's rear camera, a device that this host lacks. install registers a back
 * camera with a flash unit in Robolectric's camera service, so that the real CameraX binds to it.
 * Robolectric makes no frames: show turns a picture into a YUV_420_888 frame and hands it to the
 * analyzer that the app gave ImageAnalysis.setAnalyzer, on the executor given with it, as CameraX
 * would, then waits until the analyzer has closed the frame.
 */
package ru.torveza.scanner;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class RearCamera {
    private static final Size SENSOR = new Size(1920, 1080);

    private RearCamera() {
    }

    public static void install() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, SENSOR.getWidth(), SENSOR.getHeight()));
        c.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, SENSOR);
        c.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        c.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 4f));
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AF_MODE_OFF,
                CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AE_MODE_ON,
                CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH});
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraCharacteristics.CONTROL_AWB_MODE_AUTO});
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        c.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, SENSOR).addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, SENSOR).addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraManager) Shadow.extract(manager)).addCamera("0", characteristics);
    }

    /** Forgets the analyzer: the next one that an activity sets receives the frames. */
    public static void detach() {
        ShadowImageAnalysis.reset();
    }

    /** True once the app has given ImageAnalysis its analyzer. */
    public static boolean bound() {
        return ShadowImageAnalysis.analyzer != null;
    }

    /** Shows the camera one picture: one frame to the app's analyzer; returns once it is closed. */
    public static void show(BufferedImage picture) throws InterruptedException {
        int width = picture.getWidth() & ~1, height = picture.getHeight() & ~1;
        // Rows are padded to 64 bytes, as camera hardware does.
        int stride = (width + 63) & ~63, chromaStride = (width / 2 + 63) & ~63;
        ByteBuffer y = ByteBuffer.allocateDirect(stride * height);
        ByteBuffer u = ByteBuffer.allocateDirect(chromaStride * height / 2), v = ByteBuffer.allocateDirect(chromaStride * height / 2);
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, row), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                y.put(row * stride + x, (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b));
                if (row % 2 == 0 && x % 2 == 0) {
                    int at = row / 2 * chromaStride + x / 2;
                    u.put(at, (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
                    v.put(at, (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
                }
            }
        }
        CountDownLatch closed = new CountDownLatch(1);
        Frame frame = new Frame(width, height, closed, new Plane(y, stride), new Plane(u, chromaStride), new Plane(v, chromaStride));
        ShadowImageAnalysis.executor.execute(() -> ShadowImageAnalysis.analyzer.analyze(frame));
        if (!closed.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The analyzer did not close the frame");
        }
    }

    private static final class Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        Plane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    private static final class Frame implements ImageProxy, ImageInfo {
        private final int width, height;
        private final CountDownLatch closed;
        private final PlaneProxy[] planes;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private Rect crop;

        Frame(int width, int height, CountDownLatch closed, PlaneProxy... planes) {
            this.width = width;
            this.height = height;
            this.closed = closed;
            this.planes = planes;
            crop = new Rect(0, 0, width, height);
        }

        @Override public void close() { closed.countDown(); }
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect rect) { crop = rect == null ? new Rect(0, 0, width, height) : rect; }
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public ImageInfo getImageInfo() { return this; }
        /**
         * Returns null, whereas frames that CameraX delivers from a camera wrap an
         * android.media.Image, so here only the planes carry pixels.
         */
        @Override public android.media.Image getImage() { return null; }
        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getRotationDegrees() { return 0; }
        @Override public void populateExifData(ExifData.Builder exifBuilder) { exifBuilder.setOrientationDegrees(0); }
    }
}
