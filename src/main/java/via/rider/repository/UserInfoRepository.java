/*
 * Keeps one cached copy of the user's profile, city and attribution id in a one-table database
 * managed by BaseSQLiteRepository, and reports whether fresh values differ from it. saveUserInfo
 * clears the table and writes one row. isUserInfoChanged and getUserName read the first row back.
 * The subclass supplies its schema and table name through getCreateTableQuery and getTableName.
 */
package via.rider.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import via.rider.frontend.account2.ProfileUpdateRequest;

public class UserInfoRepository extends BaseSQLiteRepository
{

    private static final String DATABASE_NAME = "UserInfo";
    private static final String TABLE_USER_INFO = "UserInfoTable";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_SECOND_NAME = "second_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_CITY_ID = "city_id";
    private static final String KEY_APPSFLYER_UID = "appsflyer_id";

    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_USERINFO_TABLE_QUERY = "CREATE TABLE " + TABLE_USER_INFO + "("
            + KEY_FIRST_NAME + " TEXT, "
            + KEY_SECOND_NAME + " TEXT, "
            + KEY_EMAIL + " TEXT, "
            + KEY_PHONE + " TEXT, "
            + KEY_CITY_ID + " LONG, "
            + KEY_APPSFLYER_UID + " TEXT" + ")";

    public UserInfoRepository(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    public void saveUserInfo(ProfileUpdateRequest user, Long cityId, String appsFlyerUid)
    {

        ContentValues values = new ContentValues();
        values.put(KEY_FIRST_NAME, user.getName().getFirstName());
        values.put(KEY_SECOND_NAME, user.getName().getLastName());
        values.put(KEY_EMAIL, user.getContact().getEmail());
        values.put(KEY_PHONE, user.getContact().getPhone());
        values.put(KEY_CITY_ID, cityId);
        values.put(KEY_APPSFLYER_UID, appsFlyerUid);

        // The table has no unique key, so CONFLICT_REPLACE never applies here, and deleting every
        // row first is what keeps at most one row.
        delete(TABLE_USER_INFO, null, null);

        // this line will insert row, if user info did not exist,
        insertWithOnConflict(TABLE_USER_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }

    /**
     * Returns true when nothing is stored yet, when any stored text column is null, when user is
     * null, or when any compared field differs.
     */
    public boolean isUserInfoChanged(ProfileUpdateRequest user, Long cityId, String appsFlyerUid)
    {
        String selectQuery = "SELECT  * FROM " + TABLE_USER_INFO;
        MatrixCursor cursor = rawQuery(selectQuery, null);
        boolean result = true;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                String firstName = cursor.getString(cursor.getColumnIndex(KEY_FIRST_NAME));
                String lastName = cursor.getString(cursor.getColumnIndex(KEY_SECOND_NAME));
                String email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL));
                String phone = cursor.getString(cursor.getColumnIndex(KEY_PHONE));
                String appsFlyerId = cursor.getString(cursor.getColumnIndex(KEY_APPSFLYER_UID));
                Long cityIdFromDb = null;
                try
                {
                    cityIdFromDb = cursor.getLong(cursor.getColumnIndex(KEY_CITY_ID));
                }
                catch (NumberFormatException ignore)
                {
                }
                cursor.close();
                result = firstName == null || lastName == null || email == null || phone == null || appsFlyerId == null ||
                        user == null || !(firstName.equalsIgnoreCase(user.getName().getFirstName()) &&
                        lastName.equalsIgnoreCase(user.getName().getLastName()) &&
                        email.equalsIgnoreCase(user.getContact().getEmail()) &&
                        phone.equalsIgnoreCase(user.getContact().getPhone()) &&
                        appsFlyerId.equalsIgnoreCase(appsFlyerUid) &&
                        cityIdFromDb != null && cityIdFromDb.equals(cityId));

            }
        }
        return result;
    }

    public String getUserName()
    {
        String selectQuery = "SELECT  * FROM " + TABLE_USER_INFO;
        MatrixCursor cursor = rawQuery(selectQuery, null);
        String name = null;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                String firstName = cursor.getString(cursor.getColumnIndex(KEY_FIRST_NAME));
                String lastName = cursor.getString(cursor.getColumnIndex(KEY_SECOND_NAME));
                cursor.close();
                // The parts are joined with no separator, so first name Ann and last name Lee give
                // AnnLee. Null is returned when the table is empty.
                name = firstName + lastName;
            }
        }
        return name;
    }

    @Override
    public String getCreateTableQuery()
    {
        return CREATE_USERINFO_TABLE_QUERY;
    }

    @Override
    public String getTableName()
    {
        return TABLE_USER_INFO;
    }

}
