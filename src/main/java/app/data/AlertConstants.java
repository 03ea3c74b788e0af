/*
 * Static lookup tables for alert settings, report choices and asset and person type codes, all
 * filled once by the static initializer when the class first loads. Every alert table uses one int
 * key per alert type, so a type's message, short label, icon and color are found with the same
 * key. alertTimeLimits, alertLimitLabels and alertEnabledLimits cover only the types that take a
 * numeric limit, and the temperature tables cover only the temperature type. Parallel string
 * arrays link a code to its display text or icon name by index. The fields are final, but the
 * arrays and sparse maps they hold can still be changed.
 */
package app.data;

import android.graphics.Color;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.renretia.gps.R;

public class AlertConstants {
    /**
     * Four display choices, read by index from 0 for never through 3 for always.
     */
    public static final String[] screenModes = new String[]{"Never", "Only when screen ON", "Only when screen OFF", "Always"};
    /**
     * Row 0 holds the report names shown to the user and row 1 the matching short codes, linked by
     * column index. For example, column 2 pairs Over Speeding Report with overspeeding. Both rows
     * have 12 entries and must stay the same length.
     */
    public static final String[][] reportTypes = new String[][]{{"Detailed Report", "Distance Report", "Over Speeding Report", "Stoppage Report", "Idling Report", "Moving Report", "Working Hours Report", "Movement Report", "Fuel Report", "AC Report", "All Asset Report", "Summary Report"},
            {"detailed", "distance", "overspeeding", "stoppage", "idling", "moving", "working", "movement", "fuel", "ac", "assets", "summary"}};
    /**
     * Parallel to assetTypeNames: index i of one matches index i of the other, so TRK at index 9
     * pairs with truck. A new type must be added to both arrays at the same place.
     */
    public static final String[] assetTypeCodes = new String[]{"AMB", "AUT", "BKE", "BUS", "CAR", "HVM", "RMC", "SCR", "TCR", "TRK"};
    public static final String[] assetTypeNames = new String[]{"ambulance", "auto", "bike", "bus", "car", "heavy_machine", "rmc", "scooter", "tractor", "truck"};
    /**
     * Parallel to personIcons by index, so PER maps to person and FML to person_female.
     */
    public static final String[] personTypeCodes = new String[]{"PER", "ML", "FML"};
    public static final String[] personIcons = new String[]{"person", "person_male", "person_female"};
    public static final String[] otherTypeCodes = new String[]{"OTH"};
    public static final String[] emptyValues = new String[]{""};
    // The alert tables below are keyed by the alert type bit flag.
    public static final SparseArray<String> alertMessages = new SparseArray(29);
    public static final SparseArray<String> alertLabels;
    public static final SparseIntArray alertIcons;
    public static final SparseIntArray alertColors;
    /**
     * Default limit for each alert type that takes one, in the unit named by alertLimitLabels
     * under the same key. The unit is minutes for the time limits and liters for fuel keys 512,
     * 1024 and 2048. Over-speeding at 262144 defaults to 80 km/h.
     */
    public static final SparseIntArray alertTimeLimits;
    public static final SparseArray<String> alertLimitLabels;
    /**
     * Only the minute-based limit keys are stored. SparseBooleanArray.get returns false for a
     * missing key, so fuel, speed and alert types without a limit all read as false.
     */
    public static final SparseBooleanArray alertEnabledLimits;
    /**
     * Pairs with lowTemperatureLabels, as temperatureDefaults pairs with highTemperatureLabels:
     * the value -10 stands beside the low limit label and 50 beside the high limit label. All four
     * tables hold only key 134217728.
     */
    public static final SparseIntArray temperatureOffsets;
    public static final SparseArray<String> lowTemperatureLabels;
    public static final SparseIntArray temperatureDefaults;
    public static final SparseArray<String> highTemperatureLabels;
    public static final String[] sensorNames = new String[]{"Ignition On", "Engine On", "Moving", "Second Engine", "Alternator", "Movement Sensor"};

    static {
        // append is fastest when each key is larger than every key already stored. The later keys
        // 268435456 and 134217728 are smaller than earlier ones, but SparseArray still keeps them
        // in sorted key order because append falls back to an ordinary insert.
        alertMessages.append(1, "ignition turned ON");
        alertMessages.append(2, "ignition turned OFF");
        alertMessages.append(4, "engine turned ON");
        alertMessages.append(8, "second engine turned ON");
        alertMessages.append(16, "second engine turned OFF");
        alertMessages.append(32, "second engine running over-time");
        alertMessages.append(64, "AC turned ON");
        alertMessages.append(128, "AC turned OFF");
        alertMessages.append(256, "AC running over-time");
        alertMessages.append(512, "fuel refilled");
        alertMessages.append(1024, "fuel drainage");
        alertMessages.append(2048, "fuel is below low limit");
        alertMessages.append(4096, "entered into geofence");
        alertMessages.append(8192, "exited geofence");
        alertMessages.append(16384, "over-stay in geofence");
        alertMessages.append(32768, "over-time in ignition OFF state");
        alertMessages.append(65536, "overtime in ignition ON state");
        alertMessages.append(131072, "overtime in Engine ON state");
        // Unlike the other messages, this one ends in a space.
        alertMessages.append(262144, "over-speeding at ");
        alertMessages.append(524288, "device charging disconnected");
        alertMessages.append(1048576, "SOS alert");
        alertMessages.append(2097152, "device battery low");
        alertMessages.append(4194304, "ignition turned ON in Parking");
        alertMessages.append(8388608, "device charging disconnected in Parking");
        alertMessages.append(16777216, "asset went out of parking area");
        alertMessages.append(536870912, "door opened in Parking");
        alertMessages.append(1073741824, "harsh break detected");
        alertMessages.append(268435456, "door opened");
        alertMessages.put(134217728, "temperature is out of defined range");
        alertLabels = new SparseArray(29);
        alertLabels.append(1, "Ignition ON");
        alertLabels.append(2, "Ignition OFF");
        alertLabels.append(4, "Engine ON");
        alertLabels.append(8, "Second Engine ON");
        alertLabels.append(16, "Second Engine OFF");
        alertLabels.append(32, "Second Engine Overtime");
        alertLabels.append(64, "AC ON");
        alertLabels.append(128, "AC OFF");
        alertLabels.append(256, "AC Overtime");
        alertLabels.append(512, "Fuel Refilled");
        alertLabels.append(1024, "Fuel Drainage");
        alertLabels.append(2048, "Fuel Low");
        alertLabels.append(4096, "Geofence In");
        alertLabels.append(8192, "Geofence Out");
        alertLabels.append(16384, "Geofence Overstay");
        alertLabels.append(32768, "Ignition OFF Overtime");
        alertLabels.append(65536, "Ignition ON Overtime");
        alertLabels.append(131072, "Engine ON Overtime");
        alertLabels.append(262144, "Over Speeding");
        alertLabels.append(524288, "Power Cut");
        alertLabels.append(1048576, "SOS");
        alertLabels.append(2097152, "Battery Low");
        alertLabels.append(4194304, "Parking Ignition");
        alertLabels.append(8388608, "Parking Power Cut");
        alertLabels.append(16777216, "Parking Geofence Out");
        alertLabels.append(536870912, "Parking Door");
        alertLabels.append(1073741824, "Harsh Break");
        alertLabels.append(268435456, "Door");
        alertLabels.put(134217728, "Temperature");
        alertIcons = new SparseIntArray(29);
        // Several alert types share one drawable; for example, keys 32, 256, 16384, 32768, 65536
        // and 131072 all use the overtime icon.
        alertIcons.append(1, R.drawable.ic_car_key_green_48dp);
        alertIcons.append(2, R.drawable.ic_car_key_red_48dp);
        alertIcons.append(4, R.drawable.ic_engine_green_24dp);
        alertIcons.append(8, R.drawable.ic_engine_2_green_24);
        alertIcons.append(16, R.drawable.ic_engine_2_red_24);
        alertIcons.append(32, R.drawable.ic_overtime_96dp);
        alertIcons.append(64, R.drawable.ic_ac_green_32dp);
        alertIcons.append(128, R.drawable.ic_ac_red_32dp);
        alertIcons.append(256, R.drawable.ic_overtime_96dp);
        alertIcons.append(512, R.drawable.ic_fuel_pump_48dp);
        alertIcons.append(1024, R.drawable.ic_fuel_pump_48dp);
        alertIcons.append(2048, R.drawable.ic_fuel_pump_48dp);
        alertIcons.append(4096, R.drawable.ic_fence_96dp);
        alertIcons.append(8192, R.drawable.ic_fence_96dp);
        alertIcons.append(16384, R.drawable.ic_overtime_96dp);
        alertIcons.append(32768, R.drawable.ic_overtime_96dp);
        alertIcons.append(65536, R.drawable.ic_overtime_96dp);
        alertIcons.append(131072, R.drawable.ic_overtime_96dp);
        alertIcons.append(262144, R.drawable.ic_accelaration_48dp);
        alertIcons.append(524288, R.drawable.ic_power_disconnect);
        alertIcons.append(1048576, R.drawable.ic_sos);
        alertIcons.append(2097152, R.drawable.ic_low_battery_96dp);
        alertIcons.append(4194304, R.drawable.ic_parking_violation);
        alertIcons.append(8388608, R.drawable.ic_parking_violation);
        alertIcons.append(16777216, R.drawable.ic_parking_violation);
        alertIcons.append(536870912, R.drawable.ic_parking_violation);
        alertIcons.append(1073741824, R.drawable.ic_parking_violation);
        alertIcons.append(268435456, R.drawable.ic_car_door_32dp);
        alertIcons.put(134217728, R.drawable.ic_thermometer_48dp);
        alertColors = new SparseIntArray(29);
        // parseColor reads #rrggbb as a fully opaque ARGB int, so #00ff00 gives 0xFF00FF00.
        alertColors.append(1, Color.parseColor("#00ff00"));
        alertColors.append(2, Color.parseColor("#ff0000"));
        alertColors.append(4, Color.parseColor("#0000ff"));
        alertColors.append(8, Color.parseColor("#aa00aa"));
        alertColors.append(16, Color.parseColor("#00aa55"));
        alertColors.append(32, Color.parseColor("#ee3366"));
        alertColors.append(64, Color.parseColor("#8e9888"));
        alertColors.append(128, Color.parseColor("#ff00ff"));
        alertColors.append(256, Color.parseColor("#81f033"));
        alertColors.append(512, Color.parseColor("#73ff12"));
        alertColors.append(1024, Color.parseColor("#11f7e4"));
        alertColors.append(2048, Color.parseColor("#728363"));
        alertColors.append(4096, Color.parseColor("#a87fb0"));
        alertColors.append(8192, Color.parseColor("#c87c65"));
        alertColors.append(16384, Color.parseColor("#d876ac"));
        alertColors.append(32768, Color.parseColor("#888888"));
        alertColors.append(65536, Color.parseColor("#cc76aa"));
        alertColors.append(131072, Color.parseColor("#6a7fdc"));
        alertColors.append(262144, Color.parseColor("#bec406"));
        alertColors.append(524288, Color.parseColor("#000000"));
        alertColors.append(1048576, Color.parseColor("#ffff22"));
        alertColors.append(2097152, Color.parseColor("#aaaaaa"));
        alertColors.append(4194304, Color.parseColor("#f7cbb7"));
        alertColors.append(8388608, Color.parseColor("#45cca3"));
        alertColors.append(16777216, Color.parseColor("#f4cd12"));
        alertColors.append(536870912, Color.parseColor("#567fad"));
        alertColors.append(1073741824, Color.parseColor("#daf6a8"));
        alertColors.append(268435456, Color.parseColor("#235432"));
        alertColors.put(134217728, Color.parseColor("#ff00dd"));
        // Keys 16385 and 16386 are 16384 plus 1 and 16384 plus 2, not single bits, and have no
        // entry in the message, label, icon or color tables. They carry the same 60-minute default
        // as 16384. The constructor size is only an initial capacity, so the array grows to hold
        // all 12 entries.
        alertTimeLimits = new SparseIntArray(10);
        alertTimeLimits.append(32, 60);
        alertTimeLimits.append(256, 60);
        alertTimeLimits.append(512, 5);
        alertTimeLimits.append(1024, 5);
        alertTimeLimits.append(2048, 5);
        alertTimeLimits.append(16384, 60);
        alertTimeLimits.append(16385, 60);
        alertTimeLimits.append(16386, 60);
        alertTimeLimits.append(32768, 60);
        alertTimeLimits.append(65536, 60);
        alertTimeLimits.append(131072, 60);
        alertTimeLimits.append(262144, 80);
        alertLimitLabels = new SparseArray(10);
        alertLimitLabels.append(32, "Time Limit (Minute)");
        alertLimitLabels.append(256, "Time Limit (Minute)");
        alertLimitLabels.append(512, "Fuel Refill Limit (Liter)");
        alertLimitLabels.append(1024, "Fuel Withdraw Limit (Liter)");
        alertLimitLabels.append(2048, "Low Fuel Limit (Liter)");
        alertLimitLabels.append(16384, "Time Limit (Minute)");
        alertLimitLabels.append(16385, "Time Limit (Minute)");
        alertLimitLabels.append(16386, "Time Limit (Minute)");
        alertLimitLabels.append(32768, "Time Limit (Minute)");
        alertLimitLabels.append(65536, "Time Limit (Minute)");
        alertLimitLabels.append(131072, "Time Limit (Minute)");
        alertLimitLabels.append(262144, "Speed Limit (Km/h)");
        alertEnabledLimits = new SparseBooleanArray(8);
        alertEnabledLimits.append(32, true);
        alertEnabledLimits.append(256, true);
        alertEnabledLimits.append(16384, true);
        alertEnabledLimits.append(16385, true);
        alertEnabledLimits.append(16386, true);
        alertEnabledLimits.append(32768, true);
        alertEnabledLimits.append(65536, true);
        alertEnabledLimits.append(131072, true);
        temperatureOffsets = new SparseIntArray(1);
        temperatureOffsets.append(134217728, -10);
        lowTemperatureLabels = new SparseArray(8);
        lowTemperatureLabels.append(134217728, "Low Temperature Limit (°C)");
        temperatureDefaults = new SparseIntArray(1);
        temperatureDefaults.append(134217728, 50);
        highTemperatureLabels = new SparseArray(8);
        highTemperatureLabels.append(134217728, "High Temperature Limit (°C)");
    }
}
