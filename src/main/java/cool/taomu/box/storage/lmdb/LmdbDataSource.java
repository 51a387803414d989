/*
 * Mutable holder for one LMDB environment with ByteBuffer keys and values; env stays null until
 * setEnv is called.
 */
package cool.taomu.box.storage.lmdb;

import java.nio.ByteBuffer;

import org.lmdbjava.Env;

public class LmdbDataSource {
  private Env<ByteBuffer> env;
  
  public Env<ByteBuffer> getEnv() {
    return this.env;
  }
  
  public void setEnv(final Env<ByteBuffer> env) {
    this.env = env;
  }
}
