package unnamed;

import java.io.IOException;

/** 
 * Allows page turns to be applied or reverted to a view to support clients that animate page turns. 
 */
public final class PageTurner {
	/**
	 * The applied flag makes apply and revert alternate, so a revert without a prior apply does
	 * nothing.
	 */
	private PageFlipView owner;
	private boolean forward, loop, applied;
	private int loopCount;
	
	/** 
	 * Constructs a helper that allows page turns to be applied / reverted to a view. 
	 */
	public PageTurner(PageFlipView component, PageFlipView owner, boolean forward, boolean loop, boolean single) {
		this.owner = owner;
		this.forward = forward;
		this.applied = false;
		this.loop = loop;
	}
	
	/**
	 * Applies the page turn in its direction, unless it is already applied. A saved page that
	 * fails to load leaves the turn unapplied.
	 */
	public final void apply() {
		boolean turned = true;
		if (!this.applied) {
			if (forward) {
				turned = turnForward();
			} else {
				turned = turnBackward();
			}
		}

		this.applied = turned;
	}
	
	/**
	 * Undoes an applied page turn. A saved page that fails to load leaves the turn applied.
	 */
	public final void revert() {
		boolean turned = true;
		if (this.applied) {
			if (forward) {
				turned = turnBackward();
			} else {
				turned = turnForward();
			}
		}

		this.applied = !turned;
	}
	
	/**
	 * Shows the next page, loading a saved page when the view has none left. False if that load
	 * failed.
	 */
	private boolean turnForward() {
		boolean turned = true;
		// Runs to the last page.
		if (this.loop) {
			while (this.owner.hasNextPage()) {
				this.owner.showNextPage();
				this.loopCount++;
			}
		} else if (this.owner.hasNextPage()) {
			this.owner.showNextPage();
		} else if (owner.pageState.hasNext) {
			// load the next page from storage
			SavedPage page = (SavedPage) this.owner.pageList.elementAt(this.owner.getPageIndex() + 1);
			try {
				this.owner.onLoadPage(page.stream, (byte) 2);

				this.owner.incrementPageIndex();
				this.owner.disposeAll();

				// take over the saved page's state
				this.owner.pageState.copyFrom(page);
			} catch (IOException e) {
				e.printStackTrace();
				turned = false;
			}

			// rewind the saved stream for later use
			try {
				// Rewound even after a failed load, so the page can be read again.
				page.stream.reset();
			} catch (IOException e) {
				return turned;
			}
		} else if (this.owner.loopEnabled) {
			this.loop = true;
			turnBackward();
			this.loop = false;
		}
		return turned;
	}
	
	/**
	 * Shows the previous page, loading a saved page when the view has none left. False if that
	 * load failed.
	 */
	private boolean turnBackward() {
		boolean turned = true;
		if (this.loop) {
			while (this.owner.hasPrevPage()) {
				this.owner.showPrevPage();
				this.loopCount++;
			}
		} else if (this.owner.hasPrevPage()) {
			this.owner.showPrevPage();
		} else if (this.owner.pageState.hasPrevious) {
			// load the previous page from storage
			SavedPage page = (SavedPage) this.owner.pageList.elementAt(this.owner.getPageIndex() - 1);
			try {
				this.owner.onLoadPage(page.stream, (byte) 1);

				this.owner.decrementPageIndex();
				this.owner.disposeAll();

				// take over the saved page's state
				this.owner.pageState.copyFrom(page);
			} catch (IOException e) {
				e.printStackTrace();
				turned = false;
			}

			try {
				page.stream.reset();
			} catch (IOException e) {
				return turned;
			}
		} else if (this.owner.loopEnabled) {
			this.loop = true;
			turnForward();
			this.loop = false;
		}
		return turned;
	}
}
