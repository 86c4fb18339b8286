/*
 * Base for torrent metadata pieces, each of which writes and reads its own binary form over data
 * streams.
 */
package ru.ralnerix.torrent.meta;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class MetaPart {

    public abstract void write(DataOutputStream output) throws IOException;
    public abstract void read(DataInputStream input) throws IOException;

}
