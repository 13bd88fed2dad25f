/*
 * Holds the settings for one location request, built through Builder and carried to the service in
 * an intent as a Parcelable. For the fused provider the manager copies the getters into a Play
 * services LocationRequest; for a platform provider it passes this object itself. Builder fields
 * start with defaults of high accuracy, unlimited updates, a 20000 ms interval, no displacement
 * filter and the fused provider. The constructor copies them all, except that an unset fastest
 * interval stays 0.
 */
package com.velvivel.hexlocation;

import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.StringDef;

import com.google.android.gms.location.LocationRequest;

/**
 * Entity class that abstracts the parameters for location requests.
 * This object will work with fused provider and other location providers
 *
 */
public class HexLocationRequest implements Parcelable {

    public static final String FUSED_PROVIDER = "fused";
    /**
     * Sentinel numUpdates meaning no update limit; the manager skips setNumUpdates when it sees
     * it.
     */
    public static final int UPDATE_FOREVER = -1;

    /**
     * Marks a fastest interval the builder never set; any value equal to it is left out of the
     * built request.
     */
    private static final long DEFAULT_FASTEST_INTERVAL = -1;

    private int priority;
    private int numUpdates;
    private long interval;
    private long fastestInterval;
    private float smallestDisplacement;
    private String provider;

    HexLocationRequest(Builder builder) {
        this.priority = builder.priority;
        this.numUpdates = builder.numUpdates;
        this.interval = builder.interval;
        // Skipping the sentinel leaves fastestInterval at Java's default of 0, so
        // getFastestInterval returns 0, not -1, when setFastestInterval was never called.
        if (builder.fastestInterval != DEFAULT_FASTEST_INTERVAL) {
            this.fastestInterval = builder.fastestInterval;
        }
        this.smallestDisplacement = builder.smallestDisplacement;
        this.provider = builder.provider;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added to
     * both in the same position, or later values are read as the wrong fields.
     */
    protected HexLocationRequest(Parcel in) {
        priority = in.readInt();
        numUpdates = in.readInt();
        interval = in.readLong();
        fastestInterval = in.readLong();
        smallestDisplacement = in.readFloat();
        provider = in.readString();
    }

    /**
     * Required by the Parcelable contract to rebuild the request from an intent extra.
     */
    public static final Creator<HexLocationRequest> CREATOR = new Creator<HexLocationRequest>() {
        @Override
        public HexLocationRequest createFromParcel(Parcel in) {
            return new HexLocationRequest(in);
        }

        @Override
        public HexLocationRequest[] newArray(int size) {
            return new HexLocationRequest[size];
        }
    };

    public int getPriority() {
        return priority;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public String getProvider() {
        return provider;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(priority);
        dest.writeInt(numUpdates);
        dest.writeLong(interval);
        dest.writeLong(fastestInterval);
        dest.writeFloat(smallestDisplacement);
        dest.writeString(provider);
    }

    /**
     * builder class for {@link HexLocationRequest}
     */
    public static class Builder {

        private int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        private int numUpdates = UPDATE_FOREVER;
        /**
         * Milliseconds, as the Play services interval setters expect.
         */
        private long interval = 20000;
        private long fastestInterval = DEFAULT_FASTEST_INTERVAL;
        private float smallestDisplacement = 0;
        private String provider = FUSED_PROVIDER;

        private Builder() {
        }

        /**
         * The constructor is private, so every builder comes from here.
         */
        public static Builder getNewInstance() {
            return new Builder();
        }

        public Builder setPriority(@PriorityValues int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMaxNumberOfUpdates(int numUpdates) {
            this.numUpdates = numUpdates;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setFastestInterval(long fastestInterval) {
            this.fastestInterval = fastestInterval;
            return this;
        }

        public Builder setSmallestDisplacement(float smallestDisplacement) {
            this.smallestDisplacement = smallestDisplacement;
            return this;
        }

        public Builder setProvider(@ProviderValues String provider) {
            this.provider = provider;
            return this;
        }

        public HexLocationRequest build() {
            return new HexLocationRequest(this);
        }

        /**
         * Lint-only constraints for setProvider and setPriority; nothing checks them at runtime,
         * and the manager treats any provider other than "fused" as a platform provider name.
         */
        @StringDef({
                HexLocationRequest.FUSED_PROVIDER,
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER
        })
        private @interface ProviderValues {

        }

        @IntDef({
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
                LocationRequest.PRIORITY_LOW_POWER,
                LocationRequest.PRIORITY_NO_POWER
        })
        private @interface PriorityValues {

        }
    }
}
