package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

/**
 * What RmsStore saves with DataWriter is read back by the ActionHandler method it uses to load
 * the same record.
 */
public class StorageLayoutTest {

    private static SizedDataReader written(ByteArrayOutputStream bytes) {
        return SizedDataReader.wrap(bytes.toByteArray());
    }

    /** Every optional group of the app properties, each with its own tag. */
    @Test
    public void appPropertiesWithEveryGroup() throws Exception {
        ThemeProperties tp = new ThemeProperties(77);
        tp.name = "App";
        tp.locale = "he";
        tp.useStaticPages = true;
        tp.backColor = 9;
        tp.tooltipPropExist = true;
        tp.tooltipHasShade = true;
        tp.tooltipBoarderColor = 4;
        tp.messageBoxPropExist = true;
        tp.messageBoxBgLowerColor = 5;
        tp.softkeysPanelPropExist = true;
        tp.softkeysPanelTextColor = 6;
        tp.menuPropExist = true;
        tp.menuFocusItemColor = 7;
        tp.progressBarPanelPropExist = true;
        tp.progressBarPanelBarBackColor = 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter.writeInfo(new PrefixedDataWriter(bytes), tp);

        SizedDataReader r = written(bytes);
        ThemeProperties back = new ThemeProperties(r.readLong());
        ActionHandler.readThemeProperties(r, back);
        assertEquals(77, back.appId);
        assertEquals("App", back.name);
        assertEquals("he", back.locale);
        assertTrue(back.useStaticPages);
        assertEquals(9, back.backColor);
        assertTrue(back.tooltipHasShade);
        assertEquals(4, back.tooltipBoarderColor);
        assertEquals(5, back.messageBoxBgLowerColor);
        assertEquals(6, back.softkeysPanelTextColor);
        assertEquals(7, back.menuFocusItemColor);
        assertEquals(8, back.progressBarPanelBarBackColor);
        assertTrue(back.messageBoxPropExist && back.softkeysPanelPropExist && back.menuPropExist);
        assertEquals(-1, r.read());
    }

    /** Profile, device record, resource and view state records. */
    @Test
    public void otherRecords() throws Exception {
        AdSection profile = new AdSection();
        profile.properties = new Hashtable();
        profile.properties.put(new Integer(3), new Integer(30));
        profile.bounds = new Rect(0, 10, 240, 290);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter.writeTags(new PrefixedDataWriter(bytes), profile);
        AdSection section = ActionHandler.getInstance().readAdSection(written(bytes));
        assertEquals(new Integer(30), section.properties.get(new Integer(3)));
        assertEquals(10, section.bounds.position.row);
        assertEquals(240, section.bounds.size.maxX);
        assertEquals(290, section.bounds.size.maxY);

        ItemRecord item = new ItemRecord();
        item.deviceInfo = new DeviceInfo();
        item.deviceInfo.fullSize = new Bounds(240, 320);
        item.deviceInfo.name = "dev";
        item.deviceInfo.imageDrawTime = 12;
        item.deviceInfo.gifTransparent = true;
        item.endTime = 99;
        item.loopMillis = 5;
        item.softkeysReversed = true;
        item.payload = new byte[] {1, 2};
        bytes = new ByteArrayOutputStream();
        DataWriter.getInstance().writeItem(new PrefixedDataWriter(bytes), item);
        ItemRecord back = ActionHandler.getInstance().readItemRecord(written(bytes));
        assertEquals(320, back.deviceInfo.fullSize.maxY);
        assertEquals("dev", back.deviceInfo.name);
        assertEquals(12, back.deviceInfo.imageDrawTime);
        assertTrue(back.deviceInfo.gifTransparent);
        assertEquals(99, back.endTime);
        assertEquals(5, back.loopMillis);
        assertTrue("the probe's soft-key answer is stored", back.softkeysReversed);
        assertArrayEquals(new byte[] {1, 2}, back.payload);

        // RmsStore.saveResources' record: int key, int-sized data.
        bytes = new ByteArrayOutputStream();
        PrefixedDataWriter w = new PrefixedDataWriter(bytes);
        w.writeInt(501);
        w.writeIntSizedBytes(new byte[] {7});
        CacheEntry res = ActionHandler.readResource(written(bytes));
        assertEquals(501, res.key);
        assertArrayEquals(new byte[] {7}, res.data);

        ViewState state = new ViewState();
        state.x = 3;
        state.flagA = true;
        bytes = new ByteArrayOutputStream();
        DataWriter.writeCounter(state, new PrefixedDataWriter(bytes));
        ViewState again = new ViewState();
        ActionHandler.getInstance().readState(again, written(bytes));
        assertEquals(3, again.x);
        assertTrue(again.flagA);
        assertTrue(!again.flagB);
    }
}
