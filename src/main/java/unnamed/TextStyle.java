package unnamed;

public final class TextStyle extends Style
{
	public byte fontSize;
	public boolean bold;
	
	public TextStyle()
	{
		super();
	}
	
	public TextStyle(TextStyle source)
	{
		this();
		copyFrom(source);
	}
	
	/**
	 * Copies the inherited kind, selected and enabled fields as well. Any new field must be added
	 * here too.
	 */
	public final void copyFrom(TextStyle source)
	{
		this.kind = source.kind;
		this.selected = source.selected;
		this.enabled = source.enabled;
		this.fontSize = source.fontSize;
		this.bold = source.bold;
	}
}
