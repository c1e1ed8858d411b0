/*
 * Declares storage for a seasonal theme spread over three tables: the config itself, plus icons
 * and colors looked up by name. Each table has a replacing insert and a delete of every row. The
 * icon and color tables also have a delete of one entry by name and a lookup by name.
 */
package via.rider.repository.dao;

import java.util.List;

import via.rider.repository.entities.CustomColorEntity;
import via.rider.repository.entities.CustomIconEntity;
import via.rider.repository.entities.SeasonalConfigEntity;

/**
 * Seasonal theme tables: the theme config, its custom icons and its custom colors. Inserts replace
 * a row with the same key. Every call is synchronous, so callers run it off the main thread.
 */
public interface SeasonalConfigDao {

    void insertSeasonalConfig(SeasonalConfigEntity config);

    void insertIcon(CustomIconEntity icon);

    void insertColor(CustomColorEntity color);

    /**
     * Deletes the icon with the same name.
     */
    void deleteCustomIcon(CustomIconEntity icon);

    /**
     * Deletes the color with the same name.
     */
    void deleteCustomColor(CustomColorEntity color);

    void deleteSeasonalConfig();

    /**
     * Empties the icon table, whatever the names.
     */
    void deleteAllCustomIcons();

    /**
     * Empties the color table, whatever the names.
     */
    void deleteAllCustomColors();

    /**
     * Returns every stored config row as a list.
     */
    List<SeasonalConfigEntity> getSeasonalConfig();

    /**
     * At most one element, since the name is the key.
     */
    List<CustomIconEntity> getCustomIcon(String name);

    /**
     * Looks up colors by name, in the same way getCustomIcon looks up icons.
     */
    List<CustomColorEntity> getCustomColor(String name);
}
