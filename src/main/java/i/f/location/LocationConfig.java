/*
 * Parcelable location-request settings that start from LocationConfigBuilder defaults.
 * LocationServiceManager puts them into the Intent bundle for the location service when a provider
 * other than fused is chosen.
 */
package i.f.location;

import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

public class LocationConfig implements Parcelable {

    public int priority;
    /**
     * -1 leaves the update count unset when a request is built; any other value must be positive.
     */
    public int numUpdates;
    public String provider;
    public long interval;
    public long fastestInterval;
    public float displacement;

    public static final Parcelable.Creator<LocationConfig> CREATOR = new Parcelable.Creator() {

        @Override
        public LocationConfig createFromParcel(Parcel in) {
            return new LocationConfig(in);
        }

        @Override
        public LocationConfig[] newArray(int size) {
            return new LocationConfig[size];
        }
    };

    public LocationConfig(LocationConfigBuilder builder) {
        this.priority = builder.priority;
        this.numUpdates = builder.numUpdates;
        this.interval = builder.interval;
        // With the builder's -1 default, the field keeps Java's 0 rather than -1.
        if (builder.fastestInterval != -1) this.fastestInterval = builder.fastestInterval;
        this.displacement = builder.displacement;
        this.provider = builder.provider;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.priority);
        dest.writeInt(this.numUpdates);
        dest.writeLong(this.interval);
        dest.writeLong(this.fastestInterval);
        dest.writeFloat(this.displacement);
        dest.writeString(this.provider);

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    public LocationConfig(Parcel source) {
        this.priority = source.readInt();
        this.numUpdates = source.readInt();
        this.interval = source.readLong();
        this.fastestInterval = source.readLong();
        this.displacement = source.readFloat();
        this.provider = source.readString();

    }

    /**
     * Defaults are high-accuracy priority, a 20-second interval in milliseconds, no displacement
     * threshold and the fused provider; callers set fields directly.
     */
    public static class LocationConfigBuilder {

        public int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        public int numUpdates = -1;
        public long interval = 20 * 1000;
        public long fastestInterval = -1;
        public float displacement = 0;
        public String provider = LocationManager.FUSED_PROVIDER;

    }

}
