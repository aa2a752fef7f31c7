package unnamed;

public final class TimeSpan {

    public long major;
    public long minor;
    public TextStyle effect;

    public TimeSpan( UiManager uiManager, long major, long minor, TextStyle effect) {
        this.major = major;
        this.minor = minor;

        // The field stays null without a style; otherwise it holds a copy of the given effect.
        if (effect != null) {
            this.effect = new TextStyle(effect);
        }
    }
}
