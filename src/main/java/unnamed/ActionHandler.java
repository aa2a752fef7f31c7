package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads what the page server sends and what RmsStore keeps: the mirror of RequestBuilder and
 * DataWriter. All numbers are big-endian; strings and byte arrays are SizedDataReader's.
 *
 * Response: long -1 (hasNext), Metrics (readMetrics), ResponseStatus (readStatus), body, long 0
 * (skipTrailer). A page is long appId, long pageId and one element tree (readPage); an element is
 * short type, long id, short x, y, width, height (0 keeps the element's own), byte row, byte flags (1 visible, 2 enabled,
 * 4 focusable), str16 name, str16 typeName, the action definitions (readEvents), then what the element's own loadFromStream reads, then
 * for a container short count and the children.
 */
public final class ActionHandler {

    private static ActionHandler instance;

    /**
     * Items collected by readOptions/readCarousel for the element being read; reset() empties it.
     */
    private static Vector scratch = new Vector();

    /**
     * Set by ResponseParser for the pages response whose pages are to be saved; readStages then
     * adds one PageEntry with the raw bytes of each page read.
     */
    public Vector pendingStages;

    /**
     * The raw bytes of one page as received, with its key (app id, page id).
     */
    public static final class PageEntry {
        public long key;
        public long pageId;
        public byte[] data;

        public PageEntry(long key, long pageId, byte[] data) {
            this.key = key;
            this.pageId = pageId;
            this.data = data;
        }
    }

    public static ActionHandler getInstance() {
        if (instance == null) {
            instance = new ActionHandler();
        }
        return instance;
    }

    /**
     * Clears what an earlier element left in the shared item list.
     */
    public static void reset() {
        scratch.removeAllElements();
    }

    /**
     * Reads the response prefix. The end of the stream means no more responses.
     */
    public static boolean hasNext(SizedDataReader reader) throws IOException {
        try {
            return reader.readLong() == -1L;
        } catch (EOFException e) {
            return false;
        }
    }

    /**
     * short requestId, short type, long sessionKey, short 0, short protocol, long appId,
     * long app-update timestamp: the request frame header echoed.
     */
    public static Metrics readMetrics(SizedDataReader reader) throws IOException {
        Metrics head = new Metrics();
        head.sizeX = reader.readShort();
        head.colorValue = reader.readShort();
        head.timeStamp = reader.readLong();
        reader.readShort();
        head.sizeY = reader.readShort();
        head.duration = reader.readLong();
        head.deadline = reader.readLong();
        return head;
    }

    public static ResponseStatus readStatus(SizedDataReader reader) throws IOException {
        ResponseStatus status = new ResponseStatus();
        status.code = reader.readShort();
        status.message = reader.readShortString();
        return status;
    }

    public static void readStyleInto(SizedDataReader reader, Style style) throws IOException {
        style.kind = reader.readByte();
        style.selected = reader.readFlag();
        style.enabled = reader.readFlag();
    }

    public static void skipTrailer(SizedDataReader reader) throws IOException {
        reader.readLong();
    }

    /**
     * Inverse of DataWriter.writeInfo after its leading app id: a group count, then groups each
     * led by its tag. Groups carry no length, so an unknown tag stops the read.
     */
    public static void readThemeProperties(SizedDataReader reader, ThemeProperties tp) throws IOException {
        int groups = reader.readShort();
        for (int i = 0; i < groups; i++) {
            short tag = reader.readShort();
            switch (tag) {
                case 1:
                    tp.name = reader.readShortString();
                    tp.locale = reader.readShortString();
                    tp.useStaticPages = reader.readFlag();
                    break;
                case 3:
                    tp.textColor = reader.readInt();
                    tp.textShadowColor = reader.readInt();
                    tp.rolloverTextColor = reader.readInt();
                    tp.bgUpperColor = reader.readInt();
                    tp.bgLowerColor = reader.readInt();
                    tp.boarderColor = reader.readInt();
                    tp.itemFocusColor = reader.readInt();
                    tp.foreColor = reader.readInt();
                    tp.backColor = reader.readInt();
                    break;
                case 4:
                    tp.tooltipPropExist = true;
                    tp.tooltipTextColor = reader.readInt();
                    tp.tooltipRolloverTextColor = reader.readInt();
                    tp.tooltipBgUpperColor = reader.readInt();
                    tp.tooltipBgLowerColor = reader.readInt();
                    tp.tooltipBoarderColor = reader.readInt();
                    tp.tooltipHasShade = reader.readFlag();
                    break;
                case 5:
                    tp.messageBoxPropExist = true;
                    tp.messageBoxTextColor = reader.readInt();
                    tp.messageBoxTextShadowColor = reader.readInt();
                    tp.messageBoxBgUpperColor = reader.readInt();
                    tp.messageBoxBgLowerColor = reader.readInt();
                    break;
                case 6:
                    tp.softkeysPanelPropExist = true;
                    tp.softkeysPanelTextColor = reader.readInt();
                    tp.softkeysPanelTextShadowColor = reader.readInt();
                    tp.softkeysPanelBgUpperColor = reader.readInt();
                    tp.softkeysPanelBgLowerColor = reader.readInt();
                    break;
                case 7:
                    tp.menuPropExist = true;
                    tp.menuTextColor = reader.readInt();
                    tp.menuBgUpperColor = reader.readInt();
                    tp.menuBgLowerColor = reader.readInt();
                    tp.menuBoarderColor = reader.readInt();
                    tp.menuFocusItemColor = reader.readInt();
                    break;
                case 8:
                    tp.progressBarPanelPropExist = true;
                    tp.progressBarPanelBgUpperColor = reader.readInt();
                    tp.progressBarPanelBgLowerColor = reader.readInt();
                    tp.progressBarPanelBarForeColor = reader.readInt();
                    tp.progressBarPanelBarBackColor = reader.readInt();
                    break;
                default:
                    throw new IOException("Unknown properties group " + tag);
            }
        }
    }

    /**
     * int key, int-sized data: one resource, on the wire and in its RMS record.
     */
    public static CacheEntry readResource(SizedDataReader reader) throws IOException {
        int key = reader.readInt();
        return new CacheEntry(key, reader.readIntSizedBytes());
    }

    /**
     * Inverse of DataWriter.writeLink.
     */
    public static void readLink(AdLink link, SizedDataReader reader) throws IOException {
        link.actionType = reader.readByte();
        link.targetId = reader.readLong();
        link.componentId = reader.readLong();
        link.url = reader.readString();
        link.xml = reader.readString();
        if (!MiscUtils.isEmpty(link.xml)) {
            link.adMode = 1;
        }
    }

    /**
     * Menu item: str32 label, str32 value, flag checked, flag toggleable.
     */
    public static void readSetting(BoolSetting item, SizedDataReader reader) throws IOException {
        item.label = reader.readString();
        item.value = reader.readString();
        item.enabledValue = reader.readFlag();
        item.toggleable = reader.readFlag();
    }

    /**
     * Select options: str32 default value, short count, then str32 title and str32 value each.
     */
    public static void readOptions(SelectField field, SizedDataReader reader) throws IOException {
        field.defaultValue = reader.readString();
        int count = reader.readShort();
        for (int i = 0; i < count; i++) {
            OptionItem option = new OptionItem();
            option.title = reader.readString();
            option.value = reader.readString();
            scratch.addElement(option);
        }
        OptionItem[] options = new OptionItem[scratch.size()];
        scratch.copyInto(options);
        scratch.removeAllElements();
        field.optionList.options = options;
        // The default is the committed value too, so caching the page keeps it.
        if (!MiscUtils.isEmpty(field.defaultValue)) {
            field.selected = field.committed = field.defaultValue;
        }
    }

    /**
     * Media: byte type, str32 url, int volume, flag looping, flag pausable, long id of the status
     * component.
     */
    public static void readMedia(MediaPlayerItem item, SizedDataReader reader) throws IOException {
        item.player.requested.type = reader.readByte();
        item.player.requested.url = reader.readString();
        item.player.volume = reader.readInt();
        item.player.looping = reader.readFlag();
        item.pausable = reader.readFlag();
        item.statusComponentId = reader.readLong();
    }

    /**
     * Carousel: short maxVisible, short centre image width and height, short side image width and
     * height, flag fadeEnabled, short reflectionHeight, short reflectionGap,
     * flag fixedSpacing, str32 initialName, short count, then per item str32 name, byte alignment
     * and three images (int resourceId, byte scale, flag loaded, int-sized image bytes).
     */
    public final void readCarousel(SlotCarousel carousel, SizedDataReader reader) throws IOException {
        carousel.maxVisible = reader.readShort();
        carousel.centerSize.maxX = reader.readShort();
        carousel.centerSize.maxY = reader.readShort();
        carousel.sideSize.maxX = reader.readShort();
        carousel.sideSize.maxY = reader.readShort();
        carousel.fadeEnabled = reader.readFlag();
        carousel.reflectionHeight = reader.readShort();
        carousel.reflectionGap = reader.readShort();
        carousel.fixedSpacing = reader.readFlag();
        carousel.initialName = reader.readString();
        int count = reader.readShort();
        for (int i = 0; i < count; i++) {
            SlotItem item = new SlotItem();
            item.name = reader.readString();
            item.alignment = reader.readByte();
            item.centerImage = readImageState(reader);
            item.sideImage = readImageState(reader);
            item.overlayImage = readImageState(reader);
            scratch.addElement(item);
        }
        SlotItem[] items = new SlotItem[scratch.size()];
        scratch.copyInto(items);
        scratch.removeAllElements();
        carousel.items = items;
    }

    private static ImageState readImageState(SizedDataReader reader) throws IOException {
        ImageState state = new ImageState();
        state.resourceId = reader.readInt();
        state.scale = reader.readByte();
        state.loaded = reader.readFlag();
        byte[] data = reader.readIntSizedBytes();
        if (data != null) {
            state.image = Image.createImage(data, 0, data.length);
        }
        return state;
    }

    /**
     * Inverse of DataWriter.writeCounter: int pageCount, flag hasNext, flag hasPrevious.
     */
    public final void readState(ViewState state, SizedDataReader reader) throws IOException {
        state.pageCount = reader.readInt();
        state.hasNext = reader.readFlag();
        state.hasPrevious = reader.readFlag();
    }

    /**
     * List rows: short count, then per row str32 key, flag flagged, int-sized content that the
     * list's item panel reads with loadFromStream.
     */
    public final ArrayElement[] loadItems(SizedDataReader reader) throws IOException {
        int count = reader.readShort();
        ArrayElement[] items = new ArrayElement[count];
        for (int i = 0; i < count; i++) {
            items[i] = new ArrayElement();
            items[i].key = reader.readString();
            items[i].flagged = reader.readFlag();
            items[i].content = SizedDataReader.wrap(reader.readIntSizedBytes());
        }
        return items;
    }

    /**
     * short count, then pages. When pendingStages is set, the bytes of each page are captured
     * from the CountingInputStream under the reader and kept as a PageEntry.
     */
    public final Stage[] readStages(SizedDataReader reader) throws IOException {
        int count = reader.readShort();
        Stage[] stages = new Stage[count];
        for (int i = 0; i < count; i++) {
            if (pendingStages != null) {
                CountingInputStream cis = (CountingInputStream) reader.stream;
                cis.startCapture();
                stages[i] = readPage(reader);
                pendingStages.addElement(new PageEntry(stages[i].mapX, stages[i].id, cis.stopCapture(true)));
            } else {
                stages[i] = readPage(reader);
            }
        }
        return stages;
    }

    /**
     * long appId, long pageId, then the page's element tree, whose root is a stage (type 9).
     */
    public final Stage readPage(SizedDataReader reader) throws IOException {
        long appId = reader.readLong();
        long pageId = reader.readLong();
        Component root = readElement(reader, null);
        if (!(root instanceof Stage)) {
            throw new IOException("Page " + appId + "." + pageId + " is not a stage");
        }
        Stage stage = (Stage) root;
        stage.mapX = appId;
        stage.id = pageId;
        return stage;
    }

    private Component readElement(SizedDataReader reader, Component parent) throws IOException {
        short type = reader.readShort();
        Component element = createElement(type, parent);
        element.id = reader.readLong();
        element.bounds.position.col = reader.readShort();
        element.bounds.position.row = reader.readShort();
        short width = reader.readShort();
        short height = reader.readShort();
        // A size of 0 keeps the element's own, e.g. the stage's screen size.
        if (width != 0) {
            element.bounds.size.maxX = width;
        }
        if (height != 0) {
            element.bounds.size.maxY = height;
        }
        element.row = reader.readByte();
        byte flags = reader.readByte();
        element.visible = (flags & 1) != 0;
        element.enabled = (flags & 2) != 0;
        element.focusable = (flags & 4) != 0;
        element.name = reader.readShortString();
        element.typeName = reader.readShortString();
        element.events = readEvents(reader);
        element.loadFromStream(reader);
        // Children come after the element's own part, so a container's loadChildren has none yet.
        int count = reader.readShort();
        ComponentContainer container = null;
        if (element instanceof ComponentContainer) {
            container = (ComponentContainer) element;
        } else if (element instanceof Widget && count > 0) {
            // A list's children are the row template its item panel holds.
            container = ((Widget) element).itemPanel = new SeparatorPanel((Widget) element);
        } else if (count > 0) {
            throw new IOException("Component type " + type + " has no children");
        }
        for (int i = 0; i < count; i++) {
            container.addChild(readElement(reader, container));
        }
        return element;
    }

    /**
     * A check box is an image (type 2) whose typeName is "checkbox".
     */
    private static Component createElement(short type, Component parent) throws IOException {
        switch (type) {
            case 1: return new BaseItem(parent);
            case 2: return new ImageComponent(parent);
            case 3: return new AdLink(parent);
            case 4: return new SelectField(parent);
            case 5: return new Widget(parent);
            case 6: return new TextInputItem(parent);
            case 7: return new ComponentContainer(parent, true);
            case 8: return new TickerScreen(parent);
            case 9: return new Stage();
            case 10: return new ContentScreen();
            case 12: return new SlotCarousel(parent);
            case 14: return new MediaPlayerItem(parent);
            case 17: return new BoolSetting(parent);
            default: throw new IOException("Unknown component type " + type);
        }
    }

    /**
     * short count, then resources as readResource reads them.
     */
    public final CacheEntry[] readCacheEntries(SizedDataReader reader) throws IOException {
        int count = reader.readShort();
        CacheEntry[] entries = new CacheEntry[count];
        for (int i = 0; i < count; i++) {
            entries[i] = readResource(reader);
        }
        return entries;
    }

    /**
     * Inverse of DataWriter.writeTags: groups of short tag, short byte length, data; unknown
     * tags are skipped.
     */
    public final AdSection readAdSection(SizedDataReader reader) throws IOException {
        AdSection section = new AdSection();
        int groups = reader.readShort();
        for (int i = 0; i < groups; i++) {
            short tag = reader.readShort();
            int length = reader.readShort();
            if (tag == 3) {
                int count = reader.readShort();
                section.properties = new Hashtable();
                for (int j = 0; j < count; j++) {
                    short value = reader.readShort();
                    short key = reader.readShort();
                    section.properties.put(new Integer(key), new Integer(value));
                }
            } else if (tag == 11) {
                section.bounds = new Rect();
                section.bounds.position.col = reader.readShort();
                section.bounds.position.row = reader.readShort();
                section.bounds.size.maxX = reader.readShort();
                section.bounds.size.maxY = reader.readShort();
            } else {
                reader.skipBytes(length);
            }
        }
        return section;
    }

    /**
     * Bitmap fonts, from the server, from RMS and from /fonts.res: short count of ranges; per
     * range int start, int length, byte kind, byte baseline, short count of sizes; per size short
     * code, int flags and three styles; per style a flag, and if set int-sized PNG strip, short
     * glyph count, per glyph short offset, byte width, float extra, then short height and short
     * underline offset.
     */
    public final CharRange[] readFonts(SizedDataReader reader) throws IOException {
        int count = reader.readShort();
        CharRange[] ranges = new CharRange[count];
        for (int i = 0; i < count; i++) {
            CharRange range = ranges[i] = new CharRange();
            range.start = reader.readInt();
            range.length = reader.readInt();
            range.kind = reader.readByte();
            range.flag = reader.readByte();
            range.items = new CharSet[reader.readShort()];
            for (int j = 0; j < range.items.length; j++) {
                CharSet set = range.items[j] = new CharSet();
                set.code = reader.readShort();
                set.flags = reader.readInt();
                for (int k = 0; k < set.glyphs.length; k++) {
                    if (!reader.readFlag()) {
                        set.glyphs[k] = null;
                        continue;
                    }
                    FontData data = set.glyphs[k];
                    data.imageData = reader.readIntSizedBytes();
                    int glyphs = reader.readShort();
                    data.offsets = new short[glyphs];
                    data.widths = new byte[glyphs];
                    data.extras = new float[glyphs];
                    for (int g = 0; g < glyphs; g++) {
                        data.offsets[g] = reader.readShort();
                        data.widths[g] = reader.readByte();
                        data.extras[g] = reader.readFloat();
                    }
                    data.height = reader.readShort();
                    data.underlineOffset = reader.readShort();
                }
            }
        }
        return ranges;
    }

    /**
     * An element's action definitions: short count, then per event kind: short kind, long
     * recordId, flag enabled, flag visible, str16 label (the text shown while it is applied),
     * short count of Message templates (short id, short type, long value, bytes32 data), short
     * count of Records (long key, short kind, flag flagged). Every record sent for the event gets
     * the templates, filled in, as its children.
     */
    public static ResourceEntry[] readEvents(SizedDataReader reader) throws IOException {
        int count = reader.readShort();
        if (count <= 0) {
            return null;
        }
        ResourceEntry[] events = new ResourceEntry[count];
        for (int i = 0; i < count; i++) {
            ResourceEntry entry = events[i] = new ResourceEntry();
            entry.kind = reader.readShort();
            entry.recordId = reader.readLong();
            entry.enabled = reader.readFlag();
            entry.visible = reader.readFlag();
            entry.label = reader.readShortString();
            entry.items = new Message[reader.readShort()];
            for (int j = 0; j < entry.items.length; j++) {
                Message item = entry.items[j] = new Message();
                item.id = reader.readShort();
                item.type = reader.readShort();
                item.value = reader.readLong();
                item.data = reader.readIntSizedBytes();
                if (item.type == ConnectionHost.MESSAGE_PARAM && item.data != null) ClientParams.prepareParam(item.data);
            }
            entry.entries = new Record[reader.readShort()];
            for (int j = 0; j < entry.entries.length; j++) {
                Record record = entry.entries[j] = new Record();
                record.key = reader.readLong();
                record.kind = reader.readShort();
                record.flagged = reader.readFlag();
            }
        }
        return events;
    }

    /**
     * short count, then per element changed: long id, flag definition, bytes32 data.
     */
    public final Chunk[] readChunks(SizedDataReader reader) throws IOException {
        Chunk[] chunks = new Chunk[reader.readShort()];
        for (int i = 0; i < chunks.length; i++) {
            Chunk chunk = chunks[i] = new Chunk();
            chunk.id = reader.readLong();
            chunk.definition = reader.readFlag();
            chunk.data = reader.readIntSizedBytes();
        }
        return chunks;
    }

    /**
     * short count, then per timed action: long recordId, int delay in seconds, flag repeat.
     */
    public final TimedSample[] readTimedSamples(SizedDataReader reader) throws IOException {
        TimedSample[] samples = new TimedSample[reader.readShort()];
        for (int i = 0; i < samples.length; i++) {
            TimedSample sample = samples[i] = new TimedSample();
            sample.recordId = reader.readLong();
            sample.delay = reader.readInt();
            sample.repeat = reader.readFlag();
        }
        return samples;
    }

    /**
     * Inverse of DataWriter.writeItem.
     */
    public final ItemRecord readItemRecord(SizedDataReader reader) throws IOException {
        ItemRecord record = new ItemRecord();
        record.deviceInfo = new DeviceInfo();
        record.deviceInfo.normalSize = new Bounds(reader.readShort(), reader.readShort());
        record.deviceInfo.fullSize = new Bounds(reader.readShort(), reader.readShort());
        record.deviceInfo.name = reader.readString();
        record.deviceInfo.model = reader.readString();
        record.deviceInfo.flushTime = reader.readInt();
        record.deviceInfo.decodeTime = reader.readInt();
        record.deviceInfo.lineTime = reader.readInt();
        record.deviceInfo.fillTime = reader.readInt();
        record.deviceInfo.allocTime = reader.readInt();
        record.deviceInfo.imageDrawTime = reader.readInt();
        record.deviceInfo.gifTransparent = reader.readFlag();
        record.availableMemory = reader.readLong();
        record.memoryReserve = reader.readLong();
        record.loopMillis = reader.readInt();
        record.softkeysReversed = reader.readFlag();
        record.payload = reader.readIntSizedBytes();
        return record;
    }
}
