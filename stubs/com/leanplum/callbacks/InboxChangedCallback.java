// Stand-in for Leanplum's InboxChangedCallback.
package com.leanplum.callbacks;

public abstract class InboxChangedCallback {
    public abstract void inboxChanged();
}
