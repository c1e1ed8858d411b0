/*
 * Base for Parcelable deeplink models. The Uri constructor calls the subclass's parse hook before
 * the subclass's own field initializers and constructor body run.
 */
package via.rider.model;

import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public abstract class CommonDeeplink implements Parcelable {

    public CommonDeeplink()
    {

    }

    public CommonDeeplink(@NonNull Uri deeplinkUri) {
        parse(deeplinkUri);
    }

    protected abstract void parse(@NonNull Uri uri);

    @Override
    public int describeContents() {
        return 0;
    }
}
