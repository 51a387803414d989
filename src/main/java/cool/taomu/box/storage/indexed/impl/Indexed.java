/*
 * Keeps JSON text records in memory, grouped by a space name, with optional lookups by field
 * value. All maps are static, so every instance that opens the same name sees the same records,
 * indexes and counter; an instance keeps only its name and a reference to that space's counter.
 * open must run first, because the other methods fail on a null name. put takes a key from a
 * configured JSON field or from the next counter value, replaces any old record under that key,
 * and files the key under each index's field@value entry; remove undoes those entries.
 */
package cool.taomu.box.storage.indexed.impl;

import cool.taomu.box.storage.indexed.abs.AbsIndexed;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@ToString
@SuppressWarnings("all")
public class Indexed extends AbsIndexed {
  /**
   * 存储空间 <storage_name,<keyPath,value>>
   */
  private final static ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, String>> storage = new ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, String>>();
  
  /**
   * Maps a space name to the JSON field whose value becomes each record's key; a space with no
   * entry here numbers its records from the counter instead.
   */
  private final static ConcurrentSkipListMap<String, String> keyPathMap = new ConcurrentSkipListMap<String, String>();
  
  /**
   * 索引 <storage_name,<field,index>>
   */
  private final static ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, LmdbIndexed.Index>> indexMap = new ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, LmdbIndexed.Index>>();
  
  /**
   * 索引值 <storage_name,<field@value,keyPaths>>
   */
  private final static ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Set<String>>> indexValueMap = new ConcurrentSkipListMap<String, ConcurrentSkipListMap<String, Set<String>>>();
  
  /**
   * 计数 <storage_name,counter>
   */
  private final static ConcurrentSkipListMap<String, AtomicLong> counterMap = new ConcurrentSkipListMap<String, AtomicLong>();
  
  /**
   * open replaces this with the space's shared counter from counterMap, so two instances on one
   * name never hand out the same number.
   */
  private AtomicLong counter = new AtomicLong(0);
  
  private String name;
  
  /**
   * 指定一个空间索引到文本
   */
  @Override
  public void open(final String name) {
    this.name = name;
    // The space's maps are created only on the first open; opening a name again keeps its records,
    // indexes and count.
    if ((!Indexed.storage.containsKey(this.name))) {
      Indexed.storage.put(this.name, new ConcurrentSkipListMap<String, String>());
    }
    Indexed.indexMap.putIfAbsent(this.name, new ConcurrentSkipListMap<String, LmdbIndexed.Index>());
    Indexed.indexValueMap.putIfAbsent(this.name, new ConcurrentSkipListMap<String, Set<String>>());
    Indexed.counterMap.putIfAbsent(this.name, new AtomicLong(0));
    this.counter = Indexed.counterMap.get(this.name);
  }
  
  @Override
  public void open(final String name, final String version) {
    this.open(IterableExtensions.<String>join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(name, version)), "@"));
  }
  
  @Override
  public void createKeyPath(final String id) {
    Indexed.keyPathMap.put(Objects.<String>requireNonNull(this.name), id);
  }
  
  @Override
  public void createIndex(final String fieldName, final boolean unique) {
    Indexed.indexMap.get(Objects.<String>requireNonNull(this.name)).put(fieldName, new LmdbIndexed.Index(fieldName, unique));
  }
  
  @Override
  public Object get(final String key) {
    return Indexed.storage.get(Objects.<String>requireNonNull(this.name)).get(key);
  }
  
  @Override
  public Object get(final String index, final String value) {
    final Set<String> keyPaths = Indexed.indexValueMap.get(Objects.<String>requireNonNull(this.name)).get(
      IterableExtensions.<String>join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(index, value)), "@"));
    if ((keyPaths == null)) {
      return null;
    }
    // keyPaths is a ConcurrentSkipListSet, so head returns the smallest key in string order: with
    // keys 2 and 10 it returns 10.
    return this.get(IterableExtensions.<String>head(keyPaths));
  }
  
  @Override
  public void put(final String result) {
    String keyPath = null;
    final boolean hasKeyPath = Indexed.keyPathMap.containsKey(Objects.<String>requireNonNull(this.name));
    if (hasKeyPath) {
      keyPath = (String) this.getKeyPath(Indexed.keyPathMap.get(this.name), result);
    } else {
      keyPath = String.valueOf(this.counter.incrementAndGet());
    }
    // Removing first drops the field@value entries of any earlier record under this key, so none
    // of them keep pointing at it when the new record's values differ.
    this.remove(keyPath);
    Indexed.storage.get(Objects.<String>requireNonNull(this.name)).put(keyPath, result);
    final ConcurrentSkipListMap<String, Set<String>> values = Indexed.indexValueMap.get(this.name);
    for (final LmdbIndexed.Index index : Indexed.indexMap.get(this.name).values()) {
      final String indexKey = this.getIndexKey(index.getField(), result);
      Set<String> keyPaths = new ConcurrentSkipListSet<String>();
      // For a unique index a fresh set replaces whatever was stored, so only the latest key can be
      // found under that value; a non-unique index adds to the existing set.
      if (((!index.isUnique()) && values.containsKey(indexKey))) {
        keyPaths = values.get(indexKey);
      }
      keyPaths.add(keyPath);
      values.put(indexKey, keyPaths);
    }
  }
  
  @Override
  public void remove(final String key) {
    final String record = Indexed.storage.get(Objects.<String>requireNonNull(this.name)).remove(key);
    if ((record != null)) {
      for (final LmdbIndexed.Index index : Indexed.indexMap.get(this.name).values()) {
        final String indexKey = this.getIndexKey(index.getField(), record);
        // Returning null from computeIfPresent deletes the entry, which happens only when this key
        // was present and its removal leaves the set empty.
        Indexed.indexValueMap.get(this.name).computeIfPresent(indexKey, (k, keyPaths) -> ((keyPaths.remove(key) && keyPaths.isEmpty()) ? null : keyPaths));
      }
    }
  }
  
  @Override
  public void clear() {
    // Only records and index values are dropped; index definitions, the key path and the counter
    // stay, so numbering continues after a clear.
    Indexed.storage.get(Objects.<String>requireNonNull(this.name)).clear();
    Indexed.indexValueMap.get(this.name).clear();
  }
  
  @Pure
  @Override
  public String toString() {
    return new ToStringBuilder(this).addAllFields().toString();
  }
  
  /**
   * Shows the shared state: im1 opens aa on its own and still finds the record that im stored
   * under key aa, taken from the id field.
   */
  public static void main(final String[] args) {
    final Indexed im = new Indexed();
    im.open("aa");
    im.createKeyPath("id");
    im.put("{\"id\":\"aa\",\"name\":\"Hello World\"}");
    InputOutput.println(im.get("aa"));
    final Indexed im1 = new Indexed();
    im1.open("aa");
    InputOutput.println(im1.get("aa"));
  }
}
