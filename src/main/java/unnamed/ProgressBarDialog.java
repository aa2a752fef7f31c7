package unnamed;

public final class ProgressBarDialog extends ProgressPanel{

	public ProgressBarDialog(EventListener listener){
		super(listener);

		embedded = false;

		// Replaces the spinner built by the superclass constructor with SpinnerAnimation(48).
		layoutBox = new SpinnerAnimation(48);
	}

	public final void disposeAll(){

		int width = UiManager.getInstance().display.getWidth();
		int height = UiManager.getInstance().display.getHeight();

		bounds.size.x = layoutBox.size;
		bounds.size.y = layoutBox.size;

		// Centres the dialog before super.disposeAll runs. A 240 px wide display and size 48 give
		// x = 120 - 24 = 96.
		bounds.position.x = (width / 2) - (bounds.size.x / 2);
		bounds.position.y = (height / 2) - (bounds.size.y / 2);

		super.disposeAll();
	}

	/**
	 * This dialog ignores text and progress updates.
	 */
	public final void setText(String text){}

	public final void accept(int progress){}

	public final void setMinimum(int min){}
}
