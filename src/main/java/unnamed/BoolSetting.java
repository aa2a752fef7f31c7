package unnamed;

import java.io.IOException;

/**
 * Boolean setting holding a text value and a flag. Reported as component type 17.
 */
public final class BoolSetting extends ImageComponent {
    public boolean enabledValue;
    public String label;
    public boolean toggleable;
    public String value;

    public BoolSetting(Component parent) {
        super(parent);
    }

    @Override // unnamed.BaseItem
    public final short getComponentType() {
        return 17;
    }

    @Override // unnamed.BaseItem
    public final void writeOwnState(PrefixedDataWriter dos) throws IOException {
        // Format version 2. Readers take the text from version 1 on and the separate flag from
        // version 2 on.
        dos.writeShort(2);
        dos.writeString(this.value);
        dos.writeString(this.enabledValue ? "true" : "false");
    }

    @Override // unnamed.BaseItem
    public final void readOwnState(SizedDataReader dis) throws IOException {
        int index;
        // Version 0 carries neither field, so both keep their current values.
        int version = dis.readShort();
        if (version > 0) {
            this.value = dis.readString();
            // A legacy value may carry its flag as a "=true" / "=false" suffix
            if (!MiscUtils.isEmpty(this.value) && (index = this.value.lastIndexOf(61)) != -1 && index + 1 < this.value.length()) {
                // Only an exact true/false after the last '=' is split off. For example "mode=TRUE
                // " gives value "mode" and flag true, while "a=b" stays whole.
                String bvalStr = this.value.substring(index + 1).toLowerCase().trim();
                if (bvalStr.equals("true")) {
                    this.enabledValue = true;
                    this.value = this.value.substring(0, index);
                } else if (bvalStr.equals("false")) {
                    this.enabledValue = false;
                    this.value = this.value.substring(0, index);
                }
            }
        }
        // From version 2 on, the stored flag overrides any flag taken from a suffix.
        if (version > 1) {
            this.enabledValue = dis.readString().equals("true");
        }
    }

    @Override // unnamed.ImageComponent, unnamed.BaseItem
    public final boolean loadFromStream(SizedDataReader reader) throws IOException {
        super.loadFromStream(reader);
        // The handler is reset first so nothing from an earlier read carries into this one.
        ActionHandler.reset();
        ActionHandler.readSetting(this, reader);
        return true;
    }

    @Override // unnamed.ImageComponent, unnamed.BaseItem
    public final void writeState(PrefixedDataWriter writer) throws IOException {
    }

    @Override // unnamed.BaseItem
    public final boolean toggle() {
        // Flips only when toggleable is set, but the host is notified and true returned either
        // way.
        if (this.toggleable) {
            this.enabledValue = !this.enabledValue;
        }
        ConnectionHost.getInstance().notifyChanged(this);
        return true;
    }

    @Override // java.lang.Object
    public final String toString() {
        return String.valueOf(MiscUtils.getSimpleClassName(getClass())) + " \"" + this.label + "\" [val:" + this.value + "]";
    }
}
