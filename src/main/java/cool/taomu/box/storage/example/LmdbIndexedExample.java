/*
 * Example run: loads lmdb.properties from the classpath, builds an injector from the bindings on
 * LmdbIndexed, writes two people records keyed by their id field and prints both back.
 */
package cool.taomu.box.storage.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import cool.taomu.box.ioc.BindersModule;
import cool.taomu.box.storage.indexed.impl.LmdbIndexed;
import cool.taomu.box.storage.indexed.inter.IIndexed;

import java.io.InputStream;
import java.util.Properties;

import org.eclipse.xtext.xbase.lib.InputOutput;

/**
 * 例子：用 lmdb.properties 和 LmdbIndexed 的 @Binders 建 Guice 注入器，把两条记录写入 LMDB 再读出
 */
public class LmdbIndexedExample {
  public static void main(final String[] args) throws Exception {
    final Properties properties = new Properties();
    // getResourceAsStream returns null when the file is absent, and load then fails, so
    // lmdb.properties must be on the classpath.
    try (InputStream in = LmdbIndexedExample.class.getResourceAsStream("/lmdb.properties")) {
      properties.load(in);
    }
    final Injector injector = Guice.createInjector(new BindersModule(LmdbIndexed.class, properties));
    final IIndexed indexed = injector.getInstance(IIndexed.class);
    // open and createKeyPath come before put so the records are stored under the values of id, p1
    // and p2.
    indexed.open("people");
    indexed.createKeyPath("id");
    indexed.put("{\"id\":\"p1\",\"email\":\"a@x\",\"city\":\"Oslo\"}");
    indexed.put("{\"id\":\"p2\",\"email\":\"b@x\",\"city\":\"Oslo\"}");
    InputOutput.println(indexed.get("p1"));
    InputOutput.println(indexed.get("p2"));
  }
}
