package app.location;

import app.action.DeviceCommand;

import i.f.location.callback.LocationListener2;

/**
 * Carries the command and fetcher of one fetchLocation call. It is set as the service's location
 * listener.
 */
public class LocationCallbackHolder implements LocationListener2 {
    public DeviceCommand params;
    public LocationFetcher fetcher;

    public LocationCallbackHolder(DeviceCommand params, LocationFetcher fetcher) {
        this.params = params;
        this.fetcher = fetcher;
    }
}
