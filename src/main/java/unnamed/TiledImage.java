package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A <code>TiledImage</code> contains an array of <code>Image</code>s with the 
 * specified max <code>_TILE_SIZE</code> for width and height.
 */
public final class TiledImage {

  // Maximum width and height of a single tile.
  private static final int _TILE_SIZE = 30;

  /**
   * Indexed [row][column]; the last row and column may hold smaller tiles.
   */
  private Image tiles[][];
  public int height;

  // Shared pixel buffers holding one tile while it is processed.
  public static int[] rgb = new int[_TILE_SIZE*_TILE_SIZE];
  /**
   * Both buffers hold 900 ints, enough for one full 30 x 30 tile. createTile and
   * createRecoloredTile, which fill them, are synchronized on the class.
   */
  public static int[] rgb2 = new int[_TILE_SIZE*_TILE_SIZE];

  /**
   * Create map's tiles and replace alpha channel.
   *
   * @param _sourceTiled image compared pixel by pixel with the source image
   * @param _sourceRegular source image
   * @param _borderColor color for pixels equal in both images
   * @param _alpha alpha value for replacement
   */
  public static TiledImage createTiles(Image _sourceTiled, Image _sourceRegular, int _borderColor, int _alpha) {

    Image img = null;
    final int sourceTiledWidth = _sourceTiled.getWidth();
    final int sourceTiledHeight = _sourceTiled.getHeight();
    // Ceiling division: a width of 65 gives 2 full tiles plus one 5 pixels wide, so 3 columns.
    final int tilesNumX = ((sourceTiledWidth / _TILE_SIZE) + (((sourceTiledWidth % _TILE_SIZE) != 0) ? 1 : 0));
    final int tilesNumY = ((sourceTiledHeight / _TILE_SIZE) + (((sourceTiledHeight % _TILE_SIZE) != 0) ? 1 : 0));
    final TiledImage ti = new TiledImage(sourceTiledWidth, sourceTiledHeight, tilesNumX, tilesNumY);
    for (int nY = 0, offsY = 0; offsY < sourceTiledHeight; nY++, offsY += _TILE_SIZE) {
      for (int nX = 0, offsX = 0; offsX < sourceTiledWidth; nX++, offsX += _TILE_SIZE) {
        // Determine tile size in case stripe width is not a factor of _TILE_SIZE.
        final int tileWidth = sourceTiledWidth - offsX < _TILE_SIZE ? sourceTiledWidth - offsX : _TILE_SIZE;
        final int tileHeight = sourceTiledHeight - offsY < _TILE_SIZE ? sourceTiledHeight - offsY : _TILE_SIZE;
        // Both images are read at the same offsets, so _sourceRegular must be at least as large as
        // _sourceTiled.
        img = TiledImage.createTile(_sourceTiled, _sourceRegular, offsX, offsY,
            tileWidth,
            tileHeight,
            _borderColor, _alpha);
        ti.tiles[nY][nX] = img;
      }
    }

    return ti;
  }

  /** 
   * Create recolored map's tiles.
   *
   * @param _oldBorderColor previous color of tiles border
   * @param _sourceRegular source image
   * @param _newBorderColor new color of tiles border
   * @param _alpha alpha value for replacement
   */
  public static TiledImage createRecoloredTiles(int _oldBorderColor, Image  _sourceRegular, int _newBorderColor, int _alpha) {
    Image img = null;
    final int sourceRegularWidth = _sourceRegular.getWidth();
    final int sourceRegularHeight = _sourceRegular.getHeight();
    final int tilesNumX = ((sourceRegularWidth / _TILE_SIZE) + (((sourceRegularWidth % _TILE_SIZE) != 0) ? 1 : 0));
    final int tilesNumY = ((sourceRegularHeight / _TILE_SIZE) + (((sourceRegularHeight % _TILE_SIZE) != 0) ? 1 : 0));
    final TiledImage ti = new TiledImage(sourceRegularWidth, sourceRegularHeight, tilesNumX, tilesNumY);
    for (int nY = 0, offsY = 0; offsY < sourceRegularHeight; nY++, offsY += _TILE_SIZE) {
      for (int nX = 0, offsX = 0; offsX < sourceRegularWidth; nX++, offsX += _TILE_SIZE) {
        // Determine tile size in case stripe width is not a factor of _TILE_SIZE.
        final int tileWidth = sourceRegularWidth - offsX < _TILE_SIZE ? sourceRegularWidth - offsX : _TILE_SIZE;
        final int tileHeight = sourceRegularHeight - offsY < _TILE_SIZE ? sourceRegularHeight - offsY : _TILE_SIZE;
        img = TiledImage.createRecoloredTile(_oldBorderColor, _sourceRegular, offsX, offsY,
            tileWidth,
            tileHeight,
            _newBorderColor, _alpha);
        ti.tiles[nY][nX] = img;
      }
    }

    return ti;
  }
  
  /**
   * Draw this tiled image at specified coordinates
   * @param g graphics
   * @param x x coordinate of the drawn map
   * @param y y coordinate of the drawn map
   */
  public final void draw(Graphics g, int x, int y) {
    Image t = null;
    final int cx = g.getClipX();
    final int cy = g.getClipY();
    final int cw = g.getClipWidth();
    final int ch = g.getClipHeight();
    int offsY = 0;

    final int rows = tiles.length;
    for (int row = 0; row < rows; row++) {
      int offsX = 0;
      final int cols = tiles[row].length;
      for (int col = 0; col < cols; col++) {
        t = tiles[row][col];
        // Only render tiles intersecting the clip rectangle.
        if (Rect.intersectCoords(cx, cy, cw, ch, x + offsX, y + offsY, t.getWidth(), t.getHeight(), null)) {
          g.drawImage(t, x + offsX, y + offsY, 0);
        }
        // Advances by the real tile width, so the narrower last column lines up.
        offsX += t.getWidth();
      }
      // Row height comes from the last tile of the row; all tiles in a row share it.
      offsY += (t != null) ? t.getHeight() : 0;
    }
  }

  // Create an instance of <code>TiledImage</code>
  // and init tiles array
  private TiledImage(int w, int h, int _tilesNumX, int _tilesNumY) {
    height = h;
    tiles = new Image[_tilesNumY][_tilesNumX];
  }

  // Update borders of source regular tile with color
  // and apply alpha channel
  private static synchronized Image createTile(Image _sourceTiled, Image _sourceRegular, int _offsetX, int _offsetY, int _tileWidth, int _tileHeight, int _borderColor, int _alpha) {
    // The scan length equals the tile width, so the tile is packed row by row: pixel (x, y) sits
    // at index y * _tileWidth + x.
    _sourceTiled.getRGB(rgb, 0, _tileWidth, _offsetX, _offsetY, _tileWidth, _tileHeight);
    _sourceRegular.getRGB(rgb2, 0, _tileWidth, _offsetX, _offsetY, _tileWidth, _tileHeight);

    replaceColors(rgb, rgb2, 0, _tileWidth * _tileHeight, _borderColor, _alpha);

    // Alpha is processed, so the alpha set by replaceColors takes effect.
    return Image.createRGBImage(rgb2, _tileWidth, _tileHeight, true);
  }
  
  // Change border color of the tile.
  private static synchronized Image createRecoloredTile(int _oldBorderColor, Image _sourceRegular, int _offsetX, int _offsetY, int _tileWidth, int _tileHeight, int _newBorderColor, int _alpha) {
    _sourceRegular.getRGB(rgb2, 0, _tileWidth, _offsetX, _offsetY, _tileWidth, _tileHeight);
    replaceColor(_oldBorderColor, rgb2, 0, _tileWidth * _tileHeight, _newBorderColor, _alpha);

    return Image.createRGBImage(rgb2, _tileWidth, _tileHeight, true);
  }
  
  // Perform actual replacement of color and alpha channel
  private static void replaceColors(final int[] b1, final int[] b2, int offset, final int len, int newColor, int alpha) {
    // An alpha outside 0..254 leaves non-matching pixels untouched; only matches are recolored.
    if (alpha < 0 || alpha >= 255) {
      for (int i = 0; i < len; i++, offset++) {
        // Pixels equal in both images get newColor whole, including its own alpha byte.
        if (b2[offset] == b1[i]) {
          b2[offset] = newColor;
        }
      }
    } else {
      // Example: alpha 128 turns 0xFF112233 into 0x80112233, keeping the RGB part.
      final int alphaMask = alpha << 24;
      for (int i = 0; i < len; i++, offset++) {
        if (b2[offset] == b1[i]) {
          b2[offset] = newColor;
        } else {
          b2[offset] = (b2[offset] & 0xffffff) + alphaMask;
        }
      }
    }
  }

  // Replace color of a whole rectangle
  private static void replaceColor(final int oldColor, final int[] pixels2, int offset, final int len, int newColor, int alpha) {
    // Same rules as replaceColors, but pixels are compared against oldColor, which must include
    // its alpha byte to match.
    if (alpha < 0 || alpha >= 255) {
      for (int i = 0; i < len; i++, offset++) {
        if (pixels2[offset] == oldColor) {
          pixels2[offset] = newColor;
        }
      }
    } else {
      final int alphaMask = alpha << 24;
      for (int i = 0; i < len; i++, offset++) {
        if (pixels2[offset] == oldColor) {
          pixels2[offset] = newColor;
        } else {
          pixels2[offset] = (pixels2[offset] & 0xffffff) + alphaMask;
        }
      }
    }
  }
  
}
