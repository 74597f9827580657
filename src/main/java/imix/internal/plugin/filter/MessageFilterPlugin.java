/*
 * Passes every received and sent message through the FilterMessage set by setFilterMessage, and
 * returns the message unchanged when no filter is set. The filter is read on each call, so it can
 * be replaced at any time. start and stop do nothing, so the plugin has no lifecycle state of its
 * own.
 */
package imix.internal.plugin.filter;

import imix.internal.Application;
import imix.internal.IMIXLog;
import imix.internal.SLFLogFactory;
import imix.internal.plugin.FilterMessage;
import imix.internal.plugin.FilterPlugin;
import imix.internal.session.AbstractSession;

/**
 * A plugin that passes received and sent messages through a {@link FilterMessage}.
 */
public class MessageFilterPlugin implements FilterPlugin {

    public static final String NAME = "MessageFilterPlugin";
    private static IMIXLog log = SLFLogFactory
	    .getStaticLogger(NAME);

    private Application application = null;
    private FilterMessage filterMessage = null;

    public FilterMessage getFilterMessage() {
	return filterMessage;
    }

    public void setFilterMessage(FilterMessage filterMessage) {
	this.filterMessage = filterMessage;
    }

    /**
     * Returns whatever the filter returns, which may be a different object than msg; with no
     * filter it returns msg itself.
     */
    public Object filterRecv(Object msg, AbstractSession session) {
	if (filterMessage != null) {
	    return filterMessage.filterRecv(msg, session);
	} else {
	    return msg;
	}

    }

    public Object filterSend(Object msg, AbstractSession session) {
	if (filterMessage != null) {
	    return filterMessage.filterSend(msg, session);
	} else {
	    return msg;
	}
    }

    public String getName() {
	return NAME;
    }

    public void setApplication(Application application) {
	this.application = application;

    }

    public void start() {
    }

    public void stop() {
    }

}
