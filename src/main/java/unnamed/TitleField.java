package unnamed;

public final class TitleField extends ProgressPanel {

	public TitleField(EventListener engineCallbackManager) {
		super(engineCallbackManager);
		addChild(this.barModel);
	}

	public final void setText(String text) {
		this.barModel.setText(text);
		this.barModel.setDirty(true);
	}

	public final void refresh() {
		super.refresh();
		int width = 0;
		width = UiManager.getManager().screen.getWidth();
		// The text starts after the layout box with 3 px on each side and keeps a 10 px right
		// margin.
		this.barModel.bounds.position.x = 3 + this.layoutBox.width + 3;
		this.barModel.bounds.position.y = 6;
		this.barModel.bounds.size.width = width - this.barModel.bounds.position.x - 10;
		this.barModel.bounds.size.height = FontRegistry.getInstance()
				.getLineHeight(this.textModel.textStyle.font);
		this.barModel.alignment = 1;
		this.barModel.lineCount = 6;
		((RevealLabel) this.barModel).revealed = ((RevealLabel) this.barModel).revealMode;
		this.bounds.size.width = width;
		// One text line plus 6 px above and 6 px below.
		this.bounds.size.height = this.barModel.bounds.size.height + 12;
		this.bounds.position.x = 0;
		// Sits directly above the container.
		this.bounds.position.y = this.container.bounds.position.y - this.bounds.size.height;
		this.fillMode = transparent;
		this.shadowMode = colorShadow;
		// For a non-zero direction, x is mirrored against the panel width.
		if (this.barModel.direction != 0) {
			this.barModel.bounds.position.x = this.bounds.size.width - this.barModel.bounds.getRight();
		}
	}

}
