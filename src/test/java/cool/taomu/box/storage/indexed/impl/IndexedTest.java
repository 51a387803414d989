/*
 * Tests Indexed through IIndexed: the output of main, records kept by key path or by a counter,
 * and index lookups. assertIndexLookup takes any opened store, so LmdbIndexedTest runs the same
 * checks on LMDB.
 */
package cool.taomu.box.storage.indexed.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cool.taomu.box.storage.indexed.inter.IIndexed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IndexedTest {
  static final String P1 = "{\"id\":\"p1\",\"email\":\"a@x\",\"city\":\"Oslo\"}";
  static final String P2 = "{\"id\":\"p2\",\"email\":\"b@x\",\"city\":\"Oslo\"}";

  @Test
  void mainPrintsTheRecordFromBothIndexed() {
    // System.out is swapped for a buffer around main and restored in finally, so a failure cannot
    // leave later output captured.
    final PrintStream out = System.out;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      Indexed.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // main must print the same record twice, each ending in the platform line separator.
    final String line = "{\"id\":\"aa\",\"name\":\"Hello World\"}" + System.lineSeparator();
    assertEquals(line + line, bytes.toString());
  }

  @Test
  void storeKeepsRecordsByKeyPathOrCounter() {
    final IIndexed people = new Indexed();
    // Opening with "1" names the store people@1; a second instance opened by that name must see
    // each put, remove and clear made through the first.
    people.open("people", "1");
    people.createKeyPath("id");
    people.put(P1);
    final IIndexed same = new Indexed();
    same.open("people@1");
    assertEquals(P1, same.get("p1"));
    assertNull(same.get("p2"));
    people.remove("p1");
    assertNull(same.get("p1"));
    people.put(P2);
    people.clear();
    assertNull(same.get("p2"));
    people.put("{\"id\":3}");
    assertEquals("{\"id\":3}", same.get("3"));

    final IIndexed notes = new Indexed();
    // Without a key path keys count from 1, and a second instance on the same store continues the
    // count at 3.
    notes.open("notes");
    notes.put("{\"text\":\"a\"}");
    notes.put("{\"text\":\"b\"}");
    assertEquals("{\"text\":\"a\"}", notes.get("1"));
    assertEquals("{\"text\":\"b\"}", notes.get("2"));
    final IIndexed otherNotes = new Indexed();
    otherNotes.open("notes");
    otherNotes.put("{\"text\":\"c\"}");
    assertEquals("{\"text\":\"a\"}", notes.get("1"));
    assertEquals("{\"text\":\"c\"}", notes.get("3"));
  }

  @Test
  void indexLooksUpUniqueAndNonUnique() {
    final IIndexed people = new Indexed();
    people.open("indexed-people");
    assertIndexLookup(people);
  }

  /** On the open store: a key path, a unique and two non-unique indexes, records put, cleared, removed and changed, then the lookups. */
  static void assertIndexLookup(final IIndexed people) {
    people.createKeyPath("id");
    people.createIndex("email", true);
    people.createIndex("city", false);
    people.createIndex("age", false);
    people.put(P1);
    people.put(P2);
    assertEquals(P2, people.get("email", "b@x"));
    // city is non-unique and both records are in Oslo, so either may come back.
    assertTrue(Set.of(P1, P2).contains(people.get("city", "Oslo")));
    assertNull(people.get("email", "c@x"));
    people.clear();
    people.put(P2);
    assertEquals(P2, people.get("city", "Oslo"));
    people.put(P1);
    people.remove("p1");
    assertEquals(P2, people.get("city", "Oslo"));
    assertNull(people.get("email", "a@x"));
    final String moved = "{\"id\":\"p2\",\"email\":\"b@x\",\"city\":\"Bergen\",\"age\":30}";
    // Re-putting p2 must drop it from the Oslo entry and add it to the age index, where 30 is
    // looked up as "30".
    people.put(moved);
    assertNull(people.get("city", "Oslo"));
    assertEquals(moved, people.get("age", "30"));
  }
}
