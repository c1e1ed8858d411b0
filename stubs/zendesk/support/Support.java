// Stand-in for the Zendesk Support SDK (no Zendesk service here): keeps the Zendesk it was set up with.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private Zendesk zendesk;

    public synchronized void init(Zendesk zendesk) {
        this.zendesk = zendesk;
    }
}
