/*
 * Plain holder for one themed icon row. The no-argument constructor and setters serve the DAO read
 * path, and the two-argument constructor builds new rows. The path is kept relative and returned
 * exactly as stored.
 */
package via.rider.repository.entities;

import android.support.annotation.NonNull;

/**
 * A themed icon: the marker name it replaces and the path of its image file, relative to the
 * app's files directory.
 */
public class CustomIconEntity {
    @NonNull
    private String name;
    /**
     * Nothing resolves this against the files directory, so callers join it to that directory
     * themselves before opening the file.
     */
    private String filePath;

    /**
     * Used by the DAO read path, which then sets every field.
     */
    public CustomIconEntity() {
    }

    public CustomIconEntity(@NonNull String name, String filePath) {
        this.name = name;
        this.filePath = filePath;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
