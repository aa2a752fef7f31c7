/*
 * Keeps an application's persistent state in MIDP record stores: client settings, a timed byte
 * cache, data records, fonts, and saved pages together with the resources they use. Five named
 * stores are created at construction with a fixed number of record slots, and fixed record ids
 * address single values inside them. Low-level helpers such as writeRecord, readRecord,
 * getRecordSize and addRecord open the store, do one operation and close it again. When page
 * saving is on, page and resource indexes map keys to record ids and are rebuilt at startup by
 * scanning the stores. savePage writes a page's new resources before its own record and deletes
 * them again if the page cannot be kept.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RmsStore {

    private static final String CLIENT_TABLE = "ClientTable";
    
    private static final String DATA_TABLE = "DataTable";
    
    private static final String FONTS_TABLE = "FontsTable";
    
    private static final String RES_TABLE = "ResourcesTable";
    
    private static final String PAGE_TABLE = "PagesTable";
    
    private static final int HEADER_IDX = 1;
    
    private static final int CLIENT_VALUES_IDX = 5;
    
    /**
     * Record ids are counted per store, so this slot 1 of the data store does not clash with slot
     * 1 of the client store.
     */
    private static final int DATA_CACHE_IDX = 1;
    
    private static final int DATA_BLOCK_IDX = 2;
    
    private static final int DATA_STRINGS_IDX = 3;
    
    private static final int SETUP_IDX = 4;
    
    private static final int DATA_ITEM_IDX = 7;

    private static final int FONTS_IDX = 1;
    
    private static final int DATA_GUID_IDX = 10;
    
    private static final int DATA_ITEM_ID_IDX = 11;
    
    /**
     * Slot 1 of the pages store holds the current page key, and both index scans skip record id 1
     * in their store, so each counted page or resource lives at id 2 or above.
     */
    private static final int CURRENT_PAGE_IDX = 1;

    // A cached byte block together with its key and last access time.
    static final class CacheItem {
        public long timestamp;
        public String key;
        public byte[] bytes;
    }

    // Collects serialized bytes in memory before they are written to a record.
    private static final class RecordWriter {
        public ByteArrayOutputStream buffer;
        public PrefixedDataWriter out;
        /**
         * Only saveDataEntry uses this serializer; other writers call static DataWriter methods or
         * write to out directly.
         */
        public DataWriter serializer = new DataWriter();

        RecordWriter() {
            buffer = new ByteArrayOutputStream();
            out = new PrefixedDataWriter(buffer);
        }

        public final byte[] toBytes() {
            return buffer.toByteArray();
        }

        public final void close() {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Throwable ignored) {}
                out = null;
            }
            if (buffer != null) {
                try {
                    buffer.close();
                }
                catch (Throwable ignored) {}
                buffer = null;
            }
            serializer = null;
        }
    }
    
    /**
     * Set by the constructor, so getInstance returns null until one RmsStore has been built and
     * the latest one after that.
     */
    private static RmsStore instance;
    
    public static RmsStore getInstance() {
        return instance;
    }
    
    private boolean pageSavingEnabled;
    
    /**
     * Zero turns the whole byte cache off: nothing is loaded, stored or saved, and createStores
     * empties the cache record.
     */
    private long expiryMillis;
    
    /**
     * Maps a cache key string to its CacheItem; it lives in memory and is written to the data
     * store only by saveEntries.
     */
    private Hashtable cache;
    
    /**
     * The order matters: createStores must run first because every later read opens stores without
     * creating them and would fail on a fresh device. The cache is loaded before expired entries
     * are pruned. Without page saving, pageRecords and resourceRecords stay null, which loadPage,
     * loadResource and savePage all check.
     */
    public RmsStore(boolean pageSaving, long cacheExpiryMillis)
    throws Throwable {
        instance = this;
        this.pageSavingEnabled = pageSaving;
        this.expiryMillis = cacheExpiryMillis;
        cache = new Hashtable();
        createStores();
        if (isCacheEnabled()) {
            loadCacheEntries();
            removeExpiredEntries();
        }
        if (pageSaving) {
            loadPageIndex();
            loadResourceIndex();
        }
        loadClientValues();
        clientId = readClientId();
    }
    
    /**
     * Read from client slot 1, which starts as eight zero bytes, so it is 0 on a fresh store;
     * deleteAllStores resets it to 0.
     */
    private long clientId;
    
    /**
     * Maps string keys to Long values, kept in memory and mirrored in client slot 5 by
     * saveClientValues.
     */
    private Hashtable clientValues;
    
    /**
     * A missing key falls back to the client id rather than to 0; for example getLong("x") with no
     * entry returns whatever long client slot 1 holds.
     */
    public final long getLong(String key) {
        Long value = (Long) clientValues.get(key);
        if (value != null) {
            return value.longValue();
        } else {
            return clientId;
        }
    }
    
    /**
     * The new value is compared with getLong, fallback included, so on a fresh store (client id 0)
     * setLong("k", 0) stores nothing. On a real change the map is updated first and then the whole
     * map is rewritten to its record.
     */
    public final Throwable setLong(String key, long value) {
        Throwable error = null;
        try {
            long current = getLong(key);
            if (current != value) {
                clientValues.put(key, new Long(value));
                saveClientValues();
            }
        }
        catch (Throwable ex) {
            error = ex;
        }
        return error;
    }
    
    /**
     * Record format: a short count, then for each entry a short-prefixed key string and a long
     * value. The record is replaced, not appended, so it always mirrors the whole map. The count
     * is cast to short, so the map must stay within that range.
     */
    private Throwable saveClientValues() throws Throwable {

        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            writer.out.writeShort((short) clientValues.size());
            Enumeration enm = clientValues.keys();
            while (enm.hasMoreElements()) {
                String key = (String) enm.nextElement();
                Long value = (Long) clientValues.get(key);
                writer.out.writeShortString(key);
                writer.out.writeLong(value.longValue());
            }
            error = writeRecord(
                CLIENT_TABLE, CLIENT_VALUES_IDX, writer.toBytes(), false
            );
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log((byte) 1, (short) 1000, null, 45);
            error = memoryError;
        }
        catch (IOException ioError) {
            Logger.getInstance().log((byte) 1, (short) 1001, null, 2);
            error = ioError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return error;
    }
    
    /**
     * An empty client slot 5 (as created by createStores) makes openReader return null, leaving an
     * empty map. Entries are read in the layout saveClientValues writes.
     */
    private void loadClientValues() throws Throwable {
        clientValues = new Hashtable();
        SizedDataReader reader = openReader(CLIENT_TABLE, CLIENT_VALUES_IDX, false);
        if (reader != null) {
            short size = reader.readShort();
            for (short i = 0; i < size; i++) {
                String key = reader.readShortString();
                long value = reader.readLong();
                clientValues.put(key, new Long(value));
            }
        }
        closeReader(reader);
    }

    /**
     * Client slot 1 is created holding eight zero bytes, so this read returns a long rather than
     * hitting an empty record.
     */
    private long readClientId() throws Throwable {
        return readLong2(CLIENT_TABLE, HEADER_IDX);
    }
    
    /**
     * Client slot 2 holds the name as one short-prefixed string.
     */
    public final Throwable setClientName(String name) {
        return writeString(CLIENT_TABLE, 2, name);
    }
    
    /**
     * Returns null while slot 2 is still empty.
     */
    public final String getClientName() throws Throwable {
        return readString(CLIENT_TABLE, 2);
    }
    
    /**
     * Client slot 6 holds the token as one short-prefixed string.
     */
    public final Throwable setClientToken(String token) {
        return writeString(CLIENT_TABLE, 6, token);
    }
    
    public final String getClientToken() throws Throwable {
        return readString(CLIENT_TABLE, 6);
    }
    
    /**
     * Stored as a long in data slot 9.
     */
    public final Throwable setUpdatedTimestamp(long value) {
        return writeLong(DATA_TABLE, 9, value);
    }
    
    /**
     * Returns 0 while data slot 9 is empty.
     */
    public final long getUpdatedTimestamp() throws Throwable {
        return readLong2(DATA_TABLE, 9);
    }
    
    /**
     * Client slot 4 holds one byte; an empty slot reads as false.
     */
    public final boolean getClientFlag() throws Throwable {
        return readBoolean(CLIENT_TABLE, 4, false);
    }
    
    public final Throwable markClientFlag() {
        return writeBoolean(CLIENT_TABLE, 4, true);
    }
    
    /**
     * Client slot 3 holds a long; an empty slot reads as 0.
     */
    public final long getClientCount() throws Throwable {
        return readLong2(CLIENT_TABLE, 3);
    }
    
    public final Throwable setClientCount(long n) {
        return writeLong(CLIENT_TABLE, 3, n);
    }
    
    /**
     * The caller's default is returned while data slot 5 is still empty; any stored non-zero byte
     * reads as true.
     */
    public final boolean getDataFlag5(boolean dfltValue) throws Throwable {
        return readBoolean(DATA_TABLE, 5, dfltValue);
    }
    
    public final Throwable setDataFlag5(boolean on) {
        return writeBoolean(DATA_TABLE, 5, on);
    }
    
    /**
     * Same one-byte flag scheme as getDataFlag5, kept in data slot 12.
     */
    public final boolean getDataFlag12(boolean dfltValue) throws Throwable {
        return readBoolean(DATA_TABLE, 12, dfltValue);
    }
    
    public final Throwable setDataFlag12(boolean on) {
        return writeBoolean(DATA_TABLE, 12, on);
    }
    
    /**
     * Same one-byte flag scheme, kept in data slot 6.
     */
    public final boolean getDataFlag6(boolean dfltValue) throws Throwable {
        return readBoolean(DATA_TABLE, 6, dfltValue);
    }
    
    public final Throwable setDataFlag6(boolean on) {
        return writeBoolean(DATA_TABLE, 6, on);
    }
    
    private boolean isCacheEnabled() {
        return (expiryMillis != 0 ? true : false);
    }
    
    /**
     * Reading refreshes the timestamp, so entries in use survive the expiry pruning on the next
     * startup. Returns the stored array itself, or null when the cache is off or the key is
     * absent.
     */
    public final byte[] getCachedBytes(String key) {
        
        byte[] result = null;

        if (isCacheEnabled()) {
            CacheItem item = (CacheItem) cache.get(key);
            if (item != null) {
                item.timestamp = System.currentTimeMillis();
                result = item.bytes;
            }
        }

        return result;
    }

    /**
     * Only the in-memory map changes; saveEntries must be called for the entry to persist. An
     * existing item for the key is reused and overwritten. If creating the item fails, the error
     * is returned and the item's fields are not set.
     */
    public final Throwable putCachedBytes(String key, byte[] data) {
        
        Throwable error = null;

        if (isCacheEnabled()) {
            CacheItem item = (CacheItem) cache.get(key);
            try {
                if (item == null) {
                    item = new CacheItem();
                    cache.put(key, item);
                }
            }
            catch (OutOfMemoryError memoryError) {
                Logger.getInstance().log((byte) 1, (short) 1000, null, 44);
                error = memoryError;
            }
            catch (Throwable anyError) {
                error = anyError;
            }
            if (error == null) {
                item.timestamp = System.currentTimeMillis();
                item.key = key;
                item.bytes = data;
            }
        }
        
        return error;
    }
    
    /**
     * The map is cleared only when the record has content, so an empty or missing record leaves
     * whatever is already in memory. A failure part way through keeps the entries read so far and
     * returns the error instead of throwing.
     */
    private Throwable loadCacheEntries() {
        
        Throwable error = null;
        SizedDataReader reader = null;
        try {
            reader = openReader(DATA_TABLE, DATA_CACHE_IDX, false);
            if (reader != null) {
                cache.clear();
                short size = reader.readShort();
                for (int i = 0; i < size; i++) {
                    CacheItem item = readCacheEntry(reader);
                    cache.put(item.key, item);
                }
            }
        } 
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log((byte) 1, (short) 1000, null, 46);
            error = memoryError;
        }
        catch (IOException ioError) {
            Logger.getInstance().log((byte) 1, (short) 1001, null, 3);
            error = ioError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            closeReader(reader);
        }
        
        return error;
    }
    
    /**
     * Field order must match what saveCacheEntries writes: long timestamp, short-prefixed key,
     * int-prefixed bytes.
     */
    private CacheItem readCacheEntry(SizedDataReader reader) throws IOException {
        CacheItem item = new CacheItem();
        item.timestamp = reader.readLong();
        item.key = reader.readShortString();
        item.bytes = reader.readIntSizedBytes();
        return item;
    }
    
    /**
     * Comparison is strict: with expiryMillis 60000, an item stamped 90000 ms ago is removed,
     * while one stamped exactly 60000 ms ago is kept.
     */
    private void removeExpiredEntries() {
        long now = System.currentTimeMillis();
        Enumeration enm = cache.elements();
        while (enm.hasMoreElements()) {
            CacheItem item = (CacheItem) enm.nextElement();
            if (now - item.timestamp > expiryMillis) {
                cache.remove(item.key);
            }
        }
    }

    /**
     * Rewrites the whole cache as a short count followed by one timestamp, key and byte block per
     * item. With the cache off nothing is written, leaving the record that createStores emptied.
     */
    private Throwable saveCacheEntries() {

        Throwable error = null;
        RecordWriter writer = null;
        if (isCacheEnabled()) {
            try {
                writer = new RecordWriter();
                writer.out.writeShort((short) cache.size());
                Enumeration enm = cache.elements();
                while (enm.hasMoreElements()) {
                    CacheItem item = (CacheItem) enm.nextElement();
                    writer.out.writeLong(item.timestamp);
                    writer.out.writeShortString(item.key);
                    writer.out.writeIntSizedBytes(item.bytes);
                }
                error = writeRecord(
                    DATA_TABLE, DATA_CACHE_IDX, writer.toBytes(), false
                );
            }
            catch (OutOfMemoryError memoryError) {
                Logger.getInstance().log((byte) 1, (short) 1000, null, 45);
                error = memoryError;
            }
            catch (IOException ioError) {
                Logger.getInstance().log((byte) 1, (short) 1001, null, 2);
                error = ioError;
            }
            catch (Throwable anyError) {
                error = anyError;
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
        
        return error;
    }

    /**
     * The error from saveCacheEntries is discarded here.
     */
    public final void saveEntries() {
        saveCacheEntries();
    }
    
    /**
     * A null array is stored as a zero-length record by writeRecord, so readDataBlock then returns
     * an empty array.
     */
    public final Throwable clearDataBlock() {
        return writeRecord(DATA_TABLE, DATA_BLOCK_IDX, null, false);
    }
    
    /**
     * If the stored block plus the new bytes would exceed infoRecMax, the block is replaced by the
     * new bytes alone; otherwise they are appended, and a failed append falls back to a replace.
     * Example: 900 stored, 200 new, limit 1000 gives 1100 > 1000, so the record becomes just those
     * 200 bytes; with 700 stored it grows to 900. Empty input or a limit of 0 or less does nothing
     * and returns null.
     */
    public final Throwable appendDataBlock(byte[] bytes, int infoRecMax) {
        
        Throwable error = null;
        if (bytes != null && bytes.length > 0 && infoRecMax > 0) {
            try {
                int size = getRecordSize(DATA_TABLE, DATA_BLOCK_IDX);
                if (size + bytes.length > infoRecMax) {
                    error = writeRecord(DATA_TABLE, DATA_BLOCK_IDX, bytes, false);
                }
                else if (writeRecord(DATA_TABLE, DATA_BLOCK_IDX, bytes, true) != null) {
                    error = writeRecord(DATA_TABLE, DATA_BLOCK_IDX, bytes, false);
                }
            }
            catch (Throwable anyError) {
                error = anyError;
            }
        }

        return error;
    }
    
    /**
     * Never returns null: a missing, empty or unreadable record all give an empty array.
     */
    public final byte[] readDataBlock() {
        
        byte[] bytes = null;
        try {
            bytes = readRecord(DATA_TABLE, DATA_BLOCK_IDX, false);
        }
        catch (Throwable anyError) {}
        if (bytes == null) {
            bytes = new byte[0];
        }
        
        return bytes;
    }

    /**
     * The record is a run of short-prefixed strings appended by addDataString; strings are read
     * until one equals value or the end raises EOFException, which ends the search normally. value
     * must not be null. An empty record returns false, and other I/O failures are logged and
     * rethrown.
     */
    public final boolean containsDataString(String value) throws Throwable {

        boolean contains = false;
        SizedDataReader reader = openReader(DATA_TABLE, DATA_STRINGS_IDX, false);
        if (reader != null) {
            try {
                while (!contains) {
                    contains = value.equals(reader.readShortString());
                }
            }
            catch (EOFException eof) {
            }
            catch (IOException error) {
                Logger.getInstance().log((byte) 1, (short) 1001, null, 8);
                throw error;
            }
            finally {
                closeReader(reader);
            }
        }
            
        return contains;
    }

    /**
     * Appends one short-prefixed string to data slot 3 without checking for duplicates;
     * containsDataString is the way to test first.
     */
    public final Throwable addDataString(String value) {
        
        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            writer.out.writeShortString(value);
            error = writeRecord(DATA_TABLE, DATA_STRINGS_IDX, writer.toBytes(), true);
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log((byte) 1, (short) 1000, null, 4);
            error = memoryError;
        }
        catch (IOException ioError) {
            Logger.getInstance().log((byte) 1, (short) 1001, null, 7);
            error = ioError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        
        return error;
    }
    
    /**
     * Deletes the data and fonts stores without recreating them; createStores runs again on the
     * next construction or in deleteAllStores.
     */
    public static void deleteDataStores() {
        try {
            RecordStore.deleteRecordStore(DATA_TABLE);
            RecordStore.deleteRecordStore(FONTS_TABLE);
            return;
        }
        catch (RecordStoreException ignored) {
            return;
        }
    }
    
    /**
     * DataWriter.writeTags serializes the section into data slot 4, which loadSetup reads back
     * through ActionHandler.readAdSection.
     */
    public final Throwable saveSetup(AdSection setup) {
        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            DataWriter.writeTags(writer.out, setup);
            error = writeRecord(DATA_TABLE, SETUP_IDX, writer.toBytes(), false);
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1000,
                null,
                40
            );
            error = memoryError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        return error;
    }
    
    /**
     * Returns null while data slot 4 is empty. Out-of-memory and I/O failures are logged and
     * rethrown, and the reader is closed in every case.
     */
    public final AdSection loadSetup() throws Throwable {
        AdSection setup = null;
        SizedDataReader reader = openReader(DATA_TABLE, SETUP_IDX, false);
        if (reader != null) {
            try {
                ActionHandler _ah = ActionHandler.getInstance();
                setup = _ah.readAdSection(reader);
            }
            catch (OutOfMemoryError memoryError) {
                Logger.getInstance().log(
                    (byte) 1,
                    (short) 1000, 
                    null, 
                    43
                );
                throw memoryError;
            }
            catch (IOException ioError) {
                Logger.getInstance().log(
                    (byte) 1, 
                    (short) 1001, 
                    null, 
                    4
                );
                throw ioError;
            }
            finally {
                closeReader(reader);
            }
        }
        
        return setup;
    }
    
    /**
     * Stored as a long and cast to int, so only the low 32 bits come back; an empty record or any
     * failure gives 0.
     */
    public final int getDataIndex() {
        int value = 0;
        try {
            value = (int) readLong2(DATA_TABLE, DATA_GUID_IDX);
        }
        catch (Throwable anyError) {}
        return value;
    }
    
    /**
     * The int is widened to long to match getDataIndex; the write error is dropped.
     */
    public final void setDataIndex(int value) {
        writeLong(DATA_TABLE, DATA_GUID_IDX, value);
    }
    
    /**
     * Data slot 11 begins with a long timestamp that is handed to the ThemeProperties constructor,
     * and ActionHandler.readThemeProperties fills in the rest. An empty record or any failure
     * returns null.
     */
    public final ThemeProperties loadDataItem() {
        ThemeProperties item = null;
        SizedDataReader reader = null;
        try {
            reader = openReader(DATA_TABLE, DATA_ITEM_ID_IDX, false);
            if (reader != null) {
                long timestamp = reader.readLong();
                item = new ThemeProperties(timestamp);
                ActionHandler.getInstance();
                ActionHandler.readThemeProperties(reader, item);
            }
        }
        catch (Throwable anyError) {
            item = null;
        }
        finally {
            closeReader(reader);
        }
        return item;
    }
    
    /**
     * DataWriter.writeInfo serializes the item, replacing the contents of data slot 11.
     */
    public final Throwable saveDataItem(ThemeProperties item) {
        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            DataWriter.writeInfo(writer.out, item);
            error = writeRecord(DATA_TABLE, DATA_ITEM_ID_IDX, writer.toBytes(), false);
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1000,
                null, 
                40
            );
            error = memoryError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        return error;
    }
    
    /**
     * A zero-length record makes loadDataItem return null and hasStoredData see size 0 for this
     * slot.
     */
    public final void clearDataItem() {
        writeRecord(DATA_TABLE, DATA_ITEM_ID_IDX, new byte[0], false);
    }
    
    /**
     * Uses the writer's own DataWriter instance and replaces data slot 7, which loadDataEntry
     * reads through ActionHandler.readItemRecord.
     */
    public final Throwable saveDataEntry(ItemRecord entry) {
        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            writer.serializer.writeItem(writer.out, entry);
            error = writeRecord(DATA_TABLE, DATA_ITEM_IDX, writer.toBytes(), false);
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1000,
                null,
                40
            );
            error = memoryError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        return error;
    }
    
    /**
     * Returns null while data slot 7 is empty; out-of-memory and I/O failures are logged, the
     * reader is closed, and the error is rethrown.
     */
    public final ItemRecord loadDataEntry() throws Throwable {
        ItemRecord entry = null;
        SizedDataReader reader = openReader(DATA_TABLE, DATA_ITEM_IDX, false);
        if (reader != null) {
            try {
                ActionHandler _ah = ActionHandler.getInstance();
                entry = _ah.readItemRecord(reader);
            }
            catch (OutOfMemoryError memoryError) {
                Logger.getInstance().log(
                    (byte) 1,
                    (short) 1000,
                    null,
                    43
                );
                throw memoryError;
            }
            catch (IOException ioError) {
                Logger.getInstance().log(
                    (byte) 1,
                    (short) 1001,
                    null,
                    4
                );
                throw ioError;
            }
            finally {
                closeReader(reader);
            }
        }
        return entry;
    }

    /**
     * The bytes are stored unparsed in fonts slot 1; a null array becomes an empty record, and
     * write errors are dropped.
     */
    public final void saveFonts(byte[] content) {
        writeRecord(FONTS_TABLE, FONTS_IDX, content, false);
    }
    
    /**
     * Returns null while the fonts record is empty; otherwise ActionHandler.readFonts parses it.
     */
    public final CharRange[] loadFonts() throws Throwable {
        CharRange[] fonts = null;
        SizedDataReader reader = openReader(FONTS_TABLE, FONTS_IDX, false);
        if (reader != null) {
            ActionHandler ah = ActionHandler.getInstance();
            fonts = ah.readFonts(reader);
            closeReader(reader);
        }
        return fonts;
    }
    
    /**
     * Labels for getStorageReport; sizes in the report are whole kilobytes.
     */
    private static final String RES_COUNT = "RmsResources count: ";
    
    private static final String RES_SIZE = "\r\nRmsResources size: ";

    private static final String RES_FREE = "\r\nRmsResources avaiable: ";

    private static final String PAGE_COUNT = "\r\nRmsPages count: ";
    
    private static final String PAGE_SIZE = "\r\nRmsPages size: ";

    private static final String PAGE_FREE = "\r\nRmsPages avaiable: ";
    
    /**
     * Counts subtract one for the reserved slot 1 in each store, and sizes use integer division by
     * 1024. Example: a resources store with 5 records and 20480 bytes reports count 4 and size
     * 20kb. Any failure replaces the whole report with that exception's text.
     */
    public final String getStorageReport() {
        
        String report = null;
        if (pageSavingEnabled) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(RES_TABLE, false);
                long size_avail = store.getSizeAvailable() / 1024;
                long full_size = store.getSize() / 1024;
                long total_rows = store.getNumRecords();
                report =
                    RES_COUNT + (total_rows - 1) +
                    RES_SIZE + full_size + "kb" +
                    RES_FREE + size_avail + "kb";
                closeStore(store);
                store = RecordStore.openRecordStore(PAGE_TABLE, false);
                size_avail = store.getSizeAvailable() / 1024;
                full_size = store.getSize() / 1024;
                total_rows = store.getNumRecords();
                report += 
                    PAGE_COUNT + (total_rows - 1) + 
                    PAGE_SIZE + full_size + "kb" + 
                    PAGE_FREE + size_avail + "kb" + "\r\n";
                closeStore(store);
            }
            catch (Throwable anyError) {
                report = anyError.toString();
            }
            finally {
                closeStore(store);
            }
        }
        else {
            report = "Page saving feature is disabled.";
        }
        
        return report;
    }
    
    /**
     * Each page is paired with the first entry in completePages whose key equals the page's mapX
     * and whose pageId equals its id. Pages with no such entry are skipped. The work grows with
     * pages times entries.
     */
    public final void savePagesWithResources(
        Stage[] pages, Vector completePages, CacheEntry[] res
    ) {
        for (int i = 0; i < pages.length; i++) {
            for (int j = 0; j < completePages.size(); j++) {
                ActionHandler.PageEntry next = (ActionHandler.PageEntry) completePages.elementAt(j);
                if (next.key == pages[i].mapX && next.pageId == pages[i].id) {
                    savePage(pages[i], next, res);
                    break;
                }
            }
        }
    }
    
    /**
     * Only matching resources not yet in resourceRecords are written. If saveResources stores
     * fewer than asked, the ones it did store are deleted and the page itself is not saved.
     * Example: 3 matches, 1 already indexed, so 2 are new; if only 1 is stored, that 1 is removed
     * again and the page is skipped.
     */
    private void savePage(Stage page, ActionHandler.PageEntry dataEntry, CacheEntry[] res) {
        
        // With page saving off there are no indexes, and nothing is saved.
        if (page != null && pageSavingEnabled) {
            
            boolean sync_err = false;
            CacheEntry[] match = page.selectMatching(res);
            CacheEntry[] new_resources = null;
            if (match.length > 0) {
                Vector new_res = new Vector();
                for (int i = 0; i < match.length; i++) {
                    Integer key = new Integer(match[i].key);
                    if (!resourceRecords.containsKey(key)) {
                        new_res.addElement(match[i]);
                    }
                }
                if (!new_res.isEmpty()) {
                    new_resources = new CacheEntry[new_res.size()];
                    new_res.copyInto(new_resources);
                    int saved = saveResources(new_resources);
                    sync_err = (saved != new_resources.length);
                    if (sync_err) {
                        System.out.println(
                            "CHECK only " + saved + " of " + 
                            new_resources.length + " has been saved! " + 
                            "Can keep this page in the RMS"
                        );
                        deleteResources(new_resources);
                    }
                }
            }
            if (!sync_err) {
                // A return of 0 means the page write failed, so the resources just added for it
                // are deleted again.
                int storeId = savePageEntry(dataEntry);
                if (storeId != 0) {
                    // The page is indexed only after both its resources and its own record are
                    // stored.
                    pageRecords.put(page.getKeyString(), new Integer(storeId));
                }
                else if (new_resources != null) {
                    deleteResources(new_resources);
                }
            }
        }
    }
    
    /**
     * Maps a key string built by Stage.formatKey to a record id in the pages store; it stays null
     * when page saving is off.
     */
    private Hashtable pageRecords;
    
    /**
     * Empty string means no current page, so getKey finds nothing in pageRecords.
     */
    private String currentPageKey = "";
    
    /**
     * Slot 1 supplies the current page key (an empty slot gives ""), and every other record starts
     * with two longs that form its index key. nextRecordId moves the enumeration forward, so it is
     * stepped back (or reset when at the first element) so that nextRecord returns that same
     * record's bytes. On failure the index keeps the entries read so far; the enumeration, reader
     * and store are released in every case.
     */
    private void loadPageIndex() {
        
        RecordStore store = null;
        RecordEnumeration page_enum = null;
        SizedDataReader reader = null;
        pageRecords = new Hashtable();
        try {
            currentPageKey = readString(PAGE_TABLE, CURRENT_PAGE_IDX);
            if (currentPageKey == null) {
                currentPageKey = "";
            }
            store = RecordStore.openRecordStore(PAGE_TABLE, false);
            page_enum = store.enumerateRecords(null, null, false);
            while (page_enum.hasNextElement()) {
                int id = page_enum.nextRecordId();
                if (id == CURRENT_PAGE_IDX) {
                    continue;
                }
                if (page_enum.hasPreviousElement()) {
                    page_enum.previousRecordId();
                }
                else {
                    page_enum.reset();
                }
                ByteArrayInputStream data = new ByteArrayInputStream(page_enum.nextRecord());
                reader = new SizedDataReader(data);
                long key = reader.readLong();
                long name = reader.readLong();
                String pageId = Stage.formatKey(key, name);
                pageRecords.put(pageId, new Integer(id));
                closeReader(reader);
                reader = null;
            }
        }
        catch (Throwable anyError) {
            anyError.printStackTrace();
        }
        finally {
            if (page_enum != null) {
                page_enum.destroy();
            }
            closeReader(reader);
            closeStore(store);
        }
    }
    
    /**
     * Writes the formatted key to slot 1 of the pages store, which loadPageIndex reads at the next
     * startup. Unlike most setters here, a write error is thrown rather than returned.
     */
    public final void saveCurrentPageKey(LongPair key) throws Throwable {
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            String id = Stage.formatKey(key.major, key.minor);
            writer.out.writeShortString(id);
            Throwable error = writeRecord(
                PAGE_TABLE, CURRENT_PAGE_IDX, writer.toBytes(), false
            );
            if (error != null) {
                throw error;
            }
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    /**
     * Returns null when currentPageKey is empty or not in the page index.
     */
    public final Stage getKey() {
        return loadPage(currentPageKey);
    }
    
    /**
     * Returns null when page saving is off, the name is not indexed, or parsing fails; failures
     * are printed rather than thrown. The record's reader is wrapped in a CountingInputStream and
     * a second SizedDataReader before ActionHandler.readPage parses it.
     */
    public final Stage loadPage(String name) {
        
        Stage page = null;
        if (pageRecords != null && pageRecords.containsKey(name)) {
            SizedDataReader reader = null;
            Integer store_id = (Integer) pageRecords.get(name);
            try {
                reader = openReader(PAGE_TABLE, store_id.intValue(), false);
                CountingInputStream s = new CountingInputStream(reader, 0);
                SizedDataReader r = new SizedDataReader(s);
                ActionHandler _ah = ActionHandler.getInstance();
                page = _ah.readPage(r);
            }
            catch (Throwable anyError) {
                System.out.println(
                    "Err: Unable to load existing page " +
                    name + " from the storage."
                );
                anyError.printStackTrace();
            }
            finally {
                closeReader(reader);
            }
        }
        
        return page;
    }
    
    /**
     * Maps an Integer resource key to its record id in the resources store; null when page saving
     * is off.
     */
    private Hashtable resourceRecords;
    
    /**
     * Each record except slot 1 begins with the int key that saveResources writes first. The same
     * step-back trick as in loadPageIndex makes nextRecord return the record whose id was just
     * read. Failures are printed and keep the partial index.
     */
    private void loadResourceIndex() {
        
        RecordStore store = null;
        RecordEnumeration res_enum = null;
        SizedDataReader reader = null;
        resourceRecords = new Hashtable();
        try {
            store = RecordStore.openRecordStore(RES_TABLE, false);
            res_enum = store.enumerateRecords(null, null, false);
            while (res_enum.hasNextElement()) {
                int id = res_enum.nextRecordId();
                if (id == CURRENT_PAGE_IDX) {
                    continue;
                }
                if (res_enum.hasPreviousElement()) {
                    res_enum.previousRecordId();
                }
                else {
                    res_enum.reset();
                }
                ByteArrayInputStream data = new ByteArrayInputStream(res_enum.nextRecord());
                reader = new SizedDataReader(data);
                Integer key = new Integer(reader.readInt());
                resourceRecords.put(key, new Integer(id));
                closeReader(reader);
                reader = null;
            }
        }
        catch (Throwable anyError) {
            anyError.printStackTrace();
        }
        finally {
            if (res_enum != null) {
                res_enum.destroy();
            }
            closeReader(reader);
            closeStore(store);
        }
    }
    
    /**
     * The flag set on the result is the same one saveResources sets after storing a resource.
     * Returns null if the key is not indexed, page saving is off, or parsing fails.
     */
    public final CacheEntry loadResource(Integer key) {
        
        CacheEntry output = null;
        if (resourceRecords != null && resourceRecords.containsKey(key)) {
            SizedDataReader reader = null;
            Integer store_id = (Integer) resourceRecords.get(key);
            try {
                reader = openReader(RES_TABLE, store_id.intValue(), false);
                ActionHandler.getInstance();
                output = ActionHandler.readResource(reader);
                output.flag = true;
            }
            catch (Throwable anyError) {
                System.out.println(
                    "RMS Err: Unable to load existing resource " +
                    key + " from the RMS."
                );
                anyError.printStackTrace();
            }
            finally {
                closeReader(reader);
            }
        }
        
        return output;
    }
    
    /**
     * Order follows the Hashtable's key enumeration and is not sorted; an empty array comes back
     * when MiscUtils.isEmpty reports the index empty.
     */
    public final int[] getResourceIds() {
        int[] ids = new int[0];
        if (!MiscUtils.isEmpty(resourceRecords)) {
            ids = new int[resourceRecords.size()];
            Enumeration enm = resourceRecords.keys();
            for (int i = 0; i < ids.length; i++) {
                Integer key = (Integer) enm.nextElement();
                ids[i] = key.intValue();
            }
        }
        return ids;
    }
    
    /**
     * Each index key string is turned back into a pair by Stage.parseKey, in the Hashtable's
     * enumeration order.
     */
    public final LongPair[] getPageKeys() {
        
        LongPair[] keys = new LongPair[0];
        if (!MiscUtils.isEmpty(pageRecords)) {
            keys = new LongPair[pageRecords.size()];
            Enumeration enm = pageRecords.keys();
            for (int i = 0; i < keys.length; i++) {
                String key = (String) enm.nextElement();
                keys[i] = Stage.parseKey(key);
            }
        }
        
        return keys;
    }
    
    /**
     * True if any page or resource is indexed or data slot 11 is non-empty; a failure reading that
     * slot's size counts as no data.
     */
    public final boolean hasStoredData() {
        
        boolean has_data = false;
        try {
            has_data = (getRecordSize(DATA_TABLE, DATA_ITEM_ID_IDX) > 0);
        }
        catch (Throwable anyError) {}
        
        if (MiscUtils.isEmpty(pageRecords) && MiscUtils.isEmpty(resourceRecords) && !has_data) {
            return false;
        }
        else {
            return true;
        }
    }
    
    /**
     * Returns 0 while the record is empty. I/O failures are logged with the store and record and
     * rethrown; the reader is always closed.
     */
    private long readLong2(String storeName, int recordId) throws Throwable {
        long value = 0;
        SizedDataReader reader = null;
        try {
            reader = openReader(storeName, recordId, false);
            if (reader != null) {
                value = reader.readLong();
            }
        }
        catch (IOException error) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1001,
                describeRecord(storeName, recordId), 
                6
            );
            throw error;
        }
        finally {
            closeReader(reader);
        }
        return value;
    }
    
    /**
     * The default is turned into a byte so readByte can return it unchanged for an empty record;
     * any non-zero byte reads as true.
     */
    private boolean readBoolean(
        String storeName, int recordId, boolean dfltValue
    ) throws Throwable {
        
        byte dflt = (byte) (dfltValue ? 1 : 0);
        byte value = readByte(storeName, recordId, dflt);
        boolean flag = (value != 0 ? true : false);
        return flag;
    }
    
    /**
     * The default is returned only when the record is empty; I/O failures are logged and rethrown.
     */
    private byte readByte(String storeName, int recordId, byte dfltValue) 
    throws Throwable {

        byte value = dfltValue;
        SizedDataReader reader = null;
        try {
            reader = openReader(storeName, recordId, false);
            if (reader != null) {
                value = reader.readByte();
            }
        }
        catch (IOException error) {
            Logger.getInstance().log((byte) 1, (short) 1001, describeRecord(storeName, recordId), 6);
            throw error;
        }
        finally {
            closeReader(reader);
        }

        return value;
    }
    
    /**
     * Returns null for an empty record, which callers such as loadPageIndex turn into "".
     */
    private String readString(String storeName, int recordId) throws Throwable {

        String value = null;
        SizedDataReader reader = null;
        try {
            reader = openReader(storeName, recordId, false);
            if (reader != null) {
                value = reader.readShortString();
            }
        }
        catch (IOException error) {
            Logger.getInstance().log(
                (byte) 1, (short) 1001, describeRecord(storeName, recordId), 
                6
            );
            throw error;
        }
        finally {
            closeReader(reader);
        }
        
        return value;
    }
    
    /**
     * Stored as a single byte, 1 or 0, matching readBoolean.
     */
    private Throwable writeBoolean(
        String storeName, int recordId, boolean value
    ) {
        
        byte data = (byte) (value ? 1 : 0);
        return writeByte(storeName, recordId, data);
    }
    
    /**
     * The record is replaced with the serialized long. Failures come back as the return value, and
     * the writer is closed in every case.
     */
    private Throwable writeLong(String storeName, int recordId, long value) {
        
        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            writer.out.writeLong(value);
            error = writeRecord(storeName, recordId, writer.toBytes(), false);
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 1000, 
                describeRecord(storeName, recordId), 
                2
            );
            error = memoryError;
        }
        catch (IOException ioError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1001,
                describeRecord(storeName, recordId),
                5
            );
            error = ioError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
        return error;
    }
    
    /**
     * The record is replaced by one byte; failures are returned after logging, not thrown.
     */
    private Throwable writeByte(
        String storeName, int recordId, byte value
    ) {
        
        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            writer.out.writeByte(value);
            error = writeRecord(storeName, recordId, writer.toBytes(), false);
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 1000, 
                describeRecord(storeName, recordId), 
                2
            );
            error = memoryError;
        }
        catch (IOException ioError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1001,
                describeRecord(storeName, recordId),
                5
            );
            error = ioError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if(writer != null) {
                writer.close();
            }
        }
        return error;
    }
    
    /**
     * The record is replaced by one short-prefixed string, matching readString.
     */
    private Throwable writeString(String storeName, int recordId, String value) {
        
        Throwable error = null;
        RecordWriter writer = null;
        try {
            writer = new RecordWriter();
            writer.out.writeShortString(value);
            error = writeRecord(storeName, recordId, writer.toBytes(), false);
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1000, 
                describeRecord(storeName, recordId), 
                2
            );
            error = memoryError;
        }
        catch (IOException ioError) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 1001,
                describeRecord(storeName, recordId),
                5
            );
            error = ioError;
        }
        catch (Throwable anyError) {
            error = anyError;
        }
        finally {
            if (writer != null) {
            writer.close();
            }
        }
        return error;
    }
    
    /**
     * Each store is padded with empty records from its current count up to a fixed number of
     * slots, so existing data is kept and a second run adds nothing. On a fresh store RMS gives
     * the records ids 1, 2, and so on, so slot n ends up with id n. Example: a client store
     * holding 4 records gets 2 more, ids 5 and 6.
     */
    private void createStores() throws RecordStoreException {
        
        RecordStore store = null;
        try {
            int i;
            store = RecordStore.openRecordStore(CLIENT_TABLE, true);
            for (i = store.getNumRecords(); i < 6; i++) {
                // True only when the client store was empty, so slot 1 is created with eight zero
                // bytes that readClientId can read as 0.
                if (i + 1 == 1) {
                    store.addRecord(new byte[8], 0, 8);
                }
                else {
                    store.addRecord(null, 0, 0);
                }
            }
            store.closeRecordStore();
            store = null;
            
            store = RecordStore.openRecordStore(DATA_TABLE, true);
            for (i = store.getNumRecords(); i < 12; i++) {
                store.addRecord(null, 0, 0);
            }
            store.closeRecordStore();
            store = null;

            store = RecordStore.openRecordStore(RES_TABLE, true);
            for (i = store.getNumRecords(); i < 1; i++) {
                store.addRecord(null, 0, 0);
            }
            store.closeRecordStore();
            store = null;
            
            store = RecordStore.openRecordStore(PAGE_TABLE, true);
            for (i = store.getNumRecords(); i < 1; i++) {
                store.addRecord(null, 0, 0);
            }
            store.closeRecordStore();
            store = null;

            store = RecordStore.openRecordStore(FONTS_TABLE, true);
            for (i = store.getNumRecords(); i < 1; i++) {
                store.addRecord(null, 0, 0);
            }
            store.closeRecordStore();
            store = null;
            
            // With the cache off, its record is emptied so entries from an earlier run cannot be
            // loaded later.
            if (!isCacheEnabled()) {
                writeRecord(DATA_TABLE, DATA_CACHE_IDX, null, false);
            }
        }
        catch (RecordStoreException storeError) {
            throw storeError;
        }
        finally {
            closeStore(store);
        }
    }
    
    /**
     * A recordId of 0 adds a new record; any other id replaces that record, or with append adds to
     * its existing content. Append builds one array of old plus new size and copies the new bytes
     * after the old: 10 old and 4 new give 14 bytes, with the new ones at offsets 10 to 13. Null
     * bytes replace the record with an empty one. Errors are logged and returned as new exceptions
     * naming the store and record, never thrown, and the store is always closed.
     */
    private Throwable writeRecord(
        String storeName, int recordId, byte[] bytes, boolean append
    ) {
        
        Throwable error = null;
        RecordStore store = null;
        int oldSize;
        byte[] oldBytes;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            if (recordId != 0) {
                oldSize = store.getRecordSize(recordId);
                if (append && oldSize > 0) {
                    oldBytes = new byte[oldSize + bytes.length];
                    store.getRecord(recordId, oldBytes, 0);
                    for (int i = 0; i < bytes.length; i++) {
                        oldBytes[oldSize + i] = bytes[i];
                    }
                    bytes = oldBytes;
                }
                int recLen = (bytes != null ? bytes.length : 0);
                store.setRecord(recordId, bytes != null ? bytes : new byte[0], 0, recLen);
            }
            else {
                store.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (InvalidRecordIDException error0) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 2003, 
                describeRecord(storeName, recordId), 
                0
            );
            error = new InvalidRecordIDException(
                describeRecord(storeName, recordId)
            );
        }
        catch (RecordStoreNotFoundException error0) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 2001, 
                describeRecord(storeName, recordId), 
                0
            );
            error = new RecordStoreNotFoundException(
                describeRecord(storeName, recordId)
            );
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1000, 
                describeRecord(storeName, recordId), 
                47
            );
            error = new OutOfMemoryError(describeRecord(storeName, recordId));
        }
        catch (Throwable anyError) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 2002, 
                describeRecord(storeName, recordId) + ", error type: " + 
                anyError.toString(), 
                0
            );
            error = anyError;
        }
        finally {
            closeStore(store);
        }
        
        return error;
    }

    /**
     * Returns the id RMS assigns to the new record; content must not be null, and with upsert set
     * a missing store is created. Failures are thrown, but the store is still closed.
     */
    private int addRecord(
        String storeName, byte[] content, boolean upsert
    ) throws Throwable {

        int newRecordId = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, upsert);
            newRecordId = store.addRecord(content, 0, content.length);
        }
        finally {
        closeStore(store);
        }

        return newRecordId;
    }
    
    /**
     * Returns null for an empty record, since RecordStore.getRecord gives null when a record has
     * no data. Every reader of a fixed slot therefore treats an empty slot as "no value".
     */
    private SizedDataReader openReader(
        String storeName, int recordId, boolean upsert
    ) throws Throwable {

        SizedDataReader reader = null;
        byte[] content = readRecord(storeName, recordId, upsert);
        if (content != null && content.length > 0) {
            try {
                ByteArrayInputStream buffer;
                buffer = new ByteArrayInputStream(
                    content
                );
                reader = new SizedDataReader(buffer);
            }
            catch (OutOfMemoryError memoryError) {
                Logger.getInstance().log(
                    (byte) 1,
                    (short) 1000, 
                    describeRecord(storeName, recordId), 
                    41
                );
                throw memoryError;
            }
        }

        return reader;
    }
    
    /**
     * Errors are logged and rethrown as new exceptions carrying the store name and record id; the
     * store is closed even when the return succeeds.
     */
    private byte[] readRecord(
        String storeName, int recordId, boolean upsert
    ) throws Throwable {
        
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, upsert);
            return store.getRecord(recordId);
        }
        catch (InvalidRecordIDException error0) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 2003, 
                describeRecord(storeName, recordId), 
                0
            );
            throw new InvalidRecordIDException(
                describeRecord(storeName, recordId)
            );
        }
        catch (RecordStoreNotFoundException error0) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 2001,
                describeRecord(storeName, recordId), 
                0
            );
            throw new RecordStoreNotFoundException(
                describeRecord(storeName, recordId)
            );
        }
        catch (OutOfMemoryError memoryError) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 1000,
                describeRecord(storeName, recordId), 
                42
            );
            throw new OutOfMemoryError(
                describeRecord(storeName, recordId)
            );
        }
        finally {
            closeStore(store);
        }
    }
    
    /**
     * The same error handling as readRecord: logged, then rethrown with the store and record in
     * the message.
     */
    private int getRecordSize(String storeName, int recordId) 
    throws Throwable {
        
        int size = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            size = store.getRecordSize(recordId);
        }
        catch (InvalidRecordIDException error0) {
            Logger.getInstance().log(
                (byte) 1, 
                (short) 2003, 
                describeRecord(storeName, recordId),
                0
            );
            throw new InvalidRecordIDException(
                describeRecord(storeName, recordId)
            );
        }
        catch (RecordStoreNotFoundException error0) {
            Logger.getInstance().log(
                (byte) 1,
                (short) 2001, 
                describeRecord(storeName, recordId), 
                0
            );
            throw new RecordStoreNotFoundException(
                describeRecord(storeName, recordId)
            );
        }
        finally {
            closeStore(store);
        }

        return size;
    }
    
    /**
     * For example ("DataTable", 7) gives "store name: DataTable, rec id: 7".
     */
    private static String describeRecord(String storeName, int recordId) {
        return "store name: " + storeName + ", " + 
            "rec id: " + recordId;
    }
    
    /**
     * A store that does not exist is skipped quietly; the store is then recreated with initialSize
     * empty records. All other failures are only printed.
     */
    private void resetStore(String storeName, int initialSize) {
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException ignored) {}
        catch (Throwable anyError) {
            System.out.print(
                "Unable to delete " +
                storeName + " recored store!"
            );
            anyError.printStackTrace();
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            for (int i = store.getNumRecords(); i < initialSize; i++) {
                store.addRecord(null, 0, 0);
            }
            closeStore(store);
            store = null;
        }
        catch (Throwable anyError) {
            anyError.printStackTrace();
            System.out.print(
                "Unable to create " +
                storeName + " recored store!"
            );
        }
        finally {
            closeStore(store);
        }
    }

    /**
     * Both indexes are emptied in memory and both stores are recreated with just their reserved
     * slot 1, so the on-disk stores and the indexes stay in step.
     */
    public final void clearStoredPages() {
        // delete from the RMS
        if (resourceRecords != null) {
            resourceRecords.clear();
        }
        resetStore(RES_TABLE, 1);
        currentPageKey = "";
        if (pageRecords != null) {
            pageRecords.clear();
        }
        resetStore(PAGE_TABLE, 1);
    }
    
    /**
     * Every store listed by RecordStore.listRecordStores is deleted, and each failure is printed
     * without stopping the loop. createStores then rebuilds the fixed slots, and the in-memory
     * client values, client id, indexes and current page key are reset to match.
     */
    public final void deleteAllStores() throws RecordStoreException {
        String[] list = RecordStore.listRecordStores();
        for (int i = 0; i < list.length; i++) {
            try {
                System.out.println("Deleting " + list[i] + " RS.");
                RecordStore.deleteRecordStore(list[i]);
            }
            catch (RecordStoreException cantDelete) {
                cantDelete.printStackTrace();
            }
        }
        createStores();
        clientValues.clear();
        clientId = 0;
        if (resourceRecords != null) {
            resourceRecords.clear();
        }
        if (pageRecords != null) {
            pageRecords.clear();
        }
        currentPageKey = "";
    }
    
    /**
     * A page key already indexed is overwritten in place; a new key gets a new record, which is
     * added to the index. Any failure returns 0, a value RMS never gives as a record id, so
     * callers treat 0 as failure.
     */
    private int savePageEntry(ActionHandler.PageEntry entry)  {
        Throwable error = null;
        int storeId = 0;
        String pageId = Stage.formatKey(entry.key, entry.pageId);
        if (pageRecords.containsKey(pageId)) {
            storeId = ((Integer) pageRecords.get(pageId)).intValue();
            error = writeRecord(PAGE_TABLE, storeId, entry.data, false);
        }
        else {
            try {
                storeId = addRecord(
                    PAGE_TABLE, 
                    entry.data, 
                    false
                );
                pageRecords.put(
                    pageId, 
                    new Integer(storeId)
                );
            }
            catch (Throwable anyError) {
                error = anyError;
            }
        }
        if (error != null) {
            System.out.println("Failed to update/save page in storage:" + error);
            storeId = 0;
        }
        
        return storeId;
    }
    
    /**
     * Each new resource becomes one record: its int key, then its int-prefixed bytes, the layout
     * loadResourceIndex reads. The store is opened once for the whole loop. The first failure ends
     * the loop, so the count tells the caller how many of the array were stored; for example, if
     * the second of three fails, 1 is returned. Keys already indexed are skipped.
     */
    private int saveResources(CacheEntry[] res) {
        
        int saved = 0;
        if (pageSavingEnabled && !MiscUtils.isEmpty(res)) {
            RecordStore store = null;
            RecordWriter writer = null;
            try {
                store = RecordStore.openRecordStore(RES_TABLE, false);
                for (int i = 0; i < res.length; i++) {
                    Integer key = new Integer(res[i].key);
                    if (!resourceRecords.containsKey(key)) {
                        writer = new RecordWriter();
                        writer.out.writeInt(res[i].key);
                        writer.out.writeIntSizedBytes(res[i].data);
                        byte[] data = writer.toBytes();
                        // The buffer is released before the store write, so only the finished byte
                        // array is held while the record is added.
                        writer.close();
                        writer = null;
                        int storeId = store.addRecord(data, 0, data.length);
                        resourceRecords.put(key, new Integer(storeId));
                        res[i].flag = true;
                        saved++;
                    }
                }
            }
            catch (Throwable anyError) {
                anyError.printStackTrace();
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
                closeStore(store);
            }
        }
        
        return saved;
    }
    
    /**
     * Only keys present in resourceRecords are deleted. Each record is removed from the store and
     * then from the index; a failed delete is printed and that key stays indexed. If the store
     * cannot be opened, nothing changes.
     */
    private void deleteResources(CacheEntry[] res) {
        if (res != null) {
            Vector keys = new Vector();
            Vector values = new Vector();
            for (int i = 0; i < res.length; i++) {
                Integer key = new Integer(res[i].key);
                if (resourceRecords.containsKey(key)) {
                    keys.addElement(key);
                    values.addElement(resourceRecords.get(key));
                }
            }
            if (!values.isEmpty()) {
                RecordStore store = null;
                try {
                    store = RecordStore.openRecordStore(RES_TABLE, false);
                }
                catch (Throwable anyError) {
                }
                
                if (store != null) {
                    for (int i = 0; i < values.size(); i++) {
                        try {
                            int storeId = ((Integer) values.elementAt(i)).intValue();
                            store.deleteRecord(storeId);
                            resourceRecords.remove(keys.elementAt(i));
                        }
                        catch (Throwable err) {
                            err.printStackTrace();
                            System.out.println("CHECK Unable to delete recored!");
                        }
                    }
                    closeStore(store);
                }
            }
        }
    }

    /**
     * Close failures are ignored; the method always returns null.
     */
    private static RecordStore closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (RecordStoreException closeErr) {}
        }
        return null;
    }
    
    /**
     * Any failure while closing is ignored.
     */
    private static void closeReader(SizedDataReader reader) {
        if (reader != null) {
            try {
                reader.close();
            }
            catch (Throwable anyError) {}
        }
    }

}
