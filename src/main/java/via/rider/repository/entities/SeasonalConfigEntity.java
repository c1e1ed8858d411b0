/*
 * Describes one seasonal configuration: a version string, start and expiration times as longs, a
 * readiness flag and the city it belongs to. SeasonalConfigDao_Impl writes these fields as columns
 * of the SeasonalConfigEntity table. When reading, it rebuilds each object through the no-argument
 * constructor and the setters.
 */
package via.rider.repository.entities;

import android.support.annotation.NonNull;

public class SeasonalConfigEntity {
    /**
     * Equals the table name that SeasonalConfigDao_Impl uses in its SQL strings.
     */
    public static final String TABLE_NAME = "SeasonalConfigEntity";

    @NonNull
    private String version;

    private long startDate;
    private long expirationDate;

    /**
     * False by default. The four-argument constructor does not set it, so a new config is not
     * ready until setReady(true) is called.
     */
    private boolean isReady;

    private long cityId;

    public SeasonalConfigEntity() {
    }

    public SeasonalConfigEntity(@NonNull String version, long startDate, long expirationDate, long cityId) {
        this.version = version;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
        this.cityId = cityId;
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setVersion(@NonNull String version) {
        this.version = version;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    @Override
    public String toString() {
        return "version: " + version + "startDate: " + startDate + "expirationDate: " + expirationDate + "cityId: " + cityId + "isReady: " + isReady;
    }
}
