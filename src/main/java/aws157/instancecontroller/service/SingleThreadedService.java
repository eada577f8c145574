package aws157.instancecontroller.service;

import aws157.instancecontroller.common.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the capability to shut down a service/thread
 * immediately by interrupting its background thread.
 */
public abstract class SingleThreadedService extends AbstractService {
	private static Logger	logger	             = LoggerFactory.getLogger(SingleThreadedService.class);


	/**
	 * Pause between serviceWork calls when no interval is given, in milliseconds.
	 */
	private static final int    DEFAULT_CYCLE_INTERVAL = 1000;	// In milliseconds

	private Thread				bgThread;
	/**
	 * Volatile so a setCycleInterval call from another thread applies at the next pause.
	 */
	private volatile long		cycleInterval;
	private volatile boolean			running;

	public SingleThreadedService(String name) {
		this(name, DEFAULT_CYCLE_INTERVAL);
	}

	public SingleThreadedService(String name, long cycleInterval) {
		super(name);
		this.cycleInterval = cycleInterval;
	}
	
	@Override
	protected void serviceInit(Context context) throws Exception {
		super.serviceInit(context);
		// Created at init and started in serviceStart; a Thread can be started only once.
		bgThread = new Thread(new BackgroundTask(), getName() + "-bg-thread");
	}

	@Override
	protected void serviceStart() throws Exception {
		super.serviceStart();
		// Set before the thread starts so the loop does not exit at once.
		running = true;
		bgThread.start();
	}

	@Override
	protected void serviceStop() throws Exception {
		super.serviceStop();
		// The flag is cleared before the interrupt so a thread woken from sleep sees it and exits.
		running = false;
		bgThread.interrupt();
	}

	protected Thread getBackgroundThread() {
		return bgThread;
	}

	/**
	 * Subclass can do any necessary work in this method.
	 * 
	 * @return TRUE if subclass want the background thread to continue
	 *         processing further, FALSE otherwise.
	 * @throws Exception
	 *             Any Exception thrown will be logged by the background thread,
	 *             but will not propagate further.
	 */
	protected abstract boolean serviceWork() throws Exception;

	public boolean isRunning() {
		return running;
	}

	public void setCycleInterval(long cycleIntervalMs) {
		cycleInterval = cycleIntervalMs;
	}

	private class BackgroundTask implements Runnable {
		@Override
		public void run() {
			Thread myThread = Thread.currentThread();
			while (running) {
				if (myThread.isInterrupted()) {
					logger.warn("Background thread is interrupted. Stopping.");
					running = false;
					break;
				}

				try {
					// Returning false ends the loop but leaves running true.
					if (serviceWork() == false) {
						break;
					}
				} catch (InterruptedException e) {
					logger.info("{} interrupted", myThread.getName());
					running = false;
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug("Exception occurred while running {}", myThread.getName(), e);
					} else {
						logger.error("Exception occurred while running {}: {}",
								myThread.getName(), e.getMessage());
					}
				}

				if (!running) {
					break;
				}

				// A zero or negative interval makes serviceWork run again without pausing.
				if (cycleInterval > 0) {
					try {
						Thread.sleep(cycleInterval);
					} catch (InterruptedException e) {
						logger.info("{} interrupted", myThread.getName());
						running = false;
					}
					
				}
			}
			logger.info("{} exited", myThread.getName());
		}
	}

}
