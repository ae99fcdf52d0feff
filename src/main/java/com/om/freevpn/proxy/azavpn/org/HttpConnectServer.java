/*
 * The ServerSocket is bound in the constructor, so getLocalPort works before start. Connections
 * are served on a separate thread that start creates. The accept loop runs while running is true
 * and ignores any error from accept, the read or the write. Each connection's request is read
 * before the answer, so closing it after the answer does not reset it.
 */
package com.om.freevpn.proxy.azavpn.org;

import com.http.codec.StreamUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Local server that answers every accepted connection with an HTTP CONNECT success line, then
 * closes it.
 */

class HttpConnectServer implements Runnable {

    private final boolean daemon;
    private final String host;
    private final int port;
    private volatile boolean running = false;
    private Thread thread;
    private ServerSocket serverSocket;

    public HttpConnectServer(String host, int port, boolean daemon) throws IOException {
        this.host = host;
        this.port = port;
        this.daemon = daemon;
        bind();
    }

    public void bind() throws IOException {
        serverSocket = new ServerSocket();
        // Address reuse must be set before bind to take effect; 50 is the accept backlog, and port
        // 0 lets the system pick a port that getLocalPort then reports.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port), 50);

        int assignedPort = serverSocket.getLocalPort();
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        thread = new Thread(this);
        // A daemon thread does not keep the JVM running on exit.
        thread.setDaemon(daemon);
        thread.start();
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        try {
            running = true;

            while (running) {
                try (Socket socket = serverSocket.accept()) {
                    StreamUtils.readHeaders(socket.getInputStream());
                    socket.getOutputStream().write("HTTP/1.1 200 CONNECTED\r\n\r\n".getBytes());
                    socket.getOutputStream().flush();
                } catch (Exception swallow) {
                }
            }

        } finally {
            running = false;
        }
    }
}
