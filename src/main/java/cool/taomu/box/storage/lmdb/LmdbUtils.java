/*
 * Implements IStorage over the LMDB environment held by the injected LmdbDataSource, treating each
 * identifier as a named LMDB database and each key as its UTF-8 bytes. Only put creates a
 * database. get, remove and clear go through openExisting and return null or do nothing when the
 * identifier has no database. Each access that reaches storage runs in its own transaction.
 */
package cool.taomu.box.storage.lmdb;

import cool.taomu.box.storage.inter.IStorage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.lmdbjava.Cursor;
import org.lmdbjava.Dbi;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.Env;
import org.lmdbjava.GetOp;
import org.lmdbjava.PutFlags;
import org.lmdbjava.Txn;

public class LmdbUtils implements IStorage {

  @Inject private LmdbDataSource ds;

  @Override
  public int put(String identifier, String key, byte[] value) {
    final Env<ByteBuffer> env = ds.getEnv();
    // MDB_CREATE makes the database on the first write, and later calls open the existing one.
    final Dbi<ByteBuffer> db = env.openDbi(identifier, new DbiFlags[]{DbiFlags.MDB_CREATE});
    try (Txn<ByteBuffer> txn = env.txnWrite()) {
      try (Cursor<ByteBuffer> c = db.openCursor(txn)) {
        final byte[] keyByte = key.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer keyBuf = ByteBuffer.allocateDirect(keyByte.length);
        // flip sets the position to zero and the limit to the key length, so exactly the key bytes
        // are passed to LMDB.
        keyBuf.put(keyByte).flip();
        final ByteBuffer valueBuf = ByteBuffer.allocateDirect(value.length);
        valueBuf.put(value).flip();
        c.put(keyBuf, valueBuf, new PutFlags[0]);
      }
      // Writes become visible only at this commit; if an exception escapes first, closing the
      // uncommitted transaction aborts it.
      txn.commit();
    }
    // Returns 1 whether the key was new or overwritten.
    return 1;
  }

  @Override
  public byte[] get(String identifier, String key) {
    final Env<ByteBuffer> env = ds.getEnv();
    // Opening without MDB_CREATE means reading an unknown identifier does not create an empty
    // database.
    final Dbi<ByteBuffer> db = openExisting(env, identifier);
    if (db == null) {
      return null;
    }
    try (Txn<ByteBuffer> txn = env.txnRead()) {
      ByteBuffer buffer = null;
      try (Cursor<ByteBuffer> c = db.openCursor(txn)) {
        final byte[] keyByte = key.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer keyBuf = ByteBuffer.allocateDirect(keyByte.length);
        keyBuf.put(keyByte).flip();

        // MDB_SET_KEY matches only the exact key, so a miss falls through to the null return.
        if (c.get(keyBuf, GetOp.MDB_SET_KEY)) {
          buffer = c.val();
          if (buffer != null) {
            int length = buffer.limit() + buffer.position();
            byte[] bytes = new byte[length];
            // The value is copied out while the read transaction is still open, since the cursor's
            // buffer points into LMDB memory tied to that transaction.
            buffer.get(bytes);
            return bytes;
          }
        }
      }
    }
    return null;
  }

  @Override
  public void remove(String identifier, String key) {
    final Env<ByteBuffer> env = ds.getEnv();
    final Dbi<ByteBuffer> db = openExisting(env, identifier);
    if (db == null) {
      return;
    }
    try (Txn<ByteBuffer> txn = env.txnWrite()) {
      try (Cursor<ByteBuffer> c = db.openCursor(txn)) {
        final byte[] keyByte = key.getBytes(StandardCharsets.UTF_8);
        final ByteBuffer keyBuf = ByteBuffer.allocateDirect(keyByte.length);
        keyBuf.put(keyByte).flip();

        // position the cursor on the key, then delete the entry under it
        final ByteBuffer valueBuf = ByteBuffer.allocateDirect(0);
        // If the key was absent, this put creates it and the following delete removes it again, so
        // the key ends with no entry either way.
        c.put(keyBuf, valueBuf, new PutFlags[0]);
        c.delete(new PutFlags[0]);
      }
      txn.commit();
    }
  }

  @Override
  public void clear(String identifier) {
    final Env<ByteBuffer> env = ds.getEnv();
    final Dbi<ByteBuffer> db = openExisting(env, identifier);
    if (db == null) {
      return;
    }

    try (Txn<ByteBuffer> txn = env.txnWrite()) {
      // Drops the entries of the database inside a write transaction that takes effect on commit.
      db.drop(txn);
      txn.commit();
    }
  }

  /** The database named identifier, or null when nothing was ever written under it. */
  private static Dbi<ByteBuffer> openExisting(Env<ByteBuffer> env, String identifier) {
    try {
      // Without flags, a missing database raises KeyNotFoundException, which becomes null for the
      // callers' early returns.
      return env.openDbi(identifier, new DbiFlags[0]);
    } catch (Dbi.KeyNotFoundException e) {
      return null;
    }
  }
}
