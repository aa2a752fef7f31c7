package unnamed;

public final class CharSet{

	public FontData[] glyphs;
	public short code;
	public int flags;

	public CharSet(){
		// Always three FontData entries, indexed by FrameInfo.glyphSet in FontRegistry.
		glyphs = new FontData[3];

		for (int i = 0; i < 3; i++){
			glyphs[i] = new FontData();
		}
	}
}
