/*
 * Process-wide throttle for HttpAsyncConnection3 requests. push queues a request and starts it on
 * its own new thread only while fewer than MAX_CONNECTIONS are running. Each finished request must
 * call didComplete to free its slot and start the next one. All changes to the two lists happen
 * under the instance lock.
 */
package com.chinaums.commondhjt.net;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * HttpAsyncConnection3 的请求队列，最多同时执行 MAX_CONNECTIONS 个请求
 */
public class HttpAsyncConnectionManager {
    private static final int MAX_CONNECTIONS = 3;

    private static HttpAsyncConnectionManager instance;

    private final LinkedList<HttpAsyncConnection3> queue = new LinkedList<HttpAsyncConnection3>();
    private final List<HttpAsyncConnection3> active = new ArrayList<HttpAsyncConnection3>();

    private HttpAsyncConnectionManager() {
    }

    public static synchronized HttpAsyncConnectionManager getInstance() {
        if (instance == null) {
            instance = new HttpAsyncConnectionManager();
        }
        return instance;
    }

    /**
     * 加入队列
     */
    public synchronized void push(HttpAsyncConnection3 r) {
        queue.add(r);
        startNext();
    }

    /**
     * 请求结束，从执行列表移除并启动下一个
     */
    public synchronized void didComplete(HttpAsyncConnection3 r) {
        active.remove(r);
        startNext();
    }

    private void startNext() {
        // Example: with three active and two queued, one didComplete removes one and starts
        // exactly one queued request; a request that never calls didComplete keeps its slot taken.
        while (!queue.isEmpty() && active.size() < MAX_CONNECTIONS) {
            final HttpAsyncConnection3 next = queue.removeFirst();
            active.add(next);
            new Thread(next).start();
        }
    }
}
