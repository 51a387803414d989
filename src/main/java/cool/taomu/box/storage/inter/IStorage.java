/*
 * Byte-array storage addressed by an identifier plus a key within it.
 */
package cool.taomu.box.storage.inter;

public interface IStorage {

  int put(String identifier, String key, byte[] value);

  byte[] get(String identifier, String key);

  void remove(String identifier, String key);

  void clear(String identifier);
}
