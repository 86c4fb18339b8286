/*
 * Writes bencoded data into one growing in-memory buffer: strings as byte length, colon and bytes,
 * and integers between i and e. Lists and dictionaries wrap a callback that writes their items
 * through this same coder, so nesting shares the buffer. Entries go out in call order, and toBytes
 * returns everything written so far.
 */
package ru.ralnerix.torrent.meta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class BenCoder {

    private Charset utf8 = Charset.forName("UTF-8");
    private ByteArrayOutputStream cache = new ByteArrayOutputStream();

    private void writeString(String s) {
        try {
            cache.write(s.getBytes(utf8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Raw bytes with no length prefix, so callers such as TorrentInfo can build a string header
     * themselves.
     */
    void writeString(byte[] s) {
        try {
            cache.write(s);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Length counts UTF-8 bytes, not characters: "é" becomes "2:" followed by two bytes.
     */
    public void writeBenString(String s) {
        byte[] bytes = s.getBytes(utf8);
        writeString(Integer.toString(bytes.length));
        writeString(":");
        writeString(bytes);
    }

    public void writeBenString(byte[] s) {
        writeString(Integer.toString(s.length));
        writeString(":");
        try {
            cache.write(s);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeBenInteger(long l) {
        writeString("i");
        writeString(Long.toString(l));
        writeString("e");
    }

    /**
     * The block must write its own key and value pairs, and nothing here sorts the keys.
     */
    public void writeDictionary(Runnable block) {
        writeString("d");
        block.run();
        writeString("e");
    }
    public void writeList(Runnable block) {
        writeString("l");
        block.run();
        writeString("e");
    }
    public byte[] toBytes() {
        // A NUL byte is appended on each call, after the encoded data.
        writeString("\0");
        return cache.toByteArray();
    }
}
