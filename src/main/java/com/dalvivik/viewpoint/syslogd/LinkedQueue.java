/*
 * Hands objects from producer threads to consumer threads in arrival order, blocking takers while
 * the queue is empty.
 */
package com.dalvivik.viewpoint.syslogd;

import java.util.LinkedList;

/**
 * A FIFO queue whose take() waits until an element is there.
 */
public class LinkedQueue {
	private final LinkedList<Object> m_list = new LinkedList<Object>();

	public synchronized void put(Object obj) throws InterruptedException {
		m_list.addLast(obj);
		notifyAll();
	}

	public synchronized Object take() throws InterruptedException {
		// A loop, not an if: notifyAll wakes every waiting taker, and another taker may empty the
		// list first.
		while (m_list.isEmpty()) {
			wait();
		}
		return m_list.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return m_list.isEmpty();
	}

	public synchronized long size() {
		return m_list.size();
	}

	public synchronized void removeAll() {
		m_list.clear();
	}
}
