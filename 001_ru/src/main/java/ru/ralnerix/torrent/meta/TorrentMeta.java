/*
 * Builds full torrent metadata around one TorrentInfo: a comment, a tracker list and an optional
 * web seed. serialize turns it into a bencoded dictionary with fixed encoding, publisher and
 * creator entries, and toLTInfo hands those bytes to jlibtorrent's decoder. write and read use a
 * binary form that begins with the total of all file sizes, which read skips, followed by the
 * comment, trackers, web seed and the info part.
 */
package ru.ralnerix.torrent.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class TorrentMeta extends MetaPart {

    private String comment = "";
    private List<String> trackers = new LinkedList<>();
    private String httpSeed = "";
    /**
     * Final and created with the object, so read() fills this same instance in place.
     */
    private final TorrentInfo info = new TorrentInfo();

    public List<String> getTrackers() {
        return trackers;
    }

    public TorrentMeta tracker(String tracker) {
        trackers.add(tracker);
        return this;
    }

    public String getComment() {
        return comment;
    }

    public TorrentMeta setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public TorrentInfo getInfo() {
        return info;
    }

    public String getHttpSeed() {
        return httpSeed;
    }

    public TorrentMeta setHttpSeed(String httpSeed) {
        this.httpSeed = httpSeed;
        return this;
    }

    public byte[] serialize() {
        // At least one tracker is required because announce takes the first one.
        if (trackers.isEmpty()) throw new IllegalStateException("Not completed torrent meta");
        BenCoder coder = new BenCoder();
        coder.writeDictionary(() -> {
            coder.writeBenString("encoding");
            coder.writeBenString("UTF-8");

            // An empty seed leaves url-list out; otherwise the same URL is listed five times.
            if (!httpSeed.equals("")) {
                coder.writeBenString("url-list");
                coder.writeList(() -> {
                    for (int i = 0; i < 5; i++) {
                        coder.writeBenString(httpSeed);
                    }
                });
            }

            coder.writeBenString("publisher");
            coder.writeBenString("Example Studio");

            coder.writeBenString("comment");

            coder.writeBenString(comment);

            coder.writeBenString("announce-list");

            // announce-list is a single tier holding every tracker in list order.
            coder.writeList(() -> {
                coder.writeList(() -> {
                    for (String tracker : trackers) {
                        coder.writeBenString(tracker);
                    }
                });
            });


            coder.writeBenString("announce");
            coder.writeBenString(trackers.get(0));

            coder.writeBenString("created by");
            coder.writeBenString("example-author");

            coder.writeBenString("publisher-url");
            coder.writeBenString("https://publisher.example");

            coder.writeBenString("info");
            // info.serialize writes only keys and values, so the dictionary around them is opened
            // here.
            coder.writeDictionary(() -> info.serialize(coder));
        });
        return coder.toBytes();
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        if (trackers == null) throw new IllegalStateException("Not completed torrent meta");
        // Total byte size of all files: files of 10 and 5 bytes give 15. read() skips these 8
        // bytes.
        output.writeLong(info.getFiles().stream().mapToLong(TorrentFile::getSize).sum());
        output.writeUTF(comment);
        output.writeInt(trackers.size());
        for (String tracker : trackers) {
            output.writeUTF(tracker);
        }
        output.writeUTF(httpSeed);
        info.write(output);
    }

    @Override
    public void read(DataInputStream input) throws IOException {
        input.skipBytes(8);
        comment = input.readUTF();
        int trackersNum = input.readInt();
        // Cleared before reading so that repeated reads do not pile up trackers.
        trackers.clear();
        for (int i = 0; i < trackersNum; i++) {
            trackers.add(input.readUTF());
        }
        httpSeed = input.readUTF();
        info.read(input);
    }

    public com.frostwire.jlibtorrent.TorrentInfo toLTInfo() {
        try {
            // Any decode failure, checked or not, is rethrown wrapped in a RuntimeException.
            return com.frostwire.jlibtorrent.TorrentInfo.bdecode(serialize());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "TorrentMeta{" +
                "comment='" + comment + '\'' +
                ", trackers=" + trackers +
                ", httpSeed='" + httpSeed + '\'' +
                ", info=" + info +
                '}';
    }
}
