/*
 * Animates screen transitions as a task that is called back periodically. A static factory builds
 * an instance in one mode and fills only the fields that mode reads. Each accept(period) call then
 * advances and paints one frame through the inherited screen, and returns true while more frames
 * remain. Iris modes grow or shrink a square clip around the centre of an area to reveal one
 * sprite or image over another. Slide and move modes accelerate a position until the moving
 * rectangle no longer overlaps its area, and fade draws a blended pixel copy of an image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionEffect extends CallbackTask {

	/**
	 * Frame modes chosen by the factories. accept's switch has no case for DONE, so in that mode
	 * it paints nothing and returns false.
	 */
	public static final byte DONE = 0;
	public static final byte IRIS_SPRITE = 1;
	public static final byte SLIDE_SPRITE = 2;
	public static final byte FADE = 3;
	public static final byte IRIS_IMAGE = 4;
	public static final byte SLIDE_IMAGE = 5;
	public static final byte MOVE_SPRITE = 6;
	
	/**
	 * Iris directions. Any other value leaves the sprites or images null and growRate zero.
	 */
	public static final byte IRIS_IN = 0;
	public static final byte IRIS_OUT = 1;
	
	/**
	 * Slide directions start at 1. Any other value leaves both accelerations zero, so the position
	 * stays where it starts.
	 */
	public static final byte SLIDE_DOWN = 1;
	public static final byte SLIDE_UP = 2;
	public static final byte SLIDE_RIGHT = 3;
	public static final byte SLIDE_LEFT = 4;

	private byte mode = DONE;
	private short x;
	private short y;
	private short offsetX;
	private short offsetY;
	/**
	 * Speed gains the period-scaled acceleration each frame, and the position gains the speed
	 * truncated to int; the fraction is kept in the speed, not the position.
	 */
	private float speedX;
	private float speedY;
	private float accelX;
	private float accelY;
	private Image background;
	private Image backImage;
	private Image image;
	private TiledImage overlay;
	private TiledImage shadow;
	private Component spriteA;
	private Component spriteB;
	private Component sprite;
	/**
	 * Where the incoming content is drawn relative to the moving position. It is one full size
	 * away, against the direction of motion, so it trails the outgoing content and reaches the
	 * area origin when the outgoing content has moved one size.
	 */
	private short spriteOffsetX;
	private short spriteOffsetY;
	private Rect area;
	private Rect bounds;
	private Rect clipRect;
	private Rect movedRect;
	/**
	 * Each frame adds growRate to growSpeed and growSpeed to clipSize, so the clip grows
	 * quadratically. With growRate 2, speeds run 2, 4, 6 and clipSize runs 2, 6, 12.
	 */
	private float growRate;
	private float growSpeed;
	private short clipSize;
	private short centerX;
	private short centerY;
	private byte direction;
	/**
	 * True when both sprites were begun in the factory. The draw methods then skip the per-frame
	 * begin/end and release the sprites when the transition ends.
	 */
	private boolean preloaded;
	/**
	 * ARGB copy of the fade image, built lazily on the first fade frame.
	 */
	private int[] pixels;
	private short fadeStep;
	
	public static CallbackTask createSpriteIris(Component spriteA, Component spriteB, Rect area, byte direction, float growRate, LoadListener listener, Object payload) {
		
		TransitionEffect effect = new TransitionEffect(IRIS_SPRITE, listener, payload, 200);
		effect.area = area;
		effect.direction = direction;
		// Centre of the area. For an area at (10,20) sized 100x60 the centre is (60,50).
		effect.centerX = (short)(effect.area.position.col + effect.area.size.maxX / 2);
		effect.centerY = (short)(effect.area.position.row + effect.area.size.maxY / 2);
		
		if (effect.direction == IRIS_IN) {
			effect.spriteA = spriteA;
			effect.spriteB = spriteB;
			effect.growRate = growRate;
			effect.clipSize = 0;
		} else if (effect.direction == IRIS_OUT) {
			effect.spriteA = spriteB;
			effect.spriteB = spriteA;
			effect.growRate = -growRate;
			effect.clipSize = (short)((area.size.maxX > area.size.maxY) ? area.size.maxX: area.size.maxY);
		}
		
		// Loads both sprites once for the whole transition. On OutOfMemoryError both are ended and
		// each frame begins and ends them itself.
		try {
			effect.spriteA.begin();
			effect.spriteB.begin();
			effect.preloaded = true;
		} catch (OutOfMemoryError ouch) {
			effect.spriteA.end();
			effect.spriteB.end();
			effect.preloaded = false;
		}
		return effect;
	}

	public static CallbackTask createSpriteSlide(Component spriteA, Component spriteB, Rect area, int direction, float speed, Image background, LoadListener listener, Object payload) {
		
		TransitionEffect effect = new TransitionEffect(SLIDE_SPRITE, listener, payload, 100);
		effect.area = area;
		effect.background = background;
		effect.x = (short)area.position.col;
		effect.y = (short)area.position.row;
		effect.spriteA = spriteA;
		effect.spriteB = spriteB;
		effect.clipRect = new Rect();
		
		// The acceleration sign sets the direction of travel. For example, SLIDE_DOWN moves down
		// and places spriteB one height above the outgoing sprite.
		switch (direction) {
		case SLIDE_DOWN: {
			effect.accelY = speed;
			effect.spriteOffsetY = (short)-effect.spriteB.bounds.size.maxY;
			}
			break;
		case SLIDE_UP: {
				effect.accelY = -speed;
				effect.spriteOffsetY = (short)effect.spriteB.bounds.size.maxY;
			}
			break;
		case SLIDE_RIGHT: {
				effect.accelX = speed;
				effect.spriteOffsetX = (short)-effect.spriteB.bounds.size.maxX;
			}
			break;
		case SLIDE_LEFT: {
				effect.accelX = -speed;
				effect.spriteOffsetX = (short)effect.spriteB.bounds.size.maxX;
			}
			break;
		}
		
		try {
			spriteA.begin();
			spriteB.begin();
			effect.preloaded = true;
		} catch (OutOfMemoryError ouch) {
			spriteA.end();
			spriteB.end();
			effect.preloaded = false;
		}
		return effect;
	}

	public static CallbackTask createFade(Image image, Point position, LoadListener listener, Object payload) {
		
		TransitionEffect effect = new TransitionEffect(FADE, listener, payload, 30);
		// The fade area takes its size from the image, so the pixel buffer matches the image
		// exactly.
		effect.area = new Rect(position.col, position.row, image.getWidth(), image.getHeight());
		effect.image = image;
		return effect;
	}

	public static CallbackTask createImageIris(Image backImage, Image image, Rect area, byte direction, float growRate, LoadListener listener, Object payload) {
		
		TransitionEffect effect = new TransitionEffect(IRIS_IMAGE, listener, payload, 10);
		effect.area = area;
		effect.direction = direction;
		effect.centerX = (short)(effect.area.position.col + effect.area.size.maxX / 2);
		effect.centerY = (short)(effect.area.position.row + effect.area.size.maxY / 2);
		
		if (effect.direction == IRIS_IN) {
			effect.backImage = backImage;
			effect.image = image;
			effect.growRate = growRate;
			effect.clipSize = 0;
		} else if (effect.direction == IRIS_OUT) {
			effect.backImage = image;
			effect.image = backImage;
			effect.growRate = -growRate;
			effect.clipSize = (short)((area.size.maxX > area.size.maxY) ? area.size.maxX: area.size.maxY);
		}
		return effect;
	}
	
	public static CallbackTask createImageSlide(Image backImage, Image image, Rect area, int direction, float speed, Image background, LoadListener listener, Object payload) {
		
		TransitionEffect effect = new TransitionEffect(SLIDE_IMAGE, listener, payload, 10);
		effect.area = area;
		effect.background = background;
		effect.x = (short)area.position.col;
		effect.y = (short)area.position.row;
		effect.backImage = backImage;
		effect.image = image;
		effect.clipRect = new Rect();
		
		switch (direction) {
		case SLIDE_DOWN: {
			effect.accelY = speed;
			effect.spriteOffsetY = (short)-effect.image.getHeight();
			}
			break;
		case SLIDE_UP: {
				effect.accelY = -speed;
				effect.spriteOffsetY = (short)effect.image.getHeight();
			}
			break;
		case SLIDE_RIGHT: {
				effect.accelX = speed;
				effect.spriteOffsetX = (short)-effect.image.getWidth();
			}
			break;
		case SLIDE_LEFT: {
				effect.accelX = -speed;
				effect.spriteOffsetX = (short)effect.image.getWidth();
			}
			break;
		}
		
		return effect;
	}

	public static CallbackTask createSpriteMove(Component sprite, Image background, TiledImage overlay, TiledImage shadow, int direction, float speed, LoadListener listener, Object payload) {
		
		TransitionEffect effect = new TransitionEffect(MOVE_SPRITE, listener, payload, 10);
		effect.sprite = sprite;
		effect.background = background;
		effect.overlay = overlay;
		effect.shadow = shadow;
		// The sprite's left and top are added to the bounds position, and that shifted rectangle
		// is both the repaint region and the start point.
		effect.bounds = sprite.getBounds();
		effect.movedRect = new Rect();
		effect.offsetX = (short)effect.sprite.getLeft();
		effect.offsetY = (short)effect.sprite.getTop();
		
		effect.bounds.position.col += effect.offsetX;
		effect.bounds.position.row += effect.offsetY;
		effect.x = (short)effect.bounds.position.col;
		effect.y = (short)effect.bounds.position.row;

		switch (direction) {
		case SLIDE_DOWN: {
			effect.accelY = speed;
			effect.spriteOffsetY = (short)-effect.bounds.size.maxY;
			}
			break;
		case SLIDE_UP: {
				effect.accelY = -speed;
				effect.spriteOffsetY = (short)effect.bounds.size.maxY;
			}
			break;
		case SLIDE_RIGHT: {
				effect.accelX = speed;
				effect.spriteOffsetX = (short)-effect.bounds.size.maxX;
			}
			break;
		case SLIDE_LEFT: {
				effect.accelX = -speed;
				effect.spriteOffsetX = (short)effect.bounds.size.maxX;
			}
			break;
		}
		
		return effect;
	}

	private TransitionEffect(byte mode, LoadListener listener, Object payload, int defaultPeriod) {
		super(listener, payload, defaultPeriod);
		this.mode = mode;
	}
	
	/**
	 * Acceleration is multiplied by the elapsed period for this frame only and restored
	 * afterwards, so later calls scale the original value. For example, accelY 0.5 with period 20
	 * adds 10 to speedY.
	 */
	public final boolean accept(int period) {
		boolean dirty = false;
		float savedAccelX = accelX;
		float savedAccelY = accelY;
		accelX *= period;
		accelY *= period;

		switch (mode) {
			case IRIS_SPRITE: {
				dirty = drawIris();
			}
			break;
			
			case SLIDE_SPRITE: {
				dirty = drawSlide();
			}
			break;
			
			case FADE: {
				dirty = drawFade(period);
			}
			break;
			
			case IRIS_IMAGE: {
				dirty = drawImageIris();
			}
			break;

			case SLIDE_IMAGE: {
				dirty = drawImageSlide();
			}
			break;
			
			case MOVE_SPRITE: {
				dirty = drawSpriteMove();
			}
			break;
		}
		
		accelX = savedAccelX;
		accelY = savedAccelY;
		return dirty;
	}
	
	private boolean drawIris() {
		boolean painted = true;
		boolean dirty = false;
		// spriteA is painted centred over the whole area before any clip is set, so it forms the
		// backdrop.
		Graphics g = screen.getGraphicsFor(area);
		
		if (spriteA != null) {
			try {
				if (!this.preloaded) {
					spriteA.begin();
				}
				// If spriteA cannot be painted, painted turns false and spriteB is skipped for
				// this frame.
				spriteA.paintContent(g, centerX - spriteA.bounds.size.maxX / 2, centerY - spriteA.bounds.size.maxY / 2, spriteA.bounds.size.maxX, spriteA.bounds.size.maxY, true);
			} catch (OutOfMemoryError ouch) {
				painted = false;
			}
			if (!this.preloaded) {
				spriteA.end();
			}
		}
		
		growSpeed += growRate;
		clipSize += growSpeed;
		// The clip square is clamped into the area. With centre (60,50), area (10,20,100,60) and
		// clipSize 12, the clip is 54,44,12x12. At clipSize 200 it becomes 10,20,100x60. A
		// negative clipSize puts clipX past the centre, so it is pulled back to the centre and the
		// width drops to 0.
		int clipX = centerX - clipSize / 2;
		int clipY = centerY - clipSize / 2;
		int clipWidth = clipSize;
		int clipHeight = clipSize;
		if (clipX < area.position.col) clipX = area.position.col;
		if (clipX > centerX) clipX = centerX;
		if (clipY < area.position.row) clipY = area.position.row;
		if (clipY > centerY) clipY = centerY;
		if (clipWidth > area.size.maxX) clipWidth = area.size.maxX;
		if (clipWidth < 0) clipWidth = 0;
		if (clipHeight > area.size.maxY) clipHeight = area.size.maxY;
		if (clipHeight < 0) clipHeight = 0;
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		if (painted) {
			try {
				if (!this.preloaded) {
					spriteB.begin();
				}
				spriteB.paintContent(g, centerX - spriteB.bounds.size.maxX / 2, centerY - spriteB.bounds.size.maxY / 2, spriteB.bounds.size.maxX, spriteB.bounds.size.maxY, true);
			} catch (OutOfMemoryError ouch) {}
			if (!this.preloaded) {
				spriteB.end();
			}
		}

		// The iris continues while the clip differs from the full area and still has width. Inward
		// ends when the clip covers the area; outward ends when the width reaches zero.
		dirty = ((clipX != area.position.col || clipY != area.position.row || clipWidth != area.size.maxX || clipHeight != area.size.maxY) && (clipWidth > 0));
		if (dirty) {
			int colour = g.getColor();
			g.setColor(0xFF000000);
			// A one-pixel black outline marks the iris edge on frames that continue.
			g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
			g.setColor(colour);
		} else {
			// On the last frame preloaded sprites are released here, because the per-frame path
			// never ends them.
			if (this.preloaded) {
				spriteA.end();
				spriteB.end();
			}
		}
		
		screen.endDraw();
		screen.flushGraphics(area.position.col, area.position.row, area.size.maxX, area.size.maxY);
		return dirty;
	}
	
	private boolean drawSlide() {
		boolean dirty = false;
		boolean painted = true;
		Graphics g = screen.getGraphicsFor(area);
		
		if (background != null) {
			g.drawImage(background, area.position.col, area.position.row, 0);
		}
		
		// process slide
		speedX += accelX;
		x += (int) speedX;
		speedY += accelY;
		y += (int) speedY;
		
		clipRect.setBounds(x, y, area.size.maxX, area.size.maxY);
		// While the moved rectangle still overlaps the area, both sprites are drawn at the moving
		// position. Once it leaves, spriteB is drawn at the area origin and the slide reports
		// finished.
		if (Rect.intersect(area, clipRect, null)) {
			try {
				if (!this.preloaded) {
					spriteA.begin();
				}
				spriteA.paintContent(g, x, y, spriteA.bounds.size.maxX, spriteA.bounds.size.maxY, true);
			} catch (OutOfMemoryError ouch) {
				painted = false;
			}
			if (!this.preloaded) {
				spriteA.end();
			}

			if (painted) {
				try {
					if (!this.preloaded) {
						spriteB.begin();
					}
					// spriteB is painted trailing spriteA by the start offset.
					spriteB.paintContent(g, x + spriteOffsetX, y + spriteOffsetY, spriteB.bounds.size.maxX, spriteB.bounds.size.maxY, true);
				} catch (OutOfMemoryError ouch) {
					painted = false;
				}
				if (!this.preloaded) {
					spriteB.end();
				}
			}
			
			dirty = true;
		} else {
			// Final frame: spriteA is released if it was preloaded. spriteB is painted at its
			// resting place and ended whether or not it was preloaded.
			if (this.preloaded) {
				spriteA.end();
			}

			try {
				if (!this.preloaded) {
					spriteB.begin();
				}
				spriteB.paintContent(g, area.position.col, area.position.row, spriteB.bounds.size.maxX, spriteB.bounds.size.maxY, true);
			} catch (OutOfMemoryError ouch) {}
			spriteB.end();
		}
		
		screen.endDraw();
		// The area is flushed only if both sprite paints succeeded; painted stays true on the
		// final frame.
		if (painted) {
			screen.flushGraphics(area.position.col, area.position.row, area.size.maxX, area.size.maxY);
		}
		return dirty;
	}
	
	private boolean drawFade(int period) {
		boolean dirty = false;
		Graphics g = screen.getGraphicsFor(area);
		if (pixels == null) {
			try {
				// On the first frame the image is copied to pixels and the image reference is
				// dropped. If allocation or the copy fails, pixels stays null and the image is
				// drawn as is.
				pixels = new int[area.size.maxX * area.size.maxY];
				image.getRGB(pixels, 0, area.size.maxX, 0, 0, area.size.maxX, area.size.maxY);
				image = null;
				GraphicsUtils.applyAlpha(pixels, 30);
			} catch (OutOfMemoryError ouch) {}
		}
		
		// fadeStep accumulates elapsed periods, and frames continue while fadeStep times 30 is
		// under 255. For example, fadeStep 8 gives 240 and continues; 9 gives 270 and stops.
		// Without a pixel copy the fade ends on its first frame.
		fadeStep += period;
		dirty = (
				pixels != null
				&& (fadeStep * 30) < 0xFF);
		
		if (pixels != null) {
			MiscUtils.drawRgbUntranslated(g, pixels, 0, area.size.maxX, area.position.col, area.position.row, area.size.maxX, area.size.maxY, dirty);
		} else {
			g.drawImage(image, area.position.col, area.position.row, Graphics.TOP | Graphics.LEFT);
		}
		screen.endDraw();
		screen.flushGraphics(area.position.col, area.position.row, area.size.maxX, area.size.maxY);
		return dirty;
	}
	
	private boolean drawImageIris() {
		boolean dirty = false;
		Graphics g = screen.getGraphicsFor(area);

		if (backImage != null) {
			// backImage is drawn centred before the clip is set, so only image is limited to the
			// iris square.
			g.drawImage(backImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		growSpeed += growRate;
		clipSize += growSpeed;
		int clipX = centerX - clipSize / 2;
		int clipY = centerY - clipSize / 2;
		int clipWidth = clipSize;
		int clipHeight = clipSize;
		if (clipX < area.position.col) clipX = area.position.col;
		if (clipX > centerX) clipX = centerX;
		if (clipY < area.position.row) clipY = area.position.row;
		if (clipY > centerY) clipY = centerY;
		if (clipWidth > area.size.maxX) clipWidth = area.size.maxX;
		if (clipWidth < 0) clipWidth = 0;
		if (clipHeight > area.size.maxY) clipHeight = area.size.maxY;
		if (clipHeight < 0) clipHeight = 0;
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		
		if (image != null) {
			g.drawImage(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		}

		// The same end test as the sprite iris, but no resources are released here.
		dirty = ((clipX != area.position.col || clipY != area.position.row || clipWidth != area.size.maxX || clipHeight != area.size.maxY) && (clipWidth > 0));
		if (dirty) {
			int colour = g.getColor();
			g.setColor(0xFF000000);
			g.drawRect(clipX, clipY, clipWidth - 1, clipHeight - 1);
			g.setColor(colour);
		}
		
		screen.endDraw();
		screen.flushGraphics(area.position.col, area.position.row, area.size.maxX, area.size.maxY);
		return dirty;
	}
	
	private boolean drawImageSlide() {
		boolean dirty = false;
		Graphics g = screen.getGraphicsFor(area);
		
		if (background != null) {
			g.drawImage(background, area.position.col, area.position.row, 0);
		}
		
		// process slide
		speedX += accelX;
		x += (int) speedX;
		speedY += accelY;
		y += (int) speedY;
		
		clipRect.setBounds(x, y, area.size.maxX, area.size.maxY);
		// The outgoing backImage moves with the position and image trails it. After they leave the
		// area, image is drawn at the area origin and the slide ends.
		if (Rect.intersect(area, clipRect, null)) {
			if (backImage != null) {
				g.drawImage(backImage, x, y, 0);
			}
			g.drawImage(image, x + spriteOffsetX, y + spriteOffsetY, 0);
			dirty = true;
		} else {
			g.drawImage(image, area.position.col, area.position.row, 0);
		}
		
		screen.endDraw();
		screen.flushGraphics(area.position.col, area.position.row, area.size.maxX, area.size.maxY);
		return dirty;
	}

	private boolean drawSpriteMove() {
		boolean dirty = false;
		// The move effect repaints only the sprite's shifted bounds, not a wider area.
		Graphics g = screen.getGraphicsFor(bounds);

		// The region is cleared each frame with the given background, or else with the sprite
		// itself if it paints its own background, or else with a gradient fill.
		if (background != null) {
			g.drawImage(background, bounds.position.col, bounds.position.row, Graphics.TOP | Graphics.LEFT);
		} else {
			if (sprite.hasOwnBackground()) {
				sprite.paintAt(g, offsetX, offsetY);
			} else {
				GraphicsUtils.fillGradientRect(g, offsetX, offsetY, sprite.bounds.size.maxX, sprite.bounds.size.maxY, sprite.borderWidth, 0xFF888888, 0xFF0000FF);
			}
		}
		
		// process slide
		speedX += accelX;
		x += (int) speedX;
		speedY += accelY;
		y += (int) speedY;
		
		movedRect.setBounds(x, y, bounds.size.maxX, bounds.size.maxY);
		// The overlay moves with the position and the shadow trails it. When the moved rectangle
		// leaves the bounds, the shadow is drawn at the bounds origin and the move ends.
		if (Rect.intersect(bounds, movedRect, null)) {
			if (overlay != null) {
				overlay.draw(g, x, y);
			}
			if (shadow != null) {
				shadow.draw(g, x + spriteOffsetX, y + spriteOffsetY);
			}
			dirty = true;
		} else {
			if (shadow != null) {
				shadow.draw(g, bounds.position.col, bounds.position.row);
			}
		}
		
		screen.endDraw();
		screen.flushGraphics(bounds.position.col, bounds.position.row, bounds.size.maxX, bounds.size.maxY);
		return dirty;
	}
	
	/**
	 * Drops the sprite, image, area and pixel references listed below before the parent's prepare.
	 * sprite, overlay, shadow and bounds are not cleared here.
	 */
	public final void prepare() {
		spriteA = null;
		spriteB = null;
		backImage = null;
		image = null;
		area = null;
		background = null;
		pixels = null;
		super.prepare();
	}

}
