/*
 * Base class holding one byte kind, which the Style constructor sets.
 */
package unnamed;

public class Element{

	public byte kind;

	public Element(){
	}
}
