package unnamed;

public class BaseItem extends Element2
{
	public BaseItem(Element2 parent)
	{
		super(parent);
	}
}
