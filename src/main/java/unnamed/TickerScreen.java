package unnamed;

public class TickerScreen extends BaseItem
{
	public TickerScreen(Element2 parent)
	{
		super(parent);
	}
}
