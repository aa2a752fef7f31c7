package unnamed;

public final class TimeSpan {

    public long start;
    public long end;
    public TextStyle extra;

    public TimeSpan( UiManager uiManager, long st, long ed, TextStyle e) {
        start = st;
        end = ed;

        // extra stays null without a style; otherwise a new TextStyle is built from e.
        if (e != null) {
            extra = new TextStyle(e);
        }
    }
}
