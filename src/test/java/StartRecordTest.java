import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * An unreadable settings record (an empty record 1 in "cod5.1p_0", which RMS reads as null) is
 * deleted at launch, music stays off and the game goes on to the language list.
 */
public final class StartRecordTest {

    @Test
    public void unreadableSettingsRecordIsDeleted() throws Exception {
        storeSettings(new byte[0]);
        Emulator.start();
        assertTrue(StartTest.await("gameState", 3, 10000));
        String[] stores = RecordStore.listRecordStores();
        assertFalse("store deleted", stores != null && stores.length > 0);
        assertEquals(Boolean.FALSE, Emulator.field("musicOn"));
        assertNotNull("loop still runs", Emulator.field("gameThread"));
    }

    /**
     * Puts record 1 into the settings store "cod5.1p_0" of MicroEmulator's memory RMS while holding
     * the lock every frame of the loop takes, as soon as the MIDlet has set gameInstance and before
     * the loop's first frame (at least 10 ms later), so state 2 reads it.
     */
    static void storeSettings(final byte[] record) {
        new Thread() {
            public void run() {
                try {
                    while (MIDletBridge.getMicroEmulator() == null || MIDletBridge.getRecordStoreManager() == null)
                        Thread.yield();
                    Object midlet;
                    while ((midlet = Emulator.field("gameInstance")) == null)
                        Thread.yield();
                    synchronized (midlet) {
                        RecordStore store = RecordStore.openRecordStore("cod5.1p_0", true);
                        store.addRecord(record, 0, record.length);
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }
}
