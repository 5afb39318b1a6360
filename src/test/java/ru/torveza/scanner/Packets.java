/*
 * Builds inputs for the scanner tests: file bytes that repeat for a given size, DJAK/1 manifest
 * payloads, packets closed by a CRC-32 trailer, and white pictures holding QR codes. of chains
 * file bytes through manifest, id and packet into the list that the tests feed to Collector.
 * picture renders any contents through code and draw at MODULE pixels per QR module.
 */
package ru.torveza.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

/** DJAK/1 packets laid out as Collector.java reads them, and camera pictures of their QR codes. */
final class Packets {
    /**
     * Pixels per QR module; tests derive expected code sizes in the picture from it.
     */
    static final int MODULE = 4;

    private Packets() {
    }

    static byte[] file(int size) {
        byte[] file = new byte[size];
        // Seeded with the size, so every call with the same size returns the same bytes.
        new Random(size).nextBytes(file);
        return file;
    }

    static byte[] manifest(long size, long count, int chunk, byte[] digest, byte[] name, byte[] description) {
        // 50 fixed bytes: size 8, count 4, chunk 2, the 32-byte digest, then the two 2-byte
        // lengths. The allocation assumes a 32-byte digest, which every caller here passes.
        return ByteBuffer.allocate(50 + name.length + description.length).putLong(size).putInt((int) count).putShort((short) chunk)
                .put(digest).putShort((short) name.length).putShort((short) description.length).put(name).put(description).array();
    }

    static byte[] packet(int type, byte[] id, long index, byte[] payload) {
        // A 28-byte header (4-byte magic, version 1, type, 16-byte id, 4-byte index, 2-byte
        // payload length), then the payload and 4 bytes left for the CRC, so a packet is 32 bytes
        // longer than its payload.
        return sealed(ByteBuffer.allocate(32 + payload.length).putInt(0x444A414B).put((byte) 1).put((byte) type).put(id)
                .putInt((int) index).putShort((short) payload.length).put(payload).array());
    }

    /** The packet with its CRC-32 trailer written over everything before it. */
    static byte[] sealed(byte[] packet) {
        CRC32 crc = new CRC32();
        // Changes the given array in place and returns it, so the tests clone a packet before
        // damaging and resealing it.
        crc.update(packet, 0, packet.length - 4);
        ByteBuffer.wrap(packet).putInt(packet.length - 4, (int) crc.getValue());
        return packet;
    }

    /** A manifest packet whose id is the SHA-256 prefix of its payload, as the sender makes it. */
    static byte[] manifestPacket(byte[] payload) {
        return packet(0, id(payload), 0, payload);
    }

    static byte[] id(byte[] manifestPayload) {
        return Arrays.copyOf(Collector.sha(manifestPayload), 16);
    }

    /** The packets of a file: M first, then its blocks of the given chunk. */
    static List<byte[]> of(byte[] file, String name, int chunk) {
        return of(file, name, chunk, Collector.sha(file));
    }

    static List<byte[]> of(byte[] file, String name, int chunk, byte[] digest) {
        // Ceiling division: 1000 bytes in chunks of 352 give 3 blocks, the last holding 296.
        int count = (file.length + chunk - 1) / chunk;
        byte[] m = manifest(file.length, count, chunk, digest, name.getBytes(StandardCharsets.UTF_8), new byte[0]);
        byte[] id = id(m);
        List<byte[]> packets = new ArrayList<>();
        packets.add(packet(0, id, 0, m));
        for (int i = 0; i < count; i++) {
            // Math.min trims the last block at the end of the file.
            packets.add(packet(1, id, i, Arrays.copyOfRange(file, i * chunk, Math.min(file.length, (i + 1) * chunk))));
        }
        return packets;
    }

    /** A white picture with the QR codes of the given contents side by side, each with one byte segment. */
    static BufferedImage picture(byte[]... contents) {
        List<BitMatrix> codes = new ArrayList<>();
        // Leaves a 40-pixel white margin before the first code, between codes and after the last
        // one, and the height adds 40 above and 40 below the tallest code.
        int width = 40, height = 0;
        for (byte[] content : contents) {
            BitMatrix code = code(content);
            codes.add(code);
            width += code.getWidth() * MODULE + 40;
            height = Math.max(height, code.getHeight() * MODULE + 80);
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Paints the whole picture white first, because a new RGB image starts black.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) picture.setRGB(x, y, 0xffffff);
        int left = 40;
        for (BitMatrix code : codes) {
            draw(picture, code, left, 40);
            left += code.getWidth() * MODULE + 40;
        }
        return picture;
    }

    static BitMatrix code(byte[] content) {
        try {
            // ISO-8859-1 maps each byte to one char and back, so the byte segment holds the packet
            // bytes unchanged. Size 0 asks for the smallest matrix, and margin 0 leaves the quiet
            // zone to the picture's white border.
            return new QRCodeWriter().encode(new String(content, StandardCharsets.ISO_8859_1), BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.CHARACTER_SET, "ISO-8859-1", EncodeHintType.MARGIN, 0));
        } catch (WriterException e) {
            // Content too large for a QR code fails the test.
            throw new AssertionError(e);
        }
    }

    static void draw(BufferedImage picture, BitMatrix code, int left, int top) {
        for (int x = 0; x < code.getWidth() * MODULE; x++) {
            for (int y = 0; y < code.getHeight() * MODULE; y++) {
                // Each module becomes a MODULE by MODULE square, black where the bit is set.
                picture.setRGB(left + x, top + y, code.get(x / MODULE, y / MODULE) ? 0 : 0xffffff);
            }
        }
    }
}
