package unnamed;

/**
 * The device record: what the probe found, saved to RMS by DataWriter.writeItem and sent in the
 * profile request. availableMemory and memoryReserve hold the memory estimate and reserve (see
 * SystemUtil.getAvailableMemory/getMemoryReserve), loopMillis the LoopTimer result.
 */
public final class ItemRecord {
    public DeviceInfo deviceInfo;
    public long availableMemory;
    public long memoryReserve;
    public int loopMillis;
    public boolean softkeysReversed;
    public byte[] payload;
}
