/*
 * Error value that LocationServiceManager.notifyError builds and hands to the error callback,
 * pairing an ErrorType with a readable message such as "Location services disabled".
 */
package i.f.location.model;

public class LocationError {

    public enum ErrorType {
        LOCATION_TURNED_OFF,
        LOCATION_DISABLED,
        LOCATION_RESOLUTION_REQUIRED,
        LOCATION_PERMISSION_DENIED,
        PLAY_SERVICES_UNAVAILABLE,
        NULL_LOCATION
    }

    public ErrorType errorType;
    public String message;

    public LocationError(ErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

}
