/*
 * Non-embedded progress dialog that shows only a spinner, built with 48 in place of the panel's
 * 20. The text, progress and minimum setters do nothing, and disposeAll sizes the bounds to the
 * spinner and centres them on the game screen before the parent runs.
 */
package unnamed;

public final class ProgressBarDialog extends ProgressPanel{

	public ProgressBarDialog(EventListener listener){
		super(listener);

		embedded = false;

		spinner = new SpinnerAnimation(48);
	}

	public final void disposeAll(){

		int width = UiManager.getInstance().gameScreen.getWidth();
		int height = UiManager.getInstance().gameScreen.getHeight();

		bounds.size.maxX = spinner.size;
		bounds.size.maxY = spinner.size;

		bounds.position.col = (width / 2) - (bounds.size.maxX / 2);
		bounds.position.row = (height / 2) - (bounds.size.maxY / 2);

		super.disposeAll();
	}

	public final void setText(String text){}

	public final void setProgress(int progress){}

	public final void setMinimum(int min){}
}
