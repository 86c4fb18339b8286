/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): loads libtorrent4j'"'"'s Linux native out of the classpath before any libtorrent4j class needs it,
 * so no setting is needed, also inside another program'"'"'s class loader.
 */
package com.frostwire.jlibtorrent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class NativeLoader {
    private static final String RESOURCE = "/lib/x86_64/libtorrent4j.so";
    private static boolean loaded;

    private NativeLoader() {
    }

    public static synchronized void load() {
        if (loaded || !System.getProperty("libtorrent4j.jni.path", "").isEmpty()) return;
        loaded = true;
        try (InputStream input = NativeLoader.class.getResourceAsStream(RESOURCE)) {
            if (input == null) return;
            File folder = new File(System.getProperty("java.io.tmpdir"), "libtorrent4j-2.0.6-26");
            folder.mkdirs();
            File target = File.createTempFile("libtorrent4j", ".so", folder);
            target.deleteOnExit();
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("libtorrent4j.jni.path", target.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to unpack the libtorrent4j native library", e);
        }
    }
}
