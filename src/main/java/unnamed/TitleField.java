/*
 * Title bar that spans the full screen width directly above panel, with the text bar placed after
 * the spinner and sized to the font's line height.
 */
package unnamed;

public final class TitleField extends ProgressPanel {

	public TitleField(EventListener listener) {
		super(listener);
		addChild(this.barModel);
	}

	public final void setText(String text) {
		this.barModel.setText(text);
		this.barModel.invalidate(true);
	}

	/**
	 * Runs after super.disposeAll. The bar has 3 pixels before and after the spinner, sits at row
	 * 6 and keeps a 10 pixel right margin: width 240 and spinner 16 give column 22 and width 208.
	 * The field is 12 pixels taller than the bar, and a non-zero layoutDirection mirrors the bar's
	 * column.
	 */
	public final void disposeAll() {
		super.disposeAll();
		int width = UiManager.getInstance().gameScreen.getWidth();
		this.barModel.bounds.position.col = 3 + this.spinner.size + 3;
		this.barModel.bounds.position.row = 6;
		this.barModel.bounds.size.maxX = width - this.barModel.bounds.position.col - 10;
		this.barModel.bounds.size.maxY = FontRegistry.getInstance()
				.getLineHeight(this.textModel.textStyle.target);
		this.barModel.alignment = 1;
		this.barModel.lineCount = 6;
		this.barModel.revealed = this.barModel.revealMode;
		this.bounds.size.maxX = width;
		this.bounds.size.maxY = this.barModel.bounds.size.maxY + 12;
		this.bounds.position.col = 0;
		this.bounds.position.row = this.panel.bounds.position.row - this.bounds.size.maxY;
		this.lowerColor = transparent;
		this.backgroundColor = colorShadow;
		if (this.barModel.layoutDirection != 0) {
			this.barModel.bounds.position.col = this.bounds.size.maxX - this.barModel.bounds.getRight();
		}
	}

}
