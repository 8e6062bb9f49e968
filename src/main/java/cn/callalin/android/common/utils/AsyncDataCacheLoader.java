/*
 * Caches values under keys behind soft references and loads missing ones on a single background
 * thread. getData answers at once with a cached value or, on a miss, the default while queuing the
 * given task. run drains the queue, stores each result and posts the task's taskDone to the
 * handler. Queued tasks are processed only after start, and desctroy stops the loop and empties
 * both the cache and the queue.
 */
package cn.callalin.android.common.utils;

import android.os.Handler;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AsyncDataCacheLoader<K, V> implements Runnable {
	private V defaultData;

	private Map<K, SoftReference<V>> cache;

	private Queue<Task<K, V>> taskList;

	private volatile boolean go;

	private Thread thread;

	private Handler handler;

	private final Object lock = new Object();

	public AsyncDataCacheLoader(V defaultData) {
		this.defaultData = defaultData;
		// The Handler binds to the constructing thread's looper, so the loader must be created on
		// a thread that has one; every taskDone runs there.
		this.handler = new Handler();
		this.cache = Collections.synchronizedMap(new HashMap<K, SoftReference<V>>());
		this.taskList = new ConcurrentLinkedQueue<Task<K, V>>();
	}

	public abstract static class Task<T, V> {
		protected T key;

		protected Task(T key) {
			this.key = key;
		}

		public T getKey() {
			return key;
		}

		public abstract V loadDataInBackground();

		public abstract void taskDone(V data);
	}

	@Override
	public void run() {
		while (go) {
			try {
				synchronized (lock) {
					if (taskList.isEmpty()) {
						// addTask notifies this lock after enqueueing; an interrupt from desctroy
						// ends the wait with an exception, which is caught, and the loop then
						// exits because go is already false.
						lock.wait();
					}
				}
				if (!taskList.isEmpty()) {
					final Task<K, V> task = taskList.remove();
					final V data = task.loadDataInBackground();
					cache.put(task.getKey(), new SoftReference<V>(data));
					handler.post(new Runnable() {
						@Override
						public void run() {
							task.taskDone(data);
						}
					});

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			go = true;
			thread.start();
		}
	}

	public void desctroy() {
		go = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		cache.clear();
		taskList.clear();
	}

	public void addTask(Task<K, V> task) {
		taskList.add(task);
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public V getData(K key, Task<K, V> loadTask) {
		SoftReference<V> softRef = cache.get(key);
		V value = null;
		// A reference cleared by the garbage collector counts as a miss, so the caller gets the
		// default and the value is loaded again.
		if (softRef == null || softRef.get() == null) {
			addTask(loadTask);
			value = defaultData;
		} else {
			value = softRef.get();
		}
		return value;
	}

}
