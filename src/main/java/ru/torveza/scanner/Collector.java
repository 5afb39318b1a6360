/*
 * Reassembles one file from a stream of framed packets, where a type 0 packet carries the manifest
 * and type 1 packets carry numbered data blocks. add checks each frame's header, CRC-32 and
 * 16-byte file id, then updates the shared state: id, metadata, manifest, blocks and the stored
 * byte count. Blocks may arrive before the manifest, and they are rechecked once it arrives.
 * complete, nextTarget and missing report progress, and finish concatenates the blocks in index
 * order and verifies the size and SHA-256.
 */
package ru.torveza.scanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

public final class Collector {
    public static final int MAX_FILE = 4 * 1024 * 1024, MAX_BLOCKS = 12_000;
    public static final class Manifest {
        /**
         * chunk is the block length, and digest is the SHA-256 of the whole reassembled file,
         * checked by finish.
         */
        public int size, count, chunk; public byte[] digest; public String name, description;
    }
    public final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    public byte[] id, metadata; public Manifest manifest; private int stored;

    public static byte[] sha(byte[] b) { try { return MessageDigest.getInstance("SHA-256").digest(b); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); } }
    public static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255)); return s.toString(); }
    private static void require(boolean ok, String msg) { if (!ok) throw new IllegalArgumentException(msg); }
    private static String utf(byte[] b) { try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString(); } catch (CharacterCodingException e) { throw new IllegalArgumentException("Неверный UTF-8"); } }

    // Layout: size, count, chunk, SHA-256, name length, description length, then name and description
    private static Manifest parse(byte[] p) {
        // 50 bytes is the fixed part: 8 + 4 + 2 + 32 + 2 + 2.
        require(p.length >= 50, "Короткий кадр M");
        ByteBuffer r = ByteBuffer.wrap(p);
        long size = r.getLong(), count = r.getInt() & 0xFFFFFFFFL;
        int chunk = r.getShort() & 65535, nameLen, descLen; byte[] digest = new byte[32]; r.get(digest);
        nameLen = r.getShort() & 65535; descLen = r.getShort() & 65535;
        // count must equal the ceiling of size over chunk, e.g. size 1000 and chunk 352 give (1000
        // + 351) / 352 = 3, while size 0 gives count 0.
        boolean valid = size >= 0 && size <= MAX_FILE && (chunk == 352 || chunk == 606)
            && count <= MAX_BLOCKS && count == (size + chunk - 1L) / chunk && nameLen >= 1 && nameLen <= 120
            && descLen <= 180 && p.length == 50 + nameLen + descLen;
        require(valid, "Недопустимые метаданные");
        Manifest m = new Manifest(); m.size = (int) size; m.count = (int) count; m.chunk = chunk;
        m.digest = digest; m.name = utf(Arrays.copyOfRange(p, 50, 50 + nameLen));
        m.description = utf(Arrays.copyOfRange(p, 50 + nameLen, p.length));
        require(!m.name.contains("/") && !m.name.contains("\\") && !m.name.contains("\0") && !m.name.equals(".") && !m.name.equals(".."), "Имя содержит путь");
        return m;
    }
    private static void check(Manifest m, int index, byte[] data) {
        // Only the last block may be shorter, e.g. size 1000, chunk 352, index 2 requires 1000 -
        // 704 = 296 bytes.
        require(index < m.count && data.length == Math.min(m.chunk, m.size - m.chunk * index),
            "Блок вне файла или неверной длины");
    }

    // Packet: magic "DJAK", version, type, 16-byte file id, index, length, payload, CRC-32 trailer
    public boolean add(byte[] pkt) {
        require(pkt != null && pkt.length >= 32 && pkt.length <= 666, "Неверная длина пакета");
        ByteBuffer h = ByteBuffer.wrap(pkt); require(h.getInt() == 0x444A414B && h.get() == 1, "Это не DJAK/1");
        int type = h.get() & 255; byte[] fid = new byte[16]; h.get(fid); long index = h.getInt() & 0xFFFFFFFFL;
        int len = h.getShort() & 65535; CRC32 crc = new CRC32(); crc.update(pkt, 0, pkt.length - 4);
        // The CRC covers every byte except the 4-byte trailer, and a manifest packet must use
        // index 0.
        require(type <= 1 && index < MAX_BLOCKS && (type != 0 || index == 0) && len == pkt.length - 32
            && crc.getValue() == (ByteBuffer.wrap(pkt, pkt.length - 4, 4).getInt() & 0xFFFFFFFFL), "Повреждён заголовок, длина или CRC-32");
        // The first packet that passes every check fixes id, because id is assigned only at the
        // end of add, so a rejected packet never binds the session.
        require(id == null || Arrays.equals(id, fid), "QR другого файла — начните новый сеанс");
        int i = (int) index; byte[] p = Arrays.copyOfRange(pkt, 28, pkt.length - 4); boolean created;
        if (type == 0) {
            // The file id must be the first 16 bytes of the SHA-256 of the manifest payload.
            Manifest m = parse(p); require(Arrays.equals(Arrays.copyOf(sha(p), 16), fid), "ID не совпадает с M");
            // An identical repeated manifest is accepted but returns false, while a different one
            // is rejected.
            require(metadata == null || Arrays.equals(metadata, pkt), "Конфликт M");
            // Blocks stored before the manifest are validated here, and any failure throws before
            // metadata or manifest is set.
            for (Map.Entry<Integer, byte[]> e : blocks.entrySet()) check(m, e.getKey(), e.getValue());
            created = metadata == null; metadata = pkt.clone(); manifest = m;
        } else {
            require(p.length >= 1 && p.length <= 606, "Неверная длина данных");
            // Without a manifest only the generic length bounds apply, and the exact check runs
            // later from the manifest branch.
            if (manifest != null) check(manifest, i, p);
            // An identical duplicate is ignored and returns false, so stored is not counted twice.
            if (blocks.containsKey(i)) { require(Arrays.equals(blocks.get(i), p), "Конфликт блока"); return false; }
            require(blocks.size() < MAX_BLOCKS && stored + p.length <= MAX_FILE, "Лимит накопления");
            blocks.put(i, p); stored += p.length; created = true;
        }
        id = fid; return created;
    }
    /**
     * Counting entries is enough, because every stored block has passed check and so has an index
     * below count.
     */
    public boolean complete() { return manifest != null && blocks.size() == manifest.count; }
    public String nextTarget() {
        if (manifest == null) return "Ищите фрагмент M";
        // Labels are 1-based, e.g. index 0 is shown as D00001.
        for (int i = 0; i < manifest.count; i++) if (!blocks.containsKey(i)) return String.format(Locale.ROOT, "Ищите фрагмент D%05d", i + 1);
        return "Все фрагменты получены";
    }
    public byte[] finish() {
        require(complete(), "Файл ещё не собран"); ByteArrayOutputStream out = new ByteArrayOutputStream(manifest.size);
        for (int i = 0; i < manifest.count; i++) { byte[] b = blocks.get(i); require(b != null, "Пропущен блок"); out.write(b, 0, b.length); }
        // This is the final guard against corrupted but CRC-valid blocks, since only the manifest
        // digest covers the whole content.
        byte[] file = out.toByteArray(); require(file.length == manifest.size && Arrays.equals(sha(file), manifest.digest), "Не совпадает размер или SHA-256"); return file;
    }
    public String missing() {
        if (manifest == null) return "Нужен кадр M с любого листа"; StringBuilder s = new StringBuilder(); int n = 0;
        // Every missing block is counted, but only the first 24 are listed, and an ellipsis marks
        // the rest.
        for (int i = 0; i < manifest.count; i++) if (!blocks.containsKey(i)) { if (++n <= 24) { if (s.length() > 0) s.append(", "); s.append(String.format(Locale.ROOT, "D%05d", i + 1)); } }
        return n == 0 ? "Все блоки получены" : "Не хватает " + n + ": " + s + (n > 24 ? " …" : "");
    }
}
