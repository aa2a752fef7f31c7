package unnamed;

/**
 * The device record: what the probe found, saved to RMS by DataWriter.writeItem and sent in the
 * profile request. startTime and endTime hold the memory estimate and reserve (see
 * SystemUtil.getTimeMillis/getNanoTime), loopMillis the LoopTimer result.
 */
public final class ItemRecord {
    public DeviceInfo deviceInfo;
    public long startTime;
    public long endTime;
    public int loopMillis;
    public boolean softkeysReversed;
    public byte[] payload;
}
