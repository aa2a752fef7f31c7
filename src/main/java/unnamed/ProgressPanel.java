/*
 * Dialog combining a text item, a progress bar model and a spinner. setMinimum raises the bar to
 * the minimum and starts its ticker; setProgress then stops the ticker and sets a new value only
 * above that minimum, pausing 250 ms when it reaches 100. attach places and starts the spinner
 * from the current bounds, and dismiss stops it before the parent dismisses.
 */
package unnamed;

public class ProgressPanel extends Dialog{

	public static int colorShadow = 0xFF6B98D3;
	public static int transparent = 0xFFFFFFFF;
	public static int colorNormal = 0xFFCCFFCC;
	public static int colorDisabled = 0xFFCCFFCC;

	public BaseItem textModel;
	public RevealLabel barModel;

	private int	minValue;

	public SpinnerAnimation spinner;

	public ProgressPanel(EventListener listener){
		super((byte)0, listener);

		textModel = new BaseItem(this);
		barModel = new RevealLabel(this);

		spinner = new SpinnerAnimation(20);

		// This reads textModel.textStyle.kind before it is set to 2 below, so it must stay above
		// that assignment.
		barModel.layoutDirection = (byte)(textModel.textStyle.kind == 1 ? 1 : 0);

		textModel.textStyle.target.glyphSet = 0;
		textModel.textStyle.target.fontSize = -1;
		textModel.textStyle.kind = 2;
		textModel.textStyle.target.textColor = 0xFF000000;
		textModel.state = 0;
		barModel.baseColor = colorNormal;
		barModel.disabledColor = colorDisabled;
	}

	public final void setActive(boolean active){
		if (active)
			panel.selectAll();
		else
			panel.deselectAll();
	}

	public void setText(String text){

		if (textModel.text == null || !textModel.text.equals(text)){
			textModel.text = text;
			textModel.invalidate();
			textModel.invalidate(true);
		}
	}

	public void setProgress(int progress){

		// A value at or below minValue is ignored. Example: with minimum 30, setProgress(30) does
		// nothing.
		if(barModel.maxProgress != progress && progress > minValue){

			barModel.stopTicker();
			barModel.maxProgress = progress;
			barModel.invalidate(true);

			if (barModel.maxProgress == 100)
				MiscUtils.sleepMillis(250);
		}
	}

	public void setMinimum(int min){

		minValue = min;

		if(barModel.maxProgress < minValue){
			barModel.maxProgress = minValue;
			barModel.startTicker();
		}
	}

	public final void attach(){
		super.attach();

		updateLayout();
	}

	public final void dismiss(){

		if (spinner != null){
			spinner.stop();
		}

		super.dismiss();
	}

	private void updateLayout(){

		if (spinner != null){
			int x = 3;

			// Right-to-left places the spinner 2 pixels from the right edge. Example: width 100
			// and spinner size 20 give x = 78, so the spinner ends at 98.
			if (layoutDirection != 0)
				x = 3 + (bounds.size.maxX - 3 - spinner.size - 2);
			spinner.start(this, bounds.position.col + x, bounds.position.row + 2, layoutDirection == 0);
		}
	}
}
