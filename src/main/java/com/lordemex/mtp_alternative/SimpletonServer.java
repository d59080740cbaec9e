/*
 * Extends milton's Simpleton server so it listens on one given address. start(addr) stores the
 * address before calling the parent's start(), and initHttp connects to that stored address,
 * ignoring its port argument. The volatile running flag is visible to other threads: it turns true
 * only after start() returns, and false before the parent stops.
 */
package com.lordemex.mtp_alternative;

import io.milton.http.HttpManager;
import io.milton.http.http11.Http11ResponseHandler;

import org.simpleframework.transport.connect.Connection;

import java.net.InetSocketAddress;

// milton's SimpletonServer, listening on one address only, and telling whether it runs
public class SimpletonServer extends io.milton.simpleton.SimpletonServer {
    InetSocketAddress bind_addr;
    volatile boolean running = false;

    public SimpletonServer(HttpManager httpManager, Http11ResponseHandler responseHandler, int maxQueueTimeMillis, int maxProcessTimeMillis) {
        super(httpManager, responseHandler, maxQueueTimeMillis, maxProcessTimeMillis);
    }

    public void start(InetSocketAddress bind_addr) {
        this.bind_addr = bind_addr;
        start();
        running = true;
    }

    @Override
    protected void initHttp(Connection connection, int port) {
        try {
            connection.connect(bind_addr);
        } catch (Exception e) {
            // Rethrown unchecked, naming the address that could not be bound.
            throw new RuntimeException("Couldnt bind to: "+bind_addr, e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        running = false;
        super.stop();
    }
}
