/*
 * Checks QrDecoder on pictures from Packets: decode must return the exact bytes of every code with
 * one byte segment and skip others, and detect must place a code's four outer corners at the
 * pixels where Packets drew it.
 */
package ru.torveza.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class QrDecoderTest {
    private static final List<byte[]> PACKETS = Packets.of(Packets.file(1000), "report.bin", 352);

    private static byte[] luminance(BufferedImage picture) {
        byte[] y = new byte[picture.getWidth() * picture.getHeight()];
        // Takes the low byte of each RGB value; the pictures are pure black and white, where that
        // byte equals the luminance.
        for (int i = 0; i < y.length; i++) y[i] = (byte) picture.getRGB(i % picture.getWidth(), i / picture.getWidth());
        return y;
    }

    private static List<String> decode(BufferedImage picture) {
        List<String> found = new ArrayList<>();
        for (byte[] code : new QrDecoder().decode(luminance(picture), picture.getWidth(), picture.getHeight())) found.add(Arrays.toString(code));
        // Sorting the text forms makes the comparison independent of the order in which codes are
        // found.
        found.sort(null);
        return found;
    }

    @Test
    public void keepsTheBytesOfEachCodeWithOneByteSegment() {
        List<String> expected = new ArrayList<>(List.of(Arrays.toString(PACKETS.get(0)), Arrays.toString(PACKETS.get(1))));
        expected.sort(null);
        assertEquals(expected, decode(Packets.picture(PACKETS.get(0), PACKETS.get(1))));
        // The all-digit content is written as a numeric segment rather than a byte segment, so
        // only the packet beside it comes back.
        assertEquals(List.of(Arrays.toString(PACKETS.get(2))), decode(Packets.picture("0123456789".getBytes(StandardCharsets.US_ASCII), PACKETS.get(2))));
    }

    @Test
    public void findsTheOuterCornersInFramePixels() {
        // A packet's code has an alignment pattern; a version 1 code has none.
        for (byte[] content : new byte[][]{PACKETS.get(1), "djak".getBytes(StandardCharsets.US_ASCII)}) {
            BufferedImage picture = Packets.picture(content);
            float side = Packets.code(content).getWidth() * Packets.MODULE;
            List<QrDecoder.Detection> found = new QrDecoder().detect(luminance(picture), picture.getWidth(), picture.getHeight());
            assertEquals(1, found.size());
            // Clockwise from top left, with the code drawn 40 pixels in from the picture's edge
            // and half a module of error allowed.
            float[] expected = {40, 40, 40 + side, 40, 40 + side, 40 + side, 40, 40 + side};
            assertArrayEquals(Arrays.toString(found.get(0).corners), expected, found.get(0).corners, Packets.MODULE / 2f);
        }
    }
}
