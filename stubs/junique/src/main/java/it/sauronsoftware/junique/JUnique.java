/*
 * Stand-in for the JUnique library (it.sauronsoftware.junique), which no registry serves. It does
 * the same work on this machine: one lock per id, held by one process through a file lock under
 * the temp folder, and messages sent to the holder over a loopback socket whose port the holder
 * writes beside the lock; the holder's MessageHandler answers them.
 */
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class JUnique {

    private static final Map<String, Held> HELD = new HashMap<>();

    private static final class Held {
        final RandomAccessFile file;
        final FileLock lock;
        final ServerSocket server;

        Held(RandomAccessFile file, FileLock lock, ServerSocket server) {
            this.file = file;
            this.lock = lock;
            this.server = server;
        }
    }

    private static File folder() {
        File folder = new File(System.getProperty("java.io.tmpdir"), "junique");
        folder.mkdirs();
        return folder;
    }

    private static File portFile(String id) {
        return new File(folder(), id + ".port");
    }

    public static void acquireLock(String id) throws AlreadyLockedException {
        acquireLock(id, null);
    }

    public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        if (HELD.containsKey(id)) throw new AlreadyLockedException(id);
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(folder(), id + ".lock"), "rw");
            FileLock lock;
            try {
                lock = file.getChannel().tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                file.close();
                throw new AlreadyLockedException(id);
            }
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.write(portFile(id).toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            HELD.put(id, new Held(file, lock, server));
            Thread listener = new Thread(() -> listen(server, handler), "junique-" + id);
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            try {
                if (file != null) file.close();
            } catch (IOException ignored) {
            }
            throw new IllegalStateException("Unable to take the lock " + id, e);
        }
    }

    private static void listen(ServerSocket server, MessageHandler handler) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String message = new DataInputStream(socket.getInputStream()).readUTF();
                String answer = handler == null ? null : handler.handle(message);
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                output.writeBoolean(answer != null);
                output.writeUTF(answer == null ? "" : answer);
                output.flush();
            } catch (IOException ignored) {
                // a closed server ends the loop; a broken connection only loses its own message
            }
        }
    }

    public static synchronized void releaseLock(String id) {
        Held held = HELD.remove(id);
        if (held == null) return;
        try {
            held.server.close();
            portFile(id).delete();
            held.lock.release();
            held.file.close();
        } catch (IOException ignored) {
        }
    }

    /** Sends a message to the holder of the id's lock; null when no holder answers. */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(new String(Files.readAllBytes(portFile(id).toPath()), StandardCharsets.UTF_8).trim());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                new DataOutputStream(socket.getOutputStream()).writeUTF(message);
                DataInputStream input = new DataInputStream(socket.getInputStream());
                boolean answered = input.readBoolean();
                String answer = input.readUTF();
                return answered ? answer : null;
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
