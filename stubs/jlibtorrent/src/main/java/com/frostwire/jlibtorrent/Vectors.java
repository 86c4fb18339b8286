/*
 * Stands in for com.frostwire.jlibtorrent (the launcher calls it; no registry serves its native
 * library): conversions between byte arrays and the library's vectors, handed on to libtorrent4j's.
 */
package com.frostwire.jlibtorrent;

import org.libtorrent4j.swig.byte_vector;

public final class Vectors {
    static {
        NativeLoader.load();
    }

    private Vectors() {
    }

    public static byte[] byte_vector2bytes(byte_vector vector) {
        return org.libtorrent4j.Vectors.byte_vector2bytes(vector);
    }

    public static byte_vector bytes2byte_vector(byte[] bytes) {
        return org.libtorrent4j.Vectors.bytes2byte_vector(bytes);
    }
}
