/*
 * Holds a mutable pair of name and value strings, printed as "name: value".
 */
package unnamed;

public final class NameValuePair {

  public String name;
  public String value;

  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }
  
  /**
   * A null field prints as "null" through string concatenation.
   */
  public final String toString() {
    return name + ": " + value;
  }

}
