/*
 * Builds transition animations and passes them to the owning RenderHost as tasks. The
 * stage-to-stage render paints the current stage off-screen, releases it, prepares the target and
 * paints it off-screen too. It then picks an effect by style.kind: 2 is an iris, 1, 4 and 5 are
 * slides, and 3 is a fade. Each image allocation that runs out of memory is retried after
 * UiManager.freeMemory with rising levels 1, 2, 3 and so on, until freeMemory returns false. At
 * that point the render gives up, drops all images and returns null. The two image fields can be
 * reused across calls when caching is on and the sizes match.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageRenderer {
	
	/**
	 * When true, each painted image is kept in a field for reuse by the next render of a region
	 * with the same size.
	 */
	public static boolean cacheEnabled;
	private RenderHost owner;
	public Image cachedImage;
	public Image cachedBuffer;
	
	public ImageRenderer(RenderHost renderHost) {
		this.cachedImage = null;
		this.cachedBuffer = null;
		this.owner = renderHost;
	}
	
	public final void clearCache() {
		this.cachedImage = null;
		this.cachedBuffer = null;
	}
	
	// Paints both stages off-screen and starts the transition effect between them.
	public final CallbackTask render(Stage current, Stage target, TextStyle style, LoadListener completionListener) {
		CallbackTask task = null;
		Rect changeRegion = current.undoStack;
		// style.selected reverses the transition, and the region is then taken from the target's
		// undoStack.
		if (style.selected) {
			changeRegion = target.undoStack;
		}
		if (style.kind == 0 || (style.enabled && changeRegion.isEmpty())) {
			current.finishChildren();
		} else {
			Image currentImage = null;
			Image targetImage = null;
			// Both stages are marked active only while painting; the finally block restores the
			// previous array.
			Stage[] previousState = UiManager.activeStages;
			boolean releasePending = true;
			boolean targetPrepared = false;
			boolean rendered = false;
			int currentThreadPriority = Thread.currentThread().getPriority();
			// Priority 10 is Thread.MAX_PRIORITY; the saved priority is restored on both return
			// paths below.
			Thread.currentThread().setPriority(10);
			// A snapshot of the current stage is needed; for effects 2 and 3 it is needed only when
			// reversed.
			boolean copyCurrent = (style.kind != 2 && style.kind != 3) || style.selected;
			// The whole current bounds are used by default, or only the change region when
			// style.enabled is set. Painting is shifted by the region's negative position, so a
			// region at col 10, row 40 of size 100x50 lands at 0,0 of a 100x50 image, with clip
			// edges at 110 and 90.
			Rect targetRegion = new Rect(current.bounds);
			if (style.enabled) {
				targetRegion.copyFrom(changeRegion);
			}
			try {
				UiManager.activeStages = new Stage[] { current, target };
				int memoryRetries;
				if (copyCurrent) {
					memoryRetries = 0;
					do {
						try {
							if (this.cachedImage != null && this.cachedImage.getWidth() == targetRegion.size.maxX && this.cachedImage.getHeight() == targetRegion.size.maxY) {
								currentImage = this.cachedImage;
							} else {
								this.cachedImage = null;
								currentImage = Image.createImage(targetRegion.size.maxX, targetRegion.size.maxY);
							}
							current.paintContent(currentImage.getGraphics(), -targetRegion.position.col, -targetRegion.position.row, targetRegion.position.col + targetRegion.size.maxX, targetRegion.position.row + targetRegion.size.maxY, true);
							if (ImageRenderer.cacheEnabled) {
								this.cachedImage = currentImage;
							}
						} catch (OutOfMemoryError t) {
							currentImage = null;
							if (!UiManager.getInstance().freeMemory(++memoryRetries)) {
								throw t;
							}
						}
					} while (currentImage == null);
				}
				// The current stage is released before the target is prepared, so both never hold
				// resources together. Clearing releasePending stops the finally block from
				// releasing it twice.
				current.finishChildren();
				releasePending = false;
				memoryRetries = 0;
				do {
					try {
						target.relinkChildren();
						target.disposeAll();
						// Recording that the target was prepared lets the failure path release it.
						targetPrepared = true;
					} catch (OutOfMemoryError t) {
						if (!UiManager.getInstance().freeMemory(++memoryRetries)) {
							throw t;
						}
					}
				} while (!targetPrepared);
				memoryRetries = 0;
				do {
					try {
						if (this.cachedBuffer != null && this.cachedBuffer.getWidth() == targetRegion.size.maxX && this.cachedBuffer.getHeight() == targetRegion.size.maxY) {
							targetImage = this.cachedBuffer;
						} else {
							this.cachedBuffer = null;
							targetImage = Image.createImage(targetRegion.size.maxX, targetRegion.size.maxY);
						}
						target.paintContent(targetImage.getGraphics(), -targetRegion.position.col, -targetRegion.position.row, targetRegion.position.col + targetRegion.size.maxX, targetRegion.position.row + targetRegion.size.maxY, true);
						if (ImageRenderer.cacheEnabled) {
							this.cachedBuffer = targetImage;
						}
					} catch (OutOfMemoryError t2) {
						targetImage = null;
						if (!UiManager.getInstance().freeMemory(++memoryRetries)) {
							throw t2;
						}
					}
				} while (targetImage == null);
				rendered = true;
			} catch (OutOfMemoryError t3) {
				t3.printStackTrace();
				currentImage = null;
				this.cachedImage = null;
				targetImage = null;
				this.cachedBuffer = null;
			} finally {
				UiManager.activeStages = previousState;
				// When only the target buffer survives, for example because no snapshot of the
				// current stage was needed, it moves to cachedImage, which the next call's
				// current-stage snapshot checks first.
				if (this.cachedBuffer != null && this.cachedImage == null) {
					this.cachedImage = this.cachedBuffer;
					this.cachedBuffer = null;
				}
				if (releasePending) {
					current.finishChildren();
				}
			}
			if (!rendered) {
				if (targetPrepared) {
					target.finishChildren();
				}
				Thread.currentThread().setPriority(currentThreadPriority);
				return null;
			}
			// The base direction comes from style.fontSize. Large screens animate at rate 2.0
			// instead of 1.0.
			byte direction = style.fontSize;
			float rate = 1.0f;
			if (UiManager.isLargeScreen()) {
				rate = 2.0f;
			}
			switch (style.kind) {
			case 2: {
				if (style.selected) {
					// A reversed iris swaps direction 0 and 1; any other value becomes 0.
					direction = (byte)((direction == 0) ? 1 : 0);
				}
				if (rendered) {
					task = TransitionEffect.createImageIris(currentImage, targetImage, targetRegion, direction, rate, completionListener, style);
					break;
				}
				task = TransitionEffect.createSpriteIris(current, target, targetRegion, direction, current.bounds.size.maxX / 4, completionListener, style);
				break;
			}
			case 1:
			case 4:
			case 5: {
				if (style.selected) {
					// A reversed slide swaps 3 with 4 and 1 with 2; any other value becomes 1.
					direction = ((direction == 3) ? (byte) 4 : ((direction == 4) ? (byte) 3 : ((direction == 1) ? (byte) 2 : (byte) 1)));
				}
				if (rendered) {
					task = TransitionEffect.createImageSlide(currentImage, targetImage, targetRegion, direction, rate, null, completionListener, style);
					break;
				}
				task = TransitionEffect.createSpriteSlide(current, target, targetRegion, direction, current.bounds.size.maxX / 4, null, completionListener, style);
				break;
			}
			case 3: {
				// The fade shows the target image, or the current-stage image when reversed.
				Image pageImage = targetImage;
				if (style.selected) {
					pageImage = currentImage;
				}
				if (pageImage != null) {
					task = TransitionEffect.createFade(pageImage, targetRegion.position, completionListener, style);
					break;
				}
				break;
			}
			}
			if (task != null) {
				this.owner.addTask(task);
			}
			Thread.currentThread().setPriority(currentThreadPriority);
		}
		return task;
	}
	
	/**
	 * Slides between two given images through a mask at rate 1.0 with no style. On
	 * OutOfMemoryError it logs error type 1, message 1000 and code 26, and returns null.
	 */
	public final CallbackTask render(Image currentImage, Image targetImage, Rect targetRegion, int effectCode, Image maskImage, LoadListener completionListener) {
		CallbackTask task = null;
		try {
			task = TransitionEffect.createImageSlide(currentImage, targetImage, targetRegion, effectCode, 1.0f, maskImage, completionListener, null);
			this.owner.addTask(task);
		} catch (OutOfMemoryError t) {
			Logger.getInstance().log((byte)1, (short)1000, null, 26);
			if (task != null) {
				task.prepare();
				task = null;
			}
		}
		return task;
	}
	
	/**
	 * Moves one component's sprite with the same memory failure handling as the image slide.
	 */
	public final CallbackTask render(Component element, Image currentImage, TiledImage sourceImage, TiledImage maskImage, int effectCode, LoadListener completionListener) {
		CallbackTask task = null;
		try {
			task = TransitionEffect.createSpriteMove(element, currentImage, sourceImage, maskImage, effectCode, 1.0f, completionListener, null);
			this.owner.addTask(task);
		} catch (OutOfMemoryError t) {
			Logger.getInstance().log((byte)1, (short)1000, null, 26);
			if (task != null) {
				task.prepare();
				task = null;
			}
		}
		return task;
	}
}
