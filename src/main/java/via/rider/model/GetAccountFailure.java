package via.rider.model;

import android.text.TextUtils;

import via.rider.ViaRiderApplication;
import via.rider.util.NetworkUtils;

/**
 * Records where a failed getAccount call came from (class and caller name)
 * and whether the network was connected at that time.
 */
public class GetAccountFailure {

    private final String className;
    private final String caller;
    private final boolean connected;

    /**
     * getSimpleName is empty for anonymous classes, so the name is taken from getName instead.
     */
    public GetAccountFailure(Class klass, String caller) {
        String klassSimpleName = klass.getSimpleName();
        if (TextUtils.isEmpty(klassSimpleName)) {
            // A naive way, a bit hacky, to extract outer-most class name
            String klassCanonicalName = klass.getName();
            String[] dottedNames = klassCanonicalName.split("\\.");
            String lastName = dottedNames[dottedNames.length - 1];
            // For example, "a.b.Outer$1" gives lastName "Outer$1", the "$" is at index 5, and the
            // result is "Outer".
            int dollarIndex = lastName.indexOf("$");
            int simpleNameLastIndex = dollarIndex > -1 ? dollarIndex : lastName.length() - 1;
            klassSimpleName = lastName.substring(0, simpleNameLastIndex);
        }

        this.className = klassSimpleName;
        this.caller = caller;
        // Connectivity is sampled once, when the object is created, not when it is read.
        this.connected = NetworkUtils.isNetworkConnected(ViaRiderApplication.getInstance());

    }

    public String getClassName() {
        return className;
    }

    public String getCaller() {
        return caller;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        return "Failed GetAccount investigation. calling getAccount from [" + className + "::" + caller + "]" + " and connectivity is " + (connected ? "on" : "off");
    }
}
