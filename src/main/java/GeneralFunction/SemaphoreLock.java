package GeneralFunction;

import java.util.concurrent.Semaphore;

public class SemaphoreLock {

	/**
	 * Fair single permit; an interrupted acquire returns without holding it.
	 */
	Semaphore semaphore = new Semaphore(1, true);

	public void acquire() {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void release() {
		semaphore.release();
	}

}
