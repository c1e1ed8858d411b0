/*
 * Models a downloaded branding bundle: a version string, lists of named images and named colors, a
 * map style path and an expiration window given as two longs. Jackson fills it through the
 * package-private creator constructor. The nested NamedImage, NamedColor and DateRange types are
 * built the same way from their own JSON objects. The lists are stored and returned as given, with
 * no copy and no null check.
 */
package via.rider.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RemoteConfig {
    private String mVersion;
    private List<NamedImage> mImages;
    private List<NamedColor> mColors;
    private String mMapStylePath;
    /**
     * Holds the raw start and end longs, and nothing here checks that start comes before end.
     */
    private DateRange mExpirationDate;

    @JsonCreator
    RemoteConfig(@JsonProperty("version") String version,
                 @JsonProperty("images") List<NamedImage> images,
                 @JsonProperty("colors") List<NamedColor> colors,
                 @JsonProperty("mapStyle") String mapStylePath,
                 @JsonProperty("expirationDateRange") DateRange expirationDate) {
        mVersion = version;
        mImages = images;
        mColors = colors;
        mMapStylePath = mapStylePath;
        mExpirationDate = expirationDate;
    }

    public String getVersion() {
        return mVersion;
    }

    public List<NamedImage> getImages() {
        return mImages;
    }

    public List<NamedColor> getColors() {
        return mColors;
    }

    public String getMapStylePath() {
        return mMapStylePath;
    }

    public DateRange getExpirationDateRange() {
        return mExpirationDate;
    }

    public static class DateRange {
        private long start;
        private long end;

        @JsonCreator
        public DateRange(@JsonProperty("start") long start, @JsonProperty("end") long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }
    }

    /**
     * Parsed from the keys appImageName and s3Path, but its getters are annotated name and value.
     * Serializing therefore gives a different shape than the one read, matching NamedColor's
     * property names.
     */
    public static class NamedImage {
        private String mImageName;
        private String mFilePath;

        @JsonCreator
        public NamedImage(@JsonProperty("appImageName") String imageName,
                          @JsonProperty("s3Path") String filePath) {
            mImageName = imageName;
            mFilePath = filePath;
        }

        @JsonProperty("name")
        public String getImageName() {
            return mImageName;
        }

        @JsonProperty("value")
        public String getFilePath() {
            return mFilePath;
        }

        // Images are considered equal when their names match.
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            NamedImage that = (NamedImage) o;

            // Only the name is compared, so two images with the same name and different paths are
            // equal, and a HashSet keeps just the first one added.
            return mImageName != null ? mImageName.equals(that.mImageName) : that.mImageName == null;

        }

        @Override
        public int hashCode() {
            // Consistent with equals: built from the name alone, with 0 for a null name.
            return mImageName != null ? mImageName.hashCode() : 0;
        }
    }

    public static class NamedColor {
        private String mName;
        private String mValue;

        @JsonCreator
        public NamedColor(@JsonProperty("name") String name,
                          @JsonProperty("value") String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }
    }
}
