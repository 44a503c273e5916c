/*
 * FIFO queue whose methods all lock the instance, so enqueue, dequeue, contains and clear do not
 * interleave; dequeue returns null on an empty queue, and contains compares with equals.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import java.util.LinkedList;

/**
 * Thread-safe FIFO queue.
 */
class SyncQueue<T> {

    LinkedList<T> list;

    public SyncQueue() {
        list = new LinkedList<T>();
    }

    public synchronized void enqueue(T data) {
        list.add(data);
    }

    public synchronized boolean isEmpty() {
        return list.isEmpty();
    }

    public synchronized T dequeue() {
        return list.poll();
    }

    public synchronized boolean contains(T data) {
        return list.contains(data);
    }

    public synchronized void clear() {
        list.clear();
    }

}
