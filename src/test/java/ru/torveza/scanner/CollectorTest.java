/*
 * Exercises Collector, which takes raw DJAK/1 packets one at a time: a manifest M (type 0)
 * carrying the file's size, block count, chunk length, digest and name, and data blocks (type 1)
 * tied to it by a 16-byte id. add returns true for a packet it accepts and false for a duplicate,
 * and it throws IllegalArgumentException for a packet it refuses; the tests compare that message
 * exactly. missing, nextTarget, complete and finish then report progress and return the verified
 * bytes.
 */
package ru.torveza.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CollectorTest {
    /**
     * 1000 seeded random bytes split at 352 give M plus three blocks of 352, 352 and 296 bytes,
     * and block index i is shown as D%05d of i + 1.
     */
    private static final byte[] FILE = Packets.file(1000);
    private static final List<byte[]> PACKETS = Packets.of(FILE, "report.bin", 352);
    private static final byte[] M = PACKETS.get(0);
    /**
     * Bytes 6 to 21 hold the id, after the 4-byte magic and the version and type bytes.
     */
    private static final byte[] ID = Arrays.copyOfRange(M, 6, 22);
    /**
     * A 16-byte id that differs from the one derived from this manifest.
     */
    private static final byte[] OTHER_ID = new byte[16];

    private static void refused(Collector collector, byte[] packet, String reason) {
        // Fails unless add throws IllegalArgumentException with exactly this message.
        assertEquals(reason, assertThrows(IllegalArgumentException.class, () -> collector.add(packet)).getMessage());
    }

    private static byte[] manifest(long size, long count, int chunk, String name) {
        // Zero digest and empty description, while the packet id is still the SHA-256 prefix of
        // this payload, so the packet passes the id check and is judged on its content.
        byte[] payload = Packets.manifest(size, count, chunk, new byte[32], name.getBytes(StandardCharsets.UTF_8), new byte[0]);
        return Packets.manifestPacket(payload);
    }

    @Test
    public void refusesDamagedForeignAndConflictingPackets() {
        Collector collector = new Collector();
        // The magic and version packets are resealed with a fresh CRC, so only the changed field
        // can cause the refusal, and both faults give the same message.
        byte[] magic = M.clone();
        magic[0] = 'X';
        refused(collector, Packets.sealed(magic), "Это не DJAK/1");
        byte[] version = M.clone();
        version[4] = 2;
        refused(collector, Packets.sealed(version), "Это не DJAK/1");
        byte[] crc = PACKETS.get(1).clone();
        // Flipping a payload bit without resealing leaves a stale CRC-32.
        crc[40] ^= 1;
        refused(collector, crc, "Повреждён заголовок, длина или CRC-32");
        byte[] length = M.clone();
        // The length field at offset 26 claims M.length - 31 payload bytes, one more than the
        // M.length - 32 that lie between header and CRC.
        ByteBuffer.wrap(length).putShort(26, (short) (M.length - 31));
        refused(collector, Packets.sealed(length), "Повреждён заголовок, длина или CRC-32");
        byte[] payload = Arrays.copyOfRange(M, 28, M.length - 4);
        // A manifest at index 1 instead of 0 is reported as header damage too.
        refused(collector, Packets.packet(0, ID, 1, payload), "Повреждён заголовок, длина или CRC-32");
        // Correct layout, but the id is not the SHA-256 prefix of the payload.
        refused(collector, Packets.packet(0, OTHER_ID, 0, payload), "ID не совпадает с M");
        // None of the refusals above binds the collector to an id.
        assertNull(collector.id);

        // The first M binds the collector to this file, and a second copy returns false instead of
        // throwing.
        assertTrue(collector.add(M));
        assertFalse(collector.add(M));
        // Once M is bound, both a block and a manifest with another id are refused with the same
        // message, and the bound manifest is kept.
        refused(collector, Packets.packet(1, OTHER_ID, 0, new byte[352]), "QR другого файла — начните новый сеанс");
        refused(collector, manifest(1000, 3, 352, "other.bin"), "QR другого файла — начните новый сеанс");
        assertEquals("report.bin", collector.manifest.name);

        assertTrue(collector.add(PACKETS.get(1)));
        assertFalse(collector.add(PACKETS.get(1)));
        // Index 0 again with different bytes is a conflict, not a duplicate.
        refused(collector, Packets.packet(1, ID, 0, new byte[352]), "Конфликт блока");
        // Index 1 must hold 352 bytes, since only the last index, 2, may hold 296, and index 3
        // lies past the 3 blocks.
        refused(collector, Packets.packet(1, ID, 1, new byte[296]), "Блок вне файла или неверной длины");
        refused(collector, Packets.packet(1, ID, 3, new byte[296]), "Блок вне файла или неверной длины");
        assertEquals(1, collector.blocks.size());
    }

    @Test
    public void checksEarlierBlocksWhenTheManifestArrives() {
        Collector collector = new Collector();
        // Blocks are taken before M is known, so their index and length can only be checked once M
        // arrives.
        assertTrue(collector.add(PACKETS.get(2)));
        // A 352-byte block at index 2 should be 296 bytes, so the later M is refused as a whole
        // and leaves manifest and metadata unset.
        assertTrue(collector.add(Packets.packet(1, ID, 2, new byte[352])));
        refused(collector, M, "Блок вне файла или неверной длины");
        assertNull(collector.manifest);
        assertNull(collector.metadata);

        Collector early = new Collector();
        // A well-formed last block passes that check, and block index 0 is then the one to look
        // for.
        assertTrue(early.add(PACKETS.get(3)));
        assertTrue(early.add(M));
        assertEquals("Ищите фрагмент D00001", early.nextTarget());
    }

    @Test
    public void refusesManifestsThatDoNotDescribeAFile() {
        // 1000 bytes in chunks of 352 need 3 blocks, so a count of 4 does not match the file.
        refused(new Collector(), manifest(1000, 4, 352, "report.bin"), "Недопустимые метаданные");
        // Two blocks of 500 would cover 1000 bytes, yet this manifest is refused as well.
        refused(new Collector(), manifest(1000, 2, 500, "report.bin"), "Недопустимые метаданные");
        refused(new Collector(), manifest(1000, 3, 352, "dir/report.bin"), "Имя содержит путь");
        byte[] badName = Packets.manifest(1000, 3, 352, new byte[32], new byte[]{(byte) 0xC3, 0x28}, new byte[0]);
        refused(new Collector(), Packets.manifestPacket(badName), "Неверный UTF-8");
    }

    @Test
    public void reportsWhatIsMissingAndVerifiesTheWholeFile() {
        Collector collector = new Collector();
        assertEquals("Нужен кадр M с любого листа", collector.missing());
        collector.add(M);
        collector.add(PACKETS.get(2));
        // With M and D00002 held, the lowest missing block becomes the next target.
        assertEquals("Ищите фрагмент D00001", collector.nextTarget());
        assertEquals("Не хватает 2: D00001, D00003", collector.missing());
        // finish refuses to return anything until every block is present.
        assertEquals("Файл ещё не собран", assertThrows(IllegalArgumentException.class, collector::finish).getMessage());
        collector.add(PACKETS.get(1));
        collector.add(PACKETS.get(3));
        assertEquals("Все фрагменты получены", collector.nextTarget());
        assertArrayEquals(FILE, collector.finish());

        Collector many = new Collector();
        // With 30 zero blocks missing, the list names the first 24 and ends with an ellipsis.
        many.add(Packets.of(new byte[30 * 352], "zeros.bin", 352).get(0));
        StringBuilder listed = new StringBuilder("Не хватает 30: D00001");
        for (int i = 2; i <= 24; i++) listed.append(String.format(", D%05d", i));
        assertEquals(listed + " …", many.missing());

        Collector forged = new Collector();
        // The manifest here carries a zero digest instead of the file's SHA-256, so every block
        // arrives and complete is true, but finish refuses.
        for (byte[] packet : Packets.of(FILE, "report.bin", 352, new byte[32])) forged.add(packet);
        assertTrue(forged.complete());
        assertEquals("Не совпадает размер или SHA-256", assertThrows(IllegalArgumentException.class, forged::finish).getMessage());
    }
}
