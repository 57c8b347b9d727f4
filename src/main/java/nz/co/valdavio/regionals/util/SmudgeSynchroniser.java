/*
 * Splits a list of runnables into contiguous blocks, one block per worker thread. While the
 * workers run, the calling thread runs synchronisedRun(). It then polls every WAIT_PERIOD ms until
 * every worker has removed itself from mThreads, and returns synchronisedRun's result. mThreads is
 * the only shared state and is guarded by its own monitor. After one run the list is empty, so a
 * second RunSychronised starts no threads.
 */
package nz.co.valdavio.regionals.util;

import java.util.ArrayList;

public abstract class SmudgeSynchroniser<T> {

	private static int WAIT_PERIOD = 25;

	private ArrayList<SmudgeSynchroniser<T>.SynchronisedThread> mThreads;

	public abstract T synchronisedRun();

	public SmudgeSynchroniser(ArrayList<Runnable> runnables, int numberOfThreads) {
		if (runnables == null)
			throw new NullPointerException();
		if (runnables.size() == 0)
			throw new IllegalArgumentException();
		if (numberOfThreads <= 0)
			throw new IllegalArgumentException();

		mThreads = new ArrayList<SmudgeSynchroniser<T>.SynchronisedThread>();

		// Capping the thread count keeps divisionSize at least 1, so no thread gets an empty
		// block.
		if (numberOfThreads > runnables.size()) {
			numberOfThreads = runnables.size();
		}

		// The last `remainder` threads take one extra runnable in contiguous order. With 7
		// runnables and 3 threads, the split is 2, 2, 3.
		int divisionSize = runnables.size() / numberOfThreads;

		// This equals runnables.size() % numberOfThreads, which is in the range 0 to
		// numberOfThreads - 1.
		int remainder = runnables.size() - (divisionSize * numberOfThreads);

		int runnableIndex = 0;
		for (int i = 0; i < numberOfThreads; i++) {
			final SynchronisedThread synchronisedThread = new SynchronisedThread();

			synchronisedThread.numOfRunnables = divisionSize;

			// When remainder is 0 the threshold is numberOfThreads - 1, so no index passes it and
			// all blocks stay equal.
			if (i > (numberOfThreads - remainder - 1)) {
				synchronisedThread.numOfRunnables++;
			}

			final ArrayList<Runnable> thisThreadsRunnables = new ArrayList<Runnable>();

			for (int rCount = 0; rCount < synchronisedThread.numOfRunnables; rCount++) {
				Runnable r = runnables.get(runnableIndex);
				thisThreadsRunnables.add(r);

				runnableIndex++;
			}

			synchronisedThread.thread = new Thread(new Runnable() {

				@Override
				public void run() {
					for (Runnable r : thisThreadsRunnables) {
						r.run();
					}

					// Removing itself is how a worker signals completion to the polling loop in
					// RunSychronised.
					synchronized (mThreads) {
						mThreads.remove(synchronisedThread);
					}
				}
			});

			this.mThreads.add(synchronisedThread);
		}
	}

	public T RunSychronised() {

		// Starting the threads while holding the lock stops a fast worker from removing itself
		// during this for-each, which would otherwise throw ConcurrentModificationException.
		synchronized (this.mThreads) {
			for (SynchronisedThread t : this.mThreads) {
				t.thread.start();
			}
		}

		// This runs on the caller's thread, at the same time as the workers.
		T result = this.synchronisedRun();

		int remainingRunnables;

		synchronized (this.mThreads) {
			remainingRunnables = mThreads.size();
		}

		while (remainingRunnables > 0) {
			// An interrupt is only printed, so waiting continues until every worker is done.
			try {
				Thread.sleep(WAIT_PERIOD);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			synchronized (mThreads) {
				remainingRunnables = mThreads.size();
			}
		}

		return result;
	}

	private class SynchronisedThread {
		public int numOfRunnables;
		public Thread thread;
	}
}
