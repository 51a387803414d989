/*
 * Runs the stores against a real LMDB environment: each test loads lmdb.properties, points
 * lmdb.path at a fresh temporary folder and builds an injector from the @Binders on LmdbIndexed.
 * The tests expect IIndexed to resolve to one shared LmdbIndexed, IStorage to hold the raw bytes
 * under store name and key, and separate stores and their indexes not to mix.
 */
package cool.taomu.box.storage.indexed.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.inject.Guice;
import com.google.inject.Injector;
import cool.taomu.box.ioc.BindersModule;
import cool.taomu.box.storage.indexed.inter.IIndexed;
import cool.taomu.box.storage.inter.IStorage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LmdbIndexedTest {

  @TempDir
  Path folder;

  private Injector injector;

  @BeforeEach
  void start() throws Exception {
    final Properties properties = new Properties();
    try (InputStream in = LmdbIndexedTest.class.getResourceAsStream("/lmdb.properties")) {
      properties.load(in);
    }
    // Overriding lmdb.path after load gives each test its own empty database in the JUnit
    // temporary folder.
    properties.setProperty("lmdb.path", this.folder.toString());
    this.injector = Guice.createInjector(new BindersModule(LmdbIndexed.class, properties));
  }

  @Test
  void storeWritesRecordsToLmdb() {
    final IIndexed people = this.injector.getInstance(IIndexed.class);
    assertInstanceOf(LmdbIndexed.class, people);
    // Getting the same instance twice means IIndexed must resolve to a singleton.
    assertSame(people, this.injector.getInstance(IIndexed.class));
    people.open("people", "1");
    people.createKeyPath("id");
    people.put(IndexedTest.P1);
    assertEquals(IndexedTest.P1, people.get("p1"));
    // The record is stored as its bytes under the name people@1 and key p1, readable straight
    // through IStorage.
    assertArrayEquals(IndexedTest.P1.getBytes(), this.injector.getInstance(IStorage.class).get("people@1", "p1"));
    assertNull(people.get("p2"));
    people.remove("p1");
    assertNull(people.get("p1"));
    people.put(IndexedTest.P2);
    people.clear();
    assertNull(people.get("p2"));
    people.put("{\"id\":3}");
    assertEquals("{\"id\":3}", people.get("3"));

    // The second handle's put lands at key 2 after the first handle's 1, so numbering follows the
    // store name.
    final IIndexed notes = this.injector.getInstance(LmdbIndexed.class);
    notes.open("notes");
    notes.put("{\"text\":\"a\"}");
    final IIndexed otherNotes = this.injector.getInstance(LmdbIndexed.class);
    otherNotes.open("notes");
    otherNotes.put("{\"text\":\"b\"}");
    assertEquals("{\"text\":\"a\"}", notes.get("1"));
    assertEquals("{\"text\":\"b\"}", notes.get("2"));
  }

  @Test
  void indexesAndStoresKeepApart() {
    final IIndexed indexed = this.injector.getInstance(IIndexed.class);
    indexed.open("users");
    indexed.put("{\"name\":\"u1\"}");
    // Switching to people and back must leave the users counter and records intact, and the email
    // index of people must not answer in users.
    indexed.open("people");
    IndexedTest.assertIndexLookup(indexed);
    indexed.open("users");
    indexed.put("{\"name\":\"u2\"}");
    assertEquals("{\"name\":\"u1\"}", indexed.get("1"));
    assertEquals("{\"name\":\"u2\"}", indexed.get("2"));
    assertNull(indexed.get("email", "a@x"));
  }

  @Test
  void storageKeepsBytesUnderIdentifier() {
    final IStorage storage = this.injector.getInstance(IStorage.class);
    final byte[] value = "v".getBytes(StandardCharsets.UTF_8);
    storage.put("raw", "k", value);
    assertArrayEquals(value, storage.get("raw", "k"));
    assertNull(storage.get("raw", "missing"));
    assertNull(storage.get("never", "k"));
    // Removing or clearing an unknown name must not throw.
    storage.remove("never", "k");
    storage.clear("never");
    storage.remove("raw", "k");
    assertNull(storage.get("raw", "k"));
    storage.put("raw", "k", value);
    storage.clear("raw");
    assertNull(storage.get("raw", "k"));
  }
}
