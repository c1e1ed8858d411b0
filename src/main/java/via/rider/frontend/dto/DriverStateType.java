/*
 * Two driver states whose lowercase names match the JSON text Jackson reads by name.
 */
package via.rider.frontend.dto;

public enum DriverStateType {
    reassigning, assigned;
}
