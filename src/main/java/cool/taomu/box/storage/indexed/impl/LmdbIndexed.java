/*
 * Stores JSON text records persistently through an injected IStorage and follows the same open,
 * put, get and remove contract as the in-memory variant. Each space name is also a store name that
 * holds both the records and the field@value index entries, whose values are serialized HashSets
 * of record keys. Per-space settings live in shared stores keyed by the space name: keyPath holds
 * the key field, lmdb-indexed-index holds a serialized set of Index objects, and
 * lmdb-indexed-counter holds the last generated number as decimal text. Reads always go to
 * storage, so no records are held in memory.
 */
package cool.taomu.box.storage.indexed.impl;

import cool.taomu.box.ioc.ann.Binder;
import cool.taomu.box.ioc.ann.Binders;
import cool.taomu.box.ioc.entity.Scope;
import cool.taomu.box.storage.indexed.abs.AbsIndexed;
import cool.taomu.box.storage.indexed.inter.IIndexed;
import cool.taomu.box.storage.inter.IStorage;
import cool.taomu.box.storage.lmdb.LmdbDataSource;
import cool.taomu.box.storage.lmdb.LmdbProvider;
import cool.taomu.box.storage.lmdb.LmdbUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.lmdbjava.Dbi;

/**
 * Declares the injector bindings: LmdbDataSource to LmdbProvider, and IStorage and IIndexed to
 * LmdbUtils and to this class, the last two in singleton scope.
 */
@SuppressWarnings("all")
@Binders(
  {@Binder(bind = LmdbDataSource.class, to = LmdbProvider.class), @Binder(bind = IStorage.class, to = LmdbUtils.class, in = Scope.SINGLETON), @Binder(bind = IIndexed.class, to = LmdbIndexed.class, in = Scope.SINGLETON)}
)
public class LmdbIndexed extends AbsIndexed {
  @Accessors
  public static class Index implements Serializable {
    private String field;
    
    private boolean unique;
    
    public Index(final String field, final boolean unique) {
      this.field = field;
      this.unique = unique;
    }
    
    @Pure
    public String getField() {
      return this.field;
    }
    
    public void setField(final String field) {
      this.field = field;
    }
    
    @Pure
    public boolean isUnique() {
      return this.unique;
    }
    
    public void setUnique(final boolean unique) {
      this.unique = unique;
    }
  }
  
  // Only scratch space: put reloads it from lmdb-indexed-counter before it generates each key, so
  // the stored count, not this value, decides the numbering.
  private AtomicLong counter = new AtomicLong(0);
  
  @Inject
  private IStorage lmdb;
  
  private String name;
  
  /**
   * 指定一个空间索引到文本
   */
  @Override
  public void open(final String name) {
    // Nothing is created here; stores are first touched by later calls, and those calls require
    // the name to be set.
    this.name = name;
  }
  
  @Override
  public void open(final String name, final String version) {
    this.name = IterableExtensions.<String>join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(name, version)), "@");
  }
  
  @Override
  public void createKeyPath(final String id) {
    this.lmdb.put("keyPath", Objects.<String>requireNonNull(this.name), id.getBytes());
  }
  
  @Override
  public void createIndex(final String fieldName, final boolean unique) {
    // Reads, changes and writes back the space's index list; a missing entry, whether null or a
    // KeyNotFoundException, starts with an empty set. Records already stored get no entry for the
    // new index, because only later puts write one.
    final HashSet<LmdbIndexed.Index> indexSet = new HashSet<LmdbIndexed.Index>();
    try {
      final byte[] indexBytes = this.lmdb.get("lmdb-indexed-index", this.name);
      if ((indexBytes != null)) {
        indexSet.addAll(((Collection) SerializationUtils.deserialize(indexBytes)));
      }
    } catch (final Throwable _t) {
      if (_t instanceof Dbi.KeyNotFoundException) {
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    final LmdbIndexed.Index newIndex = new LmdbIndexed.Index(fieldName, unique);
    indexSet.add(newIndex);
    this.lmdb.put("lmdb-indexed-index", this.name, SerializationUtils.serialize(indexSet));
  }
  
  @Override
  public Object get(final String index, final String value) {
    try {
      final byte[] keyBytes = this.lmdb.get(Objects.<String>requireNonNull(
        this.name), 
        IterableExtensions.<String>join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(index, value)), "@"));
      if ((keyBytes == null)) {
        return null;
      }
      // The set is a HashSet, so when several keys match, which one comes first does not follow
      // their values.
      final String keyPath = IterableExtensions.<String>head(((Collection<String>) SerializationUtils.deserialize(keyBytes)));
      return this.get(keyPath);
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Override
  public Object get(final String key) {
    final byte[] bytes = this.lmdb.get(Objects.<String>requireNonNull(this.name), key);
    if ((bytes == null)) {
      return null;
    }
    // The bytes are decoded with the platform default charset.
    return new String(bytes);
  }
  
  @Override
  public void put(final String result) {
    try {
      Objects.<String>requireNonNull(this.name);
      String keyPath = null;
      byte[] bytes = null;
      try {
        bytes = this.lmdb.get("keyPath", this.name);
      } catch (final Throwable _t) {
        if (_t instanceof Dbi.KeyNotFoundException) {
        } else {
          throw Exceptions.sneakyThrow(_t);
        }
      }
      if ((bytes == null)) {
        // Example: a stored counter of 4 gives key 5, and 5 is written back before the record is
        // stored, so the next put continues at 6.
        final byte[] lastBytes = this.lmdb.get("lmdb-indexed-counter", this.name);
        this.counter.set(((lastBytes == null) ? 0 : Long.parseLong(new String(lastBytes))));
        keyPath = String.valueOf(this.counter.incrementAndGet());
        this.lmdb.put("lmdb-indexed-counter", this.name, keyPath.getBytes());
      } else {
        // The key field's name is decoded as UTF-8, and its value is read from the record through
        // the script helper.
        keyPath = (String) this.getKeyPath(new String(bytes, "UTF-8"), result);
      }
      // Clears the index entries of any record already under this key before the new values are
      // indexed.
      this.remove(keyPath);
      this.lmdb.put(Objects.<String>requireNonNull(this.name), keyPath, result.getBytes());
      final HashSet<LmdbIndexed.Index> indexSet = new HashSet<LmdbIndexed.Index>();
      try {
        final byte[] indexBytes = this.lmdb.get("lmdb-indexed-index", Objects.<String>requireNonNull(this.name));
        if ((indexBytes != null)) {
          indexSet.addAll(((Collection) SerializationUtils.deserialize(indexBytes)));
        }
      } catch (final Throwable _t_1) {
        if (_t_1 instanceof Dbi.KeyNotFoundException) {
        } else {
          throw Exceptions.sneakyThrow(_t_1);
        }
      }
      if ((!indexSet.isEmpty())) {
        for (final LmdbIndexed.Index index : indexSet) {
          {
            final Object indexValue = this.getIndexValue(index.getField(), result);
            final HashSet<String> indexhashSet = new HashSet<String>();
            // A unique index overwrites the entry with just this key; a non-unique one merges the
            // key into those already stored, so record 5 joining {3} under name@Hello World gives
            // {3, 5}.
            if (index.isUnique()) {
              indexhashSet.add(keyPath);
            } else {
              try {
                final byte[] keysBytes = this.lmdb.get(
                  Objects.<String>requireNonNull(this.name), 
                  IterableExtensions.<String>join(Collections.<Object>unmodifiableList(CollectionLiterals.<Object>newArrayList(index.getField(), indexValue)), "@"));
                if ((keysBytes != null)) {
                  indexhashSet.addAll(((Collection) SerializationUtils.deserialize(keysBytes)));
                }
              } catch (final Throwable _t_2) {
                if (_t_2 instanceof Dbi.KeyNotFoundException) {
                } else {
                  throw Exceptions.sneakyThrow(_t_2);
                }
              }
              indexhashSet.add(keyPath);
            }
            this.lmdb.put(
              Objects.<String>requireNonNull(this.name), 
              IterableExtensions.<String>join(Collections.<Object>unmodifiableList(CollectionLiterals.<Object>newArrayList(index.getField(), indexValue)), "@"), SerializationUtils.serialize(indexhashSet));
          }
        }
      }
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  @Override
  public void remove(final String key) {
    // The old record must be read before it is deleted, because its field values name the index
    // entries to update.
    final String record = (String) this.get(key);
    if ((record == null)) {
      return;
    }
    this.lmdb.remove(Objects.<String>requireNonNull(this.name), key);
    final byte[] indexBytes = this.lmdb.get("lmdb-indexed-index", this.name);
    if ((indexBytes != null)) {
      for (final LmdbIndexed.Index index : ((Collection<LmdbIndexed.Index>) SerializationUtils.deserialize(indexBytes))) {
        final String indexKey = this.getIndexKey(index.getField(), record);
        final byte[] keysBytes = this.lmdb.get(this.name, indexKey);
        if ((keysBytes != null)) {
          final HashSet<String> keys = SerializationUtils.<HashSet<String>>deserialize(keysBytes);
          keys.remove(key);
          // A set that becomes empty deletes its field@value entry instead of being stored empty.
          if (keys.isEmpty()) {
            this.lmdb.remove(this.name, indexKey);
          } else {
            this.lmdb.put(this.name, indexKey, SerializationUtils.serialize(keys));
          }
        }
      }
    }
  }
  
  @Override
  public void clear() {
    // Only the space's own store is passed, and it holds the records and the field@value entries;
    // the key path, index list and counter sit in the other stores under this name.
    this.lmdb.clear(Objects.<String>requireNonNull(this.name));
  }
}
