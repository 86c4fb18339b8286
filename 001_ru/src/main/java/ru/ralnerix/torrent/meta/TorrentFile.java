/*
 * Holds one file entry of a torrent: a path, a byte size and a 20-byte hash, set through chained
 * setters. serialize emits it as a bencoded dictionary inside TorrentInfo's files list, while
 * write and read use a compact binary form with the fields in the same order. Both output paths
 * throw IllegalStateException while any field is still unset.
 */
package ru.ralnerix.torrent.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import kotlin.text.StringsKt;

public class TorrentFile extends MetaPart {

    private String path = null;
    /**
     * -1 marks the size as unset, and serialize and write throw while it stays so.
     */
    private long size = -1;

    private byte[] hash = null;

    public long getSize() {
        return size;
    }

    public TorrentFile setSize(long size) {
        this.size = size;
        return this;
    }

    public byte[] getHash() {
        return hash;
    }

    public TorrentFile setHash(byte[] hash) {
        // Only 20-byte hashes are accepted, which matches the fixed 20 bytes that read() takes
        // from the stream.
        if (hash.length != 20) throw new IllegalArgumentException("Wrong hash size");
        this.hash = hash;
        return this;
    }

    public String getPath() {
        return path;
    }

    public TorrentFile setPath(String path) {
        this.path = path;
        return this;
    }

    public void serialize(BenCoder coder) {
        if (path == null || size == -1 || hash == null) throw new IllegalStateException("Not completed torrent file");
        coder.writeDictionary(() -> {
            coder.writeBenString("length");
            coder.writeBenInteger(size);

            coder.writeBenString("path");
            // The single path element is the hash as unsigned hex, and leading zero bytes are
            // dropped, so it can be shorter than 40 digits.
            coder.writeList(() -> coder.writeBenString(new BigInteger(1, hash).toString(16)));

            coder.writeBenString("true_path");
            // With limit 0 the split keeps every part, so "a/b/c" gives three list entries and
            // "a//b" keeps an empty middle entry.
            List<String> splittedPath = StringsKt.split(path, new char[]{'/'}, false, 0);
            coder.writeList(() -> {
                for (String s : splittedPath) {
                    coder.writeBenString(s);
                }
            });
        });
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        if (path == null || size == -1 || hash == null) throw new IllegalStateException("Not completed torrent file");
        StringBuilder builder = new StringBuilder();
        // Splitting and rejoining with '/' turns "a/b" back into "a/b"; writeUTF then throws
        // UTFDataFormatException if the encoded path exceeds 65535 bytes.
        List<String> splittedPath = StringsKt.split(path, new char[]{'/'}, false, 0);
        builder.append(splittedPath.get(0));
        for (int i = 1; i < splittedPath.size(); i++) {
            builder.append('/').append(splittedPath.get(i));
        }
        output.writeUTF(builder.toString());
        output.writeLong(size);
        output.write(hash);
    }

    @Override
    public void read(DataInputStream input) throws IOException {
        setPath(input.readUTF());
        setSize(input.readLong());
        // Fields are read in write()'s order, and readFully throws EOFException if fewer than 20
        // hash bytes remain.
        byte[] tmp = new byte[20];
        input.readFully(tmp);
        setHash(tmp);
    }

    @Override
    public String toString() {
        return "TorrentFile{" +
                "path=" + path +
                ", size=" + size +
                ", hash=" + Arrays.toString(hash) +
                '}';
    }
}
