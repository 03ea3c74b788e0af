/*
 * Mutable holder for one tracked asset's latest state: its name and ids, position data, tracker
 * bookkeeping, a nested details record, and many sensor and engine readings kept as public fields.
 * The one piece of logic, resolveAddress, picks either the tower position or the regular position.
 * It names that position from the shared registry's geofences or from a server lookup, and caches
 * the name back into the location so later calls can reuse it.
 */
package app.data;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class AssetItem {
    public boolean loaded = false;
    public String assetName;
    public TrackPoint location = new TrackPoint();
    public Tracker tracking = new Tracker();

    public Details details = new Details();
    public long lastReadingTime;
    public long updatedAt;
    public boolean pinned, mobilized, hasTemperature;
    public double fuelCapacity, externalVoltage = -1.0, batteryVoltage = -1.0;
    public int temperatureSensorCount;
    public double[] temperatureValues;
    /**
     * Starting values differ by field (-274.0 here, -1 or -1.0 for most other readings, 0.0 for
     * rate and offsetValue), so code that compares a reading with its initial value has to use
     * that field's own starting value.
     */
    public double coolantTemperature = -274.0, airTemperature = -274.0;
    public int engineRpm = -1,  throttlePosition = -1, engineRunTime = -1,  fuelPercent = -1,  normalLoad = -1,  batteryLife = -1;
    public double oilTemperature = -1.0,fuelRate = -1.0, rate = 0.0;
    public int mode;
    public double offsetValue = 0.0;

    public int tankCount = 0;
    public int engineLoad = -1;
    public boolean selectedFlag;
    public int assetId;
    public int state;
    public boolean hasSecondEngine;
    public boolean secondEngineOn;
    public boolean parkingOn;
    public boolean hasAc;
    public boolean shown;

    public boolean stale;
    public boolean hasImmobilizer;
    public boolean hasTags;
    public boolean hasTemperatureSensors;
    public double[] tagTemperatures, tagHumidities, tagBatteryLevels;

    public String[] tankNames;
    public boolean hasFuel;
    public boolean hasDoorSensor;
    public boolean securityOn;
    public boolean acOn;
    public int doorState;
    public String typeCode;
    public String[] tagNames, temperatureLabels;

    public int gsmSignal;
    public double temperature;
    public double fuelLitres, weights[];
    public double value, total;
    public double[] thresholds, tankLitres, tankTemperatures;
    public String assetClass;
    public int satellites, tagCount = 0;

    public TrackPoint getLocation() {
        return location;
    }
    public String getAssetName() {
        return assetName;
    }
    public String getAssetClass() {
        return assetClass;
    }
    public String getTypeCode() {
        return typeCode;
    }
    public int getAssetId() {
        return assetId;
    }

    /**
     * Returns a place name for the asset, using the tower position when one is set. The result
     * is written back into the location, so a non-empty result is reused on the next call.
     */
    public String resolveAddress(Context context, boolean skipGeofences) {

        // Radius in metres, because Location.distanceBetween reports metres; a fence within 100 m
        // of the position supplies the name.
        final int distance = 100;
        LatLng pos = location.position, towerPos = location.towerPosition;
        String address = location.address;
        // When a tower position exists it takes precedence over the regular position, and its
        // address slot is the one that is read and later written.
        if (towerPos != null) {
            pos = towerPos;
            address = location.towerAddress;
        }
        // A null address, the literal text "null" and an empty string all count as no cached name;
        // only these cases lead to a geofence search or a server lookup.
        if (address == null || address.equals("null") || address.equals("")) {
            if (!skipGeofences) {
                AssetRegistry reg = AssetRegistry.getInstance();
                ArrayList<GeoFence> fences;
                // Only the list reference is taken while holding the registry's monitor; the loop
                // below walks the list after the lock is released.
                synchronized (reg) {
                    fences = reg.geoFences;
                }
                // Walks from the last fence to the first, so when several fences lie within range
                // the one added latest wins. Example: fence A at 40 m and fence B at 80 m, with B
                // added after A, gives B's name.
                for (int i = fences.size() - 1; i >= 0; --i) {
                    GeoFence fence = fences.get(i);
                    float[] results = new float[1];
                    Location.distanceBetween(fence.latitude, fence.longitude,
                            pos.latitude, pos.longitude, results);
                    if (results[0] <= distance) {

                        // The name is stored in the same slot that was read above, so the next
                        // call returns it without searching again.
                        if (location.towerPosition == null) location.address = fence.name;
                        else location.towerAddress = fence.name;

                        return fence.name;
                    }
                }
            }
            // Runs when no fence matched or fences were skipped. The returned value is stored
            // whatever it is, so an empty result leads to another lookup on the next call.
            address = ServerClient.resolveAddress(context, pos, address, true);
            if (location.towerPosition == null) location.address = address;
            else location.towerAddress = address;
        }
        return address;
    }

    /**
     * Inner (non-static) class, so each instance belongs to an AssetItem; a new one is created
     * with every AssetItem, so details starts out non-null.
     */
    public class Details {
        public long time;
        public Sample sample;
        public int code;
        public String note;
        public boolean flagged;
        public int deviceId;
        public boolean securitySupported;

        /**
         * The sample is created here, so callers can write details.sample fields straight after
         * construction.
         */
        public Details() {
            sample = new Details.Sample();
        }

        public class Sample {
            public int count;
            public int quality;
            public double value;
            public String source;
            public double rate;
            public int validity, history;
            public String planId;
        }
    }
}
