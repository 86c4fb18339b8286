/*
 * Collects the info section of a torrent: a name, a piece length, the file entries and the
 * per-piece hashes. serialize writes the section's keys straight into a caller's BenCoder, so the
 * caller must open the enclosing dictionary, as TorrentMeta does. write and read carry the same
 * data in a binary form, with counts written before the file and hash entries so that read can
 * rebuild both lists.
 */
package ru.ralnerix.torrent.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kotlin.text.Charsets;

public class TorrentInfo extends MetaPart {
    private List<TorrentFile> files = new LinkedList<>();
    private List<byte[]> hashes = new LinkedList<>();
    private String name = null;
    private int pieceLength = -1;

    public String getName() {
        return name;
    }

    public TorrentInfo setName(String name) {
        this.name = name;
        return this;
    }

    public int getPieceLength() {
        return pieceLength;
    }

    public TorrentInfo setPieceLength(int pieceLength) {
        this.pieceLength = pieceLength;
        return this;
    }

    /**
     * Read-only view of the hash list; hashes are added through the hash methods.
     */
    public List<byte[]> hashes() {
        return Collections.unmodifiableList(hashes);
    }

    public void hash(byte[] hash) {
        hashes.add(hash);
    }

    /**
     * Replaces the hash at pos when one exists there, otherwise inserts it; a pos beyond the
     * current size makes List.add throw IndexOutOfBoundsException.
     */
    public void hash(byte[] hash, int pos) {
        if (hashes.size() > pos) hashes.set(pos, hash);
        else hashes.add(pos, hash);
    }

    public List<TorrentFile> getFiles() {
        return files;
    }

    /**
     * Appends a blank entry and returns it for the caller to fill with the setters; serialize and
     * write throw until every entry is complete.
     */
    public TorrentFile file() {
        TorrentFile file = new TorrentFile();
        files.add(file);
        return file;
    }

    public void serialize(BenCoder coder) {
        if (files.isEmpty() || hashes.isEmpty() || name == null || pieceLength == -1) throw new IllegalStateException("Not completed torrent info");
        coder.writeBenString("files");
        serializeFiles(coder);
        coder.writeBenString("pieces");
        // Pieces form one bencoded string of all hashes joined, with its length taken as count
        // times 20: three hashes give "60:" followed by 60 raw bytes.
        coder.writeString((hashes.size() * 20 + ":").getBytes(Charsets.UTF_8));
        for (byte[] hash : hashes) {
            coder.writeString(hash);
        }
        coder.writeBenString("piece length");
        coder.writeBenInteger(pieceLength);
        coder.writeBenString("name");
        coder.writeBenString(name);
    }

    private void serializeFiles(BenCoder coder) {
        coder.writeList(() -> {
            for (TorrentFile file : files) {
                file.serialize(coder);
            }
        });
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        if (files.isEmpty() || hashes.isEmpty() || name == null || pieceLength == -1) throw new IllegalStateException("Not completed torrent info");
        // Binary layout: piece length, name, file count, each file, hash count, then the raw hash
        // bytes.
        output.writeInt(pieceLength);
        output.writeUTF(name);
        output.writeInt(files.size());
        for (TorrentFile file : files) {
            file.write(output);
        }
        output.writeInt(hashes.size());
        for (byte[] hash : hashes) {
            output.write(hash);
        }
    }

    @Override
    public void read(DataInputStream input) throws IOException {
        pieceLength = input.readInt();
        name = input.readUTF();
        int filesNum = input.readInt();
        // read swaps in fresh lists sized from the stream, dropping any files and hashes held
        // before.
        files = new ArrayList<>(filesNum);
        for (int i = 0; i < filesNum; i++) {
            TorrentFile file = new TorrentFile();
            file.read(input);
            files.add(file);
        }
        int hashesNum = input.readInt();
        hashes = new ArrayList<>(hashesNum);
        for (int i = 0; i < hashesNum; i++) {
            byte[] hash = new byte[20];
            input.readFully(hash);
            hashes.add(hash);
        }
    }

    @Override
    public String toString() {
        return "TorrentInfo{" +
                "files=" + files +
                ", hashes=" + hashes +
                ", name='" + name + '\'' +
                ", pieceLength=" + pieceLength +
                '}';
    }
}
