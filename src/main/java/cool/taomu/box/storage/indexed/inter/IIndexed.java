/*
 * Contract for a named space of JSON text records: open selects the space, createKeyPath and
 * createIndex configure keys and lookups, and put, get, remove and clear then work within that
 * space.
 */
package cool.taomu.box.storage.indexed.inter;

public interface IIndexed {
  public abstract void open(final String name);
  
  public abstract void open(final String name, final String version);
  
  public abstract void createKeyPath(final String id);
  
  public abstract void createIndex(final String fieldName, final boolean unique);
  
  public abstract Object get(final String key);
  
  public abstract Object get(final String index, final String value);
  
  public abstract void put(final String result);
  
  public abstract void remove(final String key);
  
  public abstract void clear();
}
