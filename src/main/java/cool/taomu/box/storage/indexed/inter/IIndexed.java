package cool.taomu.box.storage.indexed.inter;

public interface IIndexed {
  public abstract void open(final String it);
  
  public abstract void open(final String it, final String ver);
  
  public abstract void createKeyPath(final String id);
  
  public abstract void createIndex(final String fieldName, final boolean unique);
  
  public abstract Object get(final String key);
  
  public abstract Object get(final String index, final String value);
  
  public abstract void put(final String result);
  
  public abstract void remove(final String key);
  
  public abstract void clear();
}
