package cool.taomu.box.storage.indexed.impl;

import cool.taomu.box.storage.indexed.abs.AbsIndexed;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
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
  
  private final static ConcurrentSkipListMap<String, String> keyPathMap = new ConcurrentSkipListMap<String, String>();
  
  private AtomicLong index = new AtomicLong(0);
  
  private String name;
  
  /**
   * 指定一个空间索引到文本
   */
  @Override
  public void open(final String name) {
    this.name = name;
    final boolean exists = Indexed.storage.containsKey(this.name);
    final boolean missing = (!exists);
    if (missing) {
      final ConcurrentSkipListMap<String, String> newMap = new ConcurrentSkipListMap<String, String>();
      Indexed.storage.put(this.name, newMap);
    }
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
    throw new UnsupportedOperationException("TODO: auto-generated method stub");
  }
  
  @Override
  public Object get(final String key) {
    String result = null;
    result = Indexed.storage.get(Objects.<String>requireNonNull(this.name)).get(key);
    return result;
  }
  
  @Override
  public Object get(final String index, final String value) {
    throw new UnsupportedOperationException("TODO: auto-generated method stub");
  }
  
  @Override
  public void put(final String result) {
    String keyPath = null;
    final boolean hasKeyPath = Indexed.keyPathMap.containsKey(Objects.<String>requireNonNull(this.name));
    if (hasKeyPath) {
      final Object pathValue = this.getKeyPath(Indexed.keyPathMap.get(this.name), result);
      keyPath = (String) pathValue;
    } else {
      keyPath = String.valueOf(this.index.incrementAndGet());
    }
    Indexed.storage.get(Objects.<String>requireNonNull(this.name)).put(keyPath, result);
  }
  
  @Override
  public void remove(final String key) {
    Indexed.storage.get(Objects.<String>requireNonNull(this.name)).remove(key);
  }
  
  @Override
  public void clear() {
    Indexed.storage.get(Objects.<String>requireNonNull(this.name)).clear();
  }
  
  @Pure
  @Override
  public String toString() {
    return new ToStringBuilder(this).addAllFields().toString();
  }
  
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
