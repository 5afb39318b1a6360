/*
 * Finds QR codes in a grayscale camera frame and returns the payload of each code that carries
 * exactly one byte segment, along with an estimate of the symbol's four outer corners in frame
 * pixels. detect runs the multi-code reader once over the whole frame and filters the results by
 * their byte-segment metadata. It passes the reference points of each kept result to perimeter.
 * decode makes the same call and drops the corners.
 */
package ru.torveza.scanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class QrDecoder {
    /**
     * One kept code. packet is its single byte segment. corners is either empty or eight floats as
     * x,y pairs for top-left, top-right, bottom-right and bottom-left, in the frame's pixel space.
     * Both arrays are held as given.
     */
    public static final class Detection {
        public final byte[] packet;
        public final float[] corners;

        Detection(byte[] packet, float[] corners) {
            this.packet = packet;
            this.corners = corners;
        }
    }

    /**
     * Shared by every detect call. Only TRY_HARDER is set, which trades speed for a more thorough
     * search.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    public QrDecoder() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    public List<byte[]> decode(byte[] y, int width, int height) {
        List<byte[]> packets = new ArrayList<>();
        for (Detection d : detect(y, width, height)) {
            packets.add(d.packet);
        }
        return packets;
    }

    public List<Detection> detect(byte[] y, int width, int height) {
        List<Detection> detections = new ArrayList<>();
        // y must hold at least width*height luminance bytes, one per pixel, row by row. The whole
        // frame is used, uncropped and not mirrored.
        LuminanceSource source = new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false);
        // A frame with no decodable code ends in NotFoundException, which yields an empty list
        // instead of an error.
        try {
            Result[] results = new QRCodeMultiReader()
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (Result r : results) {
                if (r.getResultMetadata() == null) {
                    continue;
                }
                Object value = r.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS);
                if (!(value instanceof Iterable<?>)) {
                    continue;
                }
                // Only byte[] entries count, so a code whose metadata lists several segments, or
                // none, is dropped below.
                List<byte[]> segments = new ArrayList<>();
                for (Object x : (Iterable<?>) value) {
                    if (x instanceof byte[]) {
                        segments.add((byte[]) x);
                    }
                }
                // берём только коды ровно с одним байтовым сегментом
                if (segments.size() == 1) {
                    detections.add(new Detection(segments.get(0), perimeter(r.getResultPoints())));
                }
            }
        } catch (NotFoundException ignored) {
        }
        return detections;
    }

    /** Внешние углы символа по искателям (и точке выравнивания), пустой массив, если оценить нельзя. */
    private static float[] perimeter(ResultPoint[] points) {
        // The reader reports the bottom-left, top-left and top-right finder centres first, and an
        // alignment centre fourth when it found one. Fewer than three points means no corners.
        if (points == null || points.length < 3) {
            return new float[0];
        }
        ResultPoint bl = points[0];
        ResultPoint tl = points[1];
        ResultPoint tr = points[2];
        // Averages the module size over the three finder patterns. A point that is not a
        // FinderPattern adds nothing, and a total of zero means no estimate.
        float module = 0;
        for (int i = 0; i < 3; i++) {
            if (points[i] instanceof FinderPattern) {
                module += ((FinderPattern) points[i]).getEstimatedModuleSize() / 3;
            }
        }
        if (module <= 0) {
            return new float[0];
        }
        // Side length in modules is the mean finder spacing in modules plus 7, snapped to the
        // nearest 4v+17 with v clamped to 1..40. Example: spacings of 116 and 116 px with 4 px
        // modules give 7+29=36, and (36-17)/4=4.75 rounds to 5, so the side is 37.
        int dimension = Math.max(1, Math.min(40,
                Math.round((7 + (ResultPoint.distance(tl, tr) + ResultPoint.distance(tl, bl))
                        / (2 * module) - 17) / 4)))
                * 4 + 17;
        boolean aligned = points.length >= 4 && points[3] != null;
        // Finder centres lie 3.5 modules inside their corners. The alignment centre sits 6.5
        // modules in from the bottom-right; without one, the fourth reference uses the finder
        // offset of 3.5.
        float corner = aligned ? dimension - 6.5f : dimension - 3.5f;
        // Without an alignment point, the fourth image point completes a parallelogram: tr + bl -
        // tl.
        float bx = aligned ? points[3].getX() : tr.getX() + bl.getX() - tl.getX();
        float by = aligned ? points[3].getY() : tr.getY() + bl.getY() - tl.getY();
        PerspectiveTransform transform = PerspectiveTransform.quadrilateralToQuadrilateral(
                3.5f, 3.5f, dimension - 3.5f, 3.5f, corner, corner, 3.5f, dimension - 3.5f,
                tl.getX(), tl.getY(), tr.getX(), tr.getY(), bx, by, bl.getX(), bl.getY());
        float[] corners = {0, 0, dimension, 0, dimension, dimension, 0, dimension};
        // Maps the symbol's outer corners from module space to image space in place, in top-left,
        // top-right, bottom-right, bottom-left order.
        transform.transformPoints(corners);
        // A degenerate point arrangement can give non-finite values, and then the caller gets no
        // corners instead.
        for (float x : corners) {
            if (Float.isNaN(x) || Float.isInfinite(x)) {
                return new float[0];
            }
        }
        return corners;
    }
}
