package unnamed;

public class CallbackTask extends Animator implements IndexFilter {
    public Object payload;
    public GameScreen screen;
    private LoadListener listener;
    /** Render option the task was made with (PageFlipView's quality token). */
    public String mode;
    /** Set when the task ran to its end; false when it was cancelled. */
    public boolean ready;

    public CallbackTask(LoadListener listener, Object payload, int period) {
        super(null, period);
        // The task acts as its own filter
        this.filter = this;
        this.payload = payload;
        this.listener = listener;
        // Keeps the screen that was current when the task was created, not when it completes.
        this.screen = UiManager.getInstance().gameScreen;
    }

    @Override // unnamed.IndexFilter
    public boolean accept(int index) {
        // Rejects every index, so as its own filter the task matches nothing.
        return false;
    }

    public final void complete() {
        // Runs prepare before notifying. A null listener is skipped.
        prepare();
        if (this.listener != null) {
            this.listener.onLoaded(this);
        }
    }

    public void prepare() {
        SystemUtil.getPlatform();
        SystemUtil.collectGarbage();
    }
}
