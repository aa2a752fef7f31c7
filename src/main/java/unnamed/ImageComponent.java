package unnamed;

public class ImageComponent extends BaseItem
{
	public ImageComponent(Element2 parent)
	{
		super(parent);
	}
}
