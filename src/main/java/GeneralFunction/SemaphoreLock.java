package GeneralFunction;

import java.util.concurrent.Semaphore;

public class SemaphoreLock {

	/**
	 * Fair single permit; an interrupted acquire still waits until it holds it.
	 */
	Semaphore semaphore = new Semaphore(1, true);

	public void acquire() {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			semaphore.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}

	public void release() {
		semaphore.release();
	}

}
