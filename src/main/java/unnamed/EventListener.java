/*
 * Callback interface that receives a Dialog and a byte state and returns a boolean.
 */
package unnamed;

public interface EventListener{

	boolean handleEvent(Dialog control, byte state);
}
