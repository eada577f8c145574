package aws157.instancecontroller.service;

import aws157.instancecontroller.common.Context;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every service: keeps the lifecycle state NOTINITED -> INITED -> STARTED -> STOPPED and
 * calls each of the serviceInit, serviceStart and serviceStop hooks at most once.
 */
public abstract class AbstractService implements Service {
	private static Logger logger = LoggerFactory.getLogger(AbstractService.class);

	protected String name;

	private volatile STATE state = STATE.NOTINITED;

	private volatile Context context;

	/**
	 * Guards only the state checks, never a hook, so a hook may itself call stop.
	 */
	private final Object stateLock = new Object();

	public AbstractService(String name) {
		this.name = name;
	}

	/**
	 * Does nothing unless the service is NOTINITED. The context is kept before serviceInit runs.
	 */
	@Override
	public void init(Context context) {
		synchronized (stateLock) {
			if (state != STATE.NOTINITED) {
				return;
			}
			state = STATE.INITED;
		}
		setContext(context);
		runHook("init", () -> serviceInit(context));
	}

	/**
	 * Starts an INITED service; a started one is left as it is.
	 */
	@Override
	public void start() {
		synchronized (stateLock) {
			if (state == STATE.STARTED) {
				return;
			}
			if (state != STATE.INITED) {
				throw new IllegalStateException("Can't start " + name + " in state " + state);
			}
			state = STATE.STARTED;
		}
		runHook("start", this::serviceStart);
	}

	/**
	 * Allowed from any state; only the first call runs serviceStop.
	 */
	@Override
	public void stop() {
		synchronized (stateLock) {
			if (state == STATE.STOPPED) {
				return;
			}
			state = STATE.STOPPED;
		}
		runHook("stop", this::serviceStop);
	}

	@Override
	public Exception stopQuietly() {
		try {
			stop();
			return null;
		} catch (Exception e) {
			logger.warn("Failed to stop {}", name, e);
			return e;
		}
	}

	@Override
	public void close() throws IOException {
		stop();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Context getContext() {
		return context;
	}

	protected void setContext(Context context) {
		this.context = context;
	}

	@Override
	public STATE getServiceState() {
		return state;
	}

	@Override
	public boolean isInState(STATE state) {
		return this.state == state;
	}

	protected void serviceInit(Context context) throws Exception {
	}

	protected void serviceStart() throws Exception {
	}

	protected void serviceStop() throws Exception {
	}

	private interface Hook {
		void run() throws Exception;
	}

	/**
	 * The lifecycle methods declare no checked exception, so a checked one from a hook is wrapped.
	 */
	private void runHook(String step, Hook hook) {
		logger.debug("{}: {}", step, name);
		try {
			hook.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Failed to " + step + " " + name, e);
		}
	}
}
