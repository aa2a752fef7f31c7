package unnamed;

/**
 * One change of an element in a Do Actions response: the element with this id reads data, as
 * its user state (readOwnState) when definition is false, or as its definition
 * (loadFromStream, e.g. a new page of a list) when true.
 */
public final class Chunk
{
	public long id;
	public boolean definition;
	public byte[] data;
}
