/*
 * Serialises client records field by field into a PrefixedDataWriter. A reader must take fields in
 * exactly this order, and some fields appear only from a given PageClient.protocolVersion.
 * writeInfo and writeTags write a group count, then each present group headed by its id short, and
 * writeTags also gives a byte size. writeItem and writeBlock are instance methods reached through
 * the lazily created singleton; the rest are static.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

public final class DataWriter {

    public static DataWriter instance;

    public static DataWriter getInstance() {
        if (instance == null) {
            instance = new DataWriter();
        }
        return instance;
    }

    /**
     * Optional groups carry no explicit presence flag: their id short marks them. The count is the
     * optional groups present plus the two fixed groups 1 and 3, so tooltip and menu present give
     * 4.
     */
    public static void writeInfo(PrefixedDataWriter writer, ThemeProperties properties) throws IOException {
        writer.writeLong(properties.appId);
        boolean[] arr = {
            properties.tooltipPropExist,
            properties.messageBoxPropExist,
            properties.softkeysPanelPropExist,
            properties.menuPropExist,
            properties.progressBarPanelPropExist
        };
        int groupCount = 0;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i]) {
                groupCount++;
            }
        }
        groupCount += 2;
        writer.writeShort((short) groupCount);
        int groupSize = 1;
        writer.writeShort((short) groupSize);
        writer.writeShortString(properties.name);
        writer.writeShortString(properties.locale);
        writer.writeFlag(properties.useStaticPages);
        groupSize = 3;
        // Group 3 holds nine ints. Group 4 is the only group here ending with a flag.
        writer.writeShort((short) groupSize);
        writer.writeInt(properties.textColor);
        writer.writeInt(properties.textShadowColor);
        writer.writeInt(properties.rolloverTextColor);
        writer.writeInt(properties.bgUpperColor);
        writer.writeInt(properties.bgLowerColor);
        writer.writeInt(properties.boarderColor);
        writer.writeInt(properties.itemFocusColor);
        writer.writeInt(properties.foreColor);
        writer.writeInt(properties.backColor);
        if (properties.tooltipPropExist) {
            groupSize = 4;
            writer.writeShort((short) groupSize);
            writer.writeInt(properties.tooltipTextColor);
            writer.writeInt(properties.tooltipRolloverTextColor);
            writer.writeInt(properties.tooltipBgUpperColor);
            writer.writeInt(properties.tooltipBgLowerColor);
            writer.writeInt(properties.tooltipBoarderColor);
            writer.writeFlag(properties.tooltipHasShade);
        }
        if (properties.messageBoxPropExist) {
            groupSize = 5;
            writer.writeShort((short) groupSize);
            writer.writeInt(properties.messageBoxTextColor);
            writer.writeInt(properties.messageBoxTextShadowColor);
            writer.writeInt(properties.messageBoxBgUpperColor);
            writer.writeInt(properties.messageBoxBgLowerColor);
        }
        if (properties.softkeysPanelPropExist) {
            groupSize = 6;
            writer.writeShort((short) groupSize);
            writer.writeInt(properties.softkeysPanelTextColor);
            writer.writeInt(properties.softkeysPanelTextShadowColor);
            writer.writeInt(properties.softkeysPanelBgUpperColor);
            writer.writeInt(properties.softkeysPanelBgLowerColor);
        }
        if (properties.menuPropExist) {
            groupSize = 7;
            writer.writeShort((short) groupSize);
            writer.writeInt(properties.menuTextColor);
            writer.writeInt(properties.menuBgUpperColor);
            writer.writeInt(properties.menuBgLowerColor);
            writer.writeInt(properties.menuBoarderColor);
            writer.writeInt(properties.menuFocusItemColor);
        }
        if (properties.progressBarPanelPropExist) {
            groupSize = 8;
            writer.writeShort((short) groupSize);
            writer.writeInt(properties.progressBarPanelBgUpperColor);
            writer.writeInt(properties.progressBarPanelBgLowerColor);
            writer.writeInt(properties.progressBarPanelBarForeColor);
            writer.writeInt(properties.progressBarPanelBarBackColor);
        }
    }

    public static void writeEmpty(PrefixedDataWriter writer) throws IOException {
        writer.writeLong(-1L);
    }

    public static void writeZero(PrefixedDataWriter writer) throws IOException {
        writer.writeLong(0L);
    }

    /**
     * Writes two shorts, a long and two more shorts, in the parameter order.
     */
    public static void writeRect(PrefixedDataWriter writer, short width, short height, long points, short boxWidth, short boxHeight) throws IOException {
        writer.writeShort(width);
        writer.writeShort(height);
        writer.writeLong(points);
        writer.writeShort(boxWidth);
        writer.writeShort(boxHeight);
    }

    /**
     * The count is one per non-null section. Section 3 states its byte size as 2 + length * 4, one
     * count short plus two shorts per entry, so 5 entries give 22. Keys and values must be
     * Integers, or the casts throw.
     */
    public static void writeTags(PrefixedDataWriter writer, AdSection info) throws IOException {
        short count = 0;
        if (info.properties != null) {
            count = 1;
        }
        if (info.bounds != null) {
            count++;
        }
        writer.writeShort(count);
        Enumeration enumeration;
        Enumeration values;
        short length;
        int groupSize;
        if (info.properties != null) {
            groupSize = 3;
            writer.writeShort((short) groupSize);
            length = (short) info.properties.size();
            groupSize = 2 + length * 4;
            writer.writeShort((short) groupSize);
            writer.writeShort(length);
            enumeration = info.properties.keys();
            values = info.properties.elements();

            // Each pair is written value first, then key, using the i-th element of elements() and
            // keys(). shortValue keeps the low 16 bits, so 70000 is written as 4464.
            for (int i = 0; i < length; i++) {
                short val = ((Integer) values.nextElement()).shortValue();
                writer.writeShort(val);
                val = ((Integer) enumeration.nextElement()).shortValue();
                writer.writeShort(val);
            }
        }
        if (info.bounds != null) {
            // Section 11 is four shorts, hence size 8: column, row, width, height.
            groupSize = 11;
            writer.writeShort((short) groupSize);
            groupSize = 8;
            writer.writeShort((short) groupSize);

            writer.writeShort(info.bounds.position.col);
            writer.writeShort(info.bounds.position.row);
            writer.writeShort(info.bounds.size.maxX);
            writer.writeShort(info.bounds.size.maxY);
        }
    }

    /**
     * Field order is fixed: position, size, the device fields, the timestamps, order, the
     * soft-key answer, then payload.
     */
    public final void writeItem(PrefixedDataWriter writer, ItemRecord target) throws IOException {
        DataWriter.writeBounds(writer, target.deviceInfo.normalSize);
        DataWriter.writeBounds(writer, target.deviceInfo.fullSize);
        writer.writeString(target.deviceInfo.name);
        writer.writeString(target.deviceInfo.model);
        writer.writeInt(target.deviceInfo.flushTime);
        writer.writeInt(target.deviceInfo.decodeTime);
        writer.writeInt(target.deviceInfo.lineTime);
        writer.writeInt(target.deviceInfo.fillTime);
        writer.writeInt(target.deviceInfo.allocTime);
        writer.writeInt(target.deviceInfo.imageDrawTime);
        writer.writeFlag(target.deviceInfo.gifTransparent);
        writer.writeLong(target.availableMemory);
        writer.writeLong(target.memoryReserve);
        writer.writeInt(target.loopMillis);
        writer.writeFlag(target.softkeysReversed);
        writer.writeIntSizedBytes(target.payload);
    }

    /**
     * Only the width and height of a Bounds are written.
     */
    private static void writeBounds(PrefixedDataWriter writer, Bounds bounds) throws IOException {
        writer.writeShort(bounds.maxX);
        writer.writeShort(bounds.maxY);
    }

    /**
     * A single zero short, the same as an empty group count.
     */
    public static void writeNone(PrefixedDataWriter writer) throws IOException {
        writer.writeShort(0);
    }

    public static void writeCounter(ViewState counter, PrefixedDataWriter writer) throws IOException {
        writer.writeInt(counter.pageCount);
        writer.writeFlag(counter.hasNext);
        writer.writeFlag(counter.hasPrevious);
    }

    public final void writeBlock(ImageComponent component, PrefixedDataWriter writer) throws IOException {
        // From protocol 20 on, each image's source string precedes its size; protocol 19 writes
        // just four shorts.
        if (PageClient.protocolVersion >= 20) {
            writer.writeShortString(component.normalSource);
        }
        DataWriter.writeBounds(writer, component.normalImage);
        if (PageClient.protocolVersion >= 20) {
            writer.writeShortString(component.pressedSource);
        }
        DataWriter.writeBounds(writer, component.pressedImage);
    }

    public static void writeLabel(BaseItem item, PrefixedDataWriter writer) throws IOException {
        writer.writeString(item.itemId);
        // The font size field is written only from protocol 17 on.
        if (PageClient.protocolVersion >= 17) {
            writer.writeInt(item.textStyle.target.fontSize);
        }
    }

    public static void writeLink(AdLink link, PrefixedDataWriter writer) throws IOException {
        writer.writeByte(link.actionType);
        writer.writeLong(link.targetId);
        writer.writeLong(link.componentId);
        writer.writeString(link.url);
        writer.writeString(link.xml);
    }

    /**
     * Always throws ClientException.
     */
    public static void notImplemented() {
        throw new ClientException("Not yet implemented");
    }

    public static void notImplementedYet() {
        throw new ClientException("Not yet implemented");
    }

    private static void writeImageState(PrefixedDataWriter writer, ImageState state) throws IOException {
        writer.writeInt(state.resourceId);
        writer.writeByte(state.scale);
        writer.writeFlag(state.loaded);
        // Ends with an int-sized byte block given null in place of image data.
        writer.writeIntSizedBytes(null);
    }
}
