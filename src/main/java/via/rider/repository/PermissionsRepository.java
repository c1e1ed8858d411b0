/*
 * Records the last known status of each runtime permission, using the permission string itself as
 * the key in a store named after this class. Statuses are plain ints, and a permission never
 * recorded reads as UNKNOWN.
 */
package via.rider.repository;

import android.content.Context;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PermissionsRepository extends BaseRepository {

    /**
     * Integer.MIN_VALUE keeps the unknown marker apart from the small status codes 0 to 2.
     */
    public static final int UNKNOWN = Integer.MIN_VALUE;

    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = 1;
    public static final int PERMISSION_DENIED_PERMANENTLY = 2;

    @IntDef({UNKNOWN, PERMISSION_GRANTED, PERMISSION_DENIED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionStatus {
    }

    public PermissionsRepository(Context context) {
        super(context, PermissionsRepository.class.getSimpleName());
    }

    public void setPermissionStatus(String permission, @PermissionStatus int status) {
        setInt(permission, status);
    }

    @PermissionStatus
    public int getPermissionStatus(String permission) {
        return getInt(permission, UNKNOWN);
    }

    /**
     * True only when status 2 was stored; UNKNOWN, granted and plain denied all give false.
     */
    public boolean isPermissionDeniedPermanently(String permission) {
        return getPermissionStatus(permission) == PERMISSION_DENIED_PERMANENTLY;
    }
}
