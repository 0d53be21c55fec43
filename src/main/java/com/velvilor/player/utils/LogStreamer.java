/*
 * Streams the device log to a remote host over UDP. activate opens a socket for one host and port
 * and starts a pinger and a command receiver. Start and stop, called directly or sent as
 * datagrams, control a thread that reads logcat and sends each line as one datagram. activate must
 * run before start, because sendLine uses the socket and address it sets.
 */
package com.velvilor.player.utils;

import android.util.Log;

import com.velvilor.player.PlayerApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

public class LogStreamer implements Runnable {

    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static LogStreamer instance =  new LogStreamer();
    public static LogStreamer getInstance() { return instance; }
    private LogStreamer() { }

    private AtomicBoolean started = new AtomicBoolean(false);
    private boolean alsoToFile;

    private DatagramSocket socket;
    private InetSocketAddress address;

    /**
     * If the socket cannot be created, the socket and address are reset to null and neither thread
     * starts.
     */
    public void activate(String host, int port) {
        try {
            address = new InetSocketAddress(host, port);
            socket = new DatagramSocket();
            new Thread(new Pinger()).start();
            new Thread(new Receiver()).start();
        } catch (SocketException e) {
            Log.e("velvilor", "Failed to create datagram socket to [" + host + "]:[" + port + "]");
            address = null;
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    /**
     * The flag is set before the thread starts, so the read loop sees it as running on its first
     * check. Each call starts a new reader thread.
     */
    public void start(boolean logToFile) {
        started.set(true);
        this.alsoToFile = logToFile;
        new Thread(this).start();
    }

    private Process logToFile() {
        Process logToFileProcess;
        try {
            // The name includes the current epoch milliseconds, so each run writes a new file.
            String filename = "logcat_player_" + System.currentTimeMillis() + ".txt";
            File log_dir = new File(PlayerApp.getContext().getExternalCacheDir(), "logs");
            log_dir.mkdirs();
            File file = new File(log_dir, filename);
            Log.e("velvilor", "Outputting log to: [" + file.getAbsolutePath() + "]");
            logToFileProcess = Runtime.getRuntime().exec("logcat -f " + file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("velvilor", "Error creating log process.", e);
            logToFileProcess = null;
        }
        return logToFileProcess;
    }

    /**
     * Clears the current flag, which ends the loop holding it, then installs a fresh flag. A later
     * start therefore sets its own flag and cannot revive the old thread.
     */
    public void stop() {
        started.set(false);
        started = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        Process process;
        try {
            process = Runtime.getRuntime().exec("logcat *:V");
        } catch (IOException e) {
            Log.e("velvilor", "Log streamer failed to start.");
            stop();
            return;
        }

        Process logToFileProcess = null;
        if (alsoToFile) {
            logToFileProcess = logToFile();
        }

        LineNumberReader reader = null;

        try {
            reader = new LineNumberReader(new InputStreamReader(process.getInputStream()));

            // Keeps this run's own flag, so only the stop that clears it ends this thread, even
            // after stop has replaced the field.
            AtomicBoolean started = this.started;
            while (started.get()) {
                String l = null;
                try {
                    l = reader.readLine();
                } catch (IOException e) {
                    Log.e("velvilor", e.getClass() + ": " + e.getMessage());
                }

                // A null line comes at end of stream or after a read error. The loop then waits
                // 100 to 200 ms at random before trying again, so it does not spin.
                if (l == null) {
                    VelviLorUtils.sleep((long) (100 + 100 * Math.random()));
                } else {
                    sendLine(l);
                }
            }
        } finally {
            // Closing the reader and destroying both processes ends the logcat children along with
            // this thread.
            VelviLorUtils.close(reader);
            Log.i("velvilor", "Log streamer exiting...");
            process.destroy();
            if (logToFileProcess != null) {
                logToFileProcess.destroy();
            }
        }
    }

    private void sendLine(String l) {
        try {
            byte[] asBytes = l.getBytes();
            DatagramPacket packet = new DatagramPacket(asBytes, asBytes.length, address);
            socket.send(packet);
        } catch (IOException e) {
            Log.e("velvilor", "Failed to send packet: [" + l + "]");
        }
    }

    /**
     * Sends a ping to the activated address every 10 to 20 seconds, with no exit condition.
     */
    private class Pinger implements Runnable {

        @Override
        public void run() {
            while (true) {
                byte[] ba = "ping".getBytes();
                DatagramPacket p = new DatagramPacket(ba, ba.length);
                p.setSocketAddress(address);
                try {
                    socket.send(p);
                } catch (IOException e) {
                    Log.e("velvilor", "Error sending ping.", e);
                }
                VelviLorUtils.sleep((long) (10000 + 10000 * Math.random()));
            }
        }
    }

    private class Receiver implements Runnable {
        @Override
        public void run() {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                try {
                    socket.receive(p);
                } catch (IOException e) {
                    Log.e("velvilor", "Error receiving data.", e);
                    continue;
                }

                // Datagrams from any other host or port are dropped, so only the activated address
                // can start or stop streaming.
                if (!address.equals(p.getSocketAddress())) {
                    continue;
                }

                String command = new String(p.getData(), 0, p.getLength());

                switch (command) {
                    case "start":
                        // A start while already running is ignored, and a remote start never turns
                        // on the file copy.
                        if (!started.get()) {
                            start(false);
                        }
                        break;
                    case "stop":
                        stop();
                        break;
                    default: {
                        // Ignore
                    }
                }
            }
        }
    }
}
