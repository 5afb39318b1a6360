/*
 * Checks SessionStore, which appends packets to a file and replays them into a Collector on load.
 * Whatever follows the last good record is cut away, and later appends continue from there.
 */
package ru.torveza.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionStoreTest {
    private static final List<byte[]> PACKETS = Packets.of(Packets.file(1000), "report.bin", 352);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replaysRecordsAndCutsTheFileBackToTheLastWholeOne() throws Exception {
        File file = folder.newFile("session.djak");
        SessionStore store = new SessionStore(file);
        store.append(PACKETS.get(2));
        store.append(PACKETS.get(0));
        long whole = file.length();
        byte[] refused = PACKETS.get(1).clone();
        refused[40] ^= 1;
        // Two raw byte tails and, for null, a whole record whose packet fails its CRC; each one
        // must be cut away on load.
        byte[][] tails = {{1, (byte) 0x80, 9, 9}, {0, 20, 1, 2, 3}, null};
        for (byte[] tail : tails) {
            if (tail == null) {
                // append stores the damaged packet, and only load rejects it.
                store.append(refused);
            } else {
                try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file, true))) {
                    out.write(tail);
                }
            }
            Collector collector = store.load();
            assertEquals("report.bin", collector.manifest.name);
            // Only the manifest and block index 1 survive each load.
            assertArrayEquals(new Integer[]{1}, collector.blocks.keySet().toArray());
            assertEquals(whole, file.length());
        }

        // Appending after a cut extends the repaired file, so both blocks load.
        store.append(PACKETS.get(1));
        assertEquals(2, store.load().blocks.size());
        store.clear();
        assertEquals(0, file.length());
        // After clear, load gives a collector with no manifest.
        assertNull(store.load().manifest);
    }
}
