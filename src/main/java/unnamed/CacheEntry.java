package unnamed;

/**
 * A keyed data entry; equality and hash code are based on the key alone.
 */
public final class CacheEntry {
  public int key;
  public byte[] data;
  public boolean flag;
  public Object value;
  
  public CacheEntry() {
    key = 0;
    data = null;
  }
  
  public CacheEntry(int key) {
    this.key = key;
    data = null;
  }
  
  public CacheEntry(int key, byte[] data) {
    this.key = key;
    this.data = data;
  }
  
  public final int hashCode() {
    return key;
  }
  
  public final boolean equals(Object obj) {
    // Equal to any object whose hash code equals key, including objects of other types.
    return key == obj.hashCode();
  }
}
