/*
 * Supplies an LmdbDataSource by opening an LMDB environment in the directory named by the injected
 * lmdb.path, with map size, database count and reader count from the other injected settings. get
 * creates the directory when it is missing. A blank path or a failed mkdirs makes get return null
 * instead of a data source.
 */
package cool.taomu.box.storage.lmdb;

import java.io.File;
import java.nio.ByteBuffer;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;
import org.lmdbjava.ByteBufferProxy;
import org.lmdbjava.Env;
import org.lmdbjava.EnvFlags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
public class LmdbProvider implements Provider<LmdbDataSource> {
    private static final Logger LOG = LoggerFactory.getLogger(LmdbProvider.class);

    @Inject
    @Named("lmdb.path")
    private String path;

    @Inject
    @Named("lmdb.maxSize")
    private int maxSize;

    @Inject
    @Named("lmdb.maxDbs")
    private int maxDbs;

    @Inject
    @Named("lmdb.maxReaders")
    private int maxReaders;

    @Override
    public LmdbDataSource get() {
        // Logs the class name, not the configured values that toString reports.
        LOG.info(LmdbProvider.class.toString());

        if (StringUtils.isNotBlank(path)) {
            File lmdbPath = new File(path);

            boolean flag = lmdbPath.exists();

            if (!flag) {
                // mkdirs also creates missing parent directories, and its false result stops the
                // environment from being opened.
                flag = lmdbPath.mkdirs();
            }

            if (flag) {
                // The cast to long happens before multiplying, so 4096 gives 4294967296 bytes
                // instead of overflowing int, and 64 gives 67108864.
                LmdbDataSource ds = new LmdbDataSource();
                // maxSize is given in megabytes
                final Env<ByteBuffer> env = Env.create(ByteBufferProxy.PROXY_OPTIMAL)
                        .setMapSize((long) maxSize * 1024 * 1024)
                        .setMaxDbs(maxDbs)
                        .setMaxReaders(maxReaders)
                        .open(lmdbPath, new EnvFlags[]{});
                ds.setEnv(env);

                return ds;
            }
        }

        return null;
    }

    @Override
    @Pure
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.add("path", path);
        b.add("maxSize", maxSize);
        b.add("maxDbs", maxDbs);
        b.add("maxReaders", maxReaders);
        return b.toString();
    }
}
