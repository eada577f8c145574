/*
 * Writes each audited event to the class logger at info level, using the event's string form. init
 * only stores the context and instance manager, and start and stop only log a line, so audit does
 * not depend on any of them having run.
 */
package aws157.instancecontroller.server.audit;

import aws157.instancecontroller.common.Context;
import aws157.instancecontroller.event.Event;
import aws157.instancecontroller.event.EventAuditor;
import aws157.instancecontroller.instance.manager.InstanceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventAuditor implements EventAuditor {
	private static Logger log = LoggerFactory.getLogger(DefaultEventAuditor.class);

	private InstanceManager instanceManager;
	private Context context;

	@Override
	public void init(Context context, InstanceManager instanceManager) throws Exception {
		this.context = context;
		this.instanceManager = instanceManager;
	}

	@Override
	public void startAuditor() throws Exception {
		log.info("EventAuditor started");
	}

	@Override
	public void stopAuditor() throws Exception {
		log.info("EventAuditor stopped");
	}

	@Override
	public void audit(Event event) {
		// The "{}" placeholder makes SLF4J call the event's toString only if info logging is
		// enabled.
		log.info("{}", event);
	}
}
