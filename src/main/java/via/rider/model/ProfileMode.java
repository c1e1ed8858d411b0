package via.rider.model;

/**
 * Whether a profile is being created or an existing one edited.
 */
public enum ProfileMode {
    CREATE_PROFILE,
    EDIT_PROFILE;
}
