package com.bravolix.hub.app;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bravolix.hub.R;
import com.bravolix.hub.WebaApp;
import com.bravolix.hub.app.BT.AdvertisingRecord;
import com.bravolix.hub.app.stats.CadenceStats;
import com.bravolix.hub.app.stats.ElevationStats;
import com.bravolix.hub.app.stats.GpsStats;
import com.bravolix.hub.app.stats.GradeStats;
import com.bravolix.hub.app.stats.PaceLapStats;
import com.bravolix.hub.app.stats.PowerCalculator;
import com.bravolix.hub.app.stats.PowerCurve;
import com.bravolix.hub.app.stats.PowerStats;
import com.bravolix.hub.app.stats.SpeedCalculator;
import com.bravolix.hub.app.stats.StrokeCalculator;
import com.bravolix.hub.app.calibration.SeriesGroup;
import com.bravolix.hub.app.calibration.WeightChartSet;
import com.bravolix.hub.app.calibration.WeightSeries;
import com.bravolix.hub.app.stroke.PlainLap;
import com.bravolix.hub.app.stroke.CadenceLap;
import com.bravolix.hub.app.stroke.PaceLap;
import com.bravolix.hub.app.stroke.SampleFactory;
import com.bravolix.hub.app.stroke.DataSeries;
import com.bravolix.hub.app.stroke.DistanceSummary;
import com.bravolix.hub.app.stroke.FloatStrokeDetector;
import com.bravolix.hub.app.stroke.ForceAngvelSeries;
import com.bravolix.hub.app.stroke.ForceDistSeries;
import com.bravolix.hub.app.stroke.ForceLRSeries;
import com.bravolix.hub.app.stroke.ForceMetrics;
import com.bravolix.hub.app.stroke.ForceModel;
import com.bravolix.hub.app.stroke.ForceRrSeries;
import com.bravolix.hub.app.stroke.ForceStrokeDetector;
import com.bravolix.hub.app.stroke.Lap;
import com.bravolix.hub.app.stroke.PaceMetrics;
import com.bravolix.hub.app.stroke.PlateauStrokeDetector;
import com.bravolix.hub.app.stroke.RangeTrack;
import com.bravolix.hub.app.stroke.RepMetrics;
import com.bravolix.hub.app.stroke.RepSummary;
import com.bravolix.hub.app.stroke.RowPaceStats;
import com.bravolix.hub.app.stroke.RowStats;
import com.bravolix.hub.app.stroke.SampleRingBuffer;
import com.bravolix.hub.app.stroke.SpeedCadenceLap;
import com.bravolix.hub.app.stroke.SpeedSplitLap;
import com.bravolix.hub.app.stroke.SprintPaceStats;
import com.bravolix.hub.app.stroke.StrokeCadenceLap;
import com.bravolix.hub.app.stroke.StrokeDetector;
import com.bravolix.hub.app.stroke.StrokeRateMetrics;
import com.bravolix.hub.app.stroke.TimedSampleTrack;
import com.bravolix.hub.app.stroke.ValueTrack;
import com.bravolix.hub.app.stroke.VelocityStrokeDetector;
import com.bravolix.hub.app.stroke.Workout;
import com.bravolix.hub.app.stroke.WorkoutSummary;
import com.bravolix.hub.device.DeviceType;
import com.bravolix.hub.device.DeviceTypes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

/**
 * AppUtils - Static utility classes for device types, Bluetooth, formatting and fonts
 */
public class AppUtils {
    /**
     * Offset zero with an empty ID. Only timezoneDateFormat is moved to it, and only once
     * applyTimeZone runs.
     */
    public static TimeZone utcTimeZone = new SimpleTimeZone(0, "");

    // Global application state
    public static int signalTestMode = 0;
    public static boolean examModeAccess = false;
    public static boolean demoMode = false;
    public static boolean calibMode = false;
    public static boolean settingsMode = false;

    public static class ServerConfig {
        public static String defaultScheme = "http";
        public static String httpScheme = "http";
        public static String httpsScheme = "https";
        public static String serverHost = "203.0.113.10";
        public static int serverPort = 80;
        public static String serverPath = "";
        public static int connectTimeout = 5000;
    }

    /**
     * All three patterns put a single quoted space between date and time. dateTimeFormatMillis
     * prints milliseconds with one "S", so they are not padded: 5 ms gives ".5" and 50 ms gives
     * ".50".
     */
    public static class DateFormats {
        public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        public static final SimpleDateFormat timezoneDateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        public static final SimpleDateFormat dateTimeFormatMillis = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.S");

        // Initialize timezone-aware formatter
        public static void applyTimeZone() {
            // Until this runs, timezoneDateFormat uses the device default zone like the other two
            // formatters. It is the only one switched to UTC.
            timezoneDateFormat.setTimeZone(utcTimeZone);
        }
    }

    public static class DeviceEnvironment {
        /**
         * Get the documents path for the application
         */
        public static String getDocumentsPath() {
            // The folder name is appended with the platform separator, so the returned path has no
            // trailing separator.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + File.separator + "SensorHub";
        }

        // Device information
        public static DisplayMetrics displayMetrics;

        public static boolean isValidCadence(double cadence) {
            // Bounds are inclusive: 20 and 240 pass, while 19.9 and 240.1 fail.
            return (20 <= cadence && cadence <= 240);
        }

        public static boolean isValidPower(float power) {
            // Inclusive range from 20 to 250.
            return (20 <= power && power <= 250);
        }

        public static boolean isValidLevel(int level) {
            // There is no lower bound, so 0 and negative levels pass. Only values above 10 fail.
            return (level <= 10);
        }

        public static boolean isTimedOut(long currentTime, long lastTime) {
            // 0x493e0 is 300000 in the units of the arguments. A gap of exactly 300000 is not yet
            // a timeout. If lastTime is later than currentTime the difference is negative and the
            // result is false.
            return (currentTime - lastTime > 0x493e0);
        }

        public static class PercentValidator {
            /**
             * Validate percentage values
             */
            public static boolean isValidPercent(float percent) {
                // Inclusive range from 10 to 100.
                return 10 <= percent && percent <= 100;
            }
        }

        /**
         * Default values for various parameters
         */
        public static class Defaults {
            public static int defaultValue = 5;
        }
    }

    public static class DeviceModes {
        public static DeviceType currentConfig;
        public static int deviceType = 0;
        /**
         * This is evaluated once, at class initialisation, from the initial deviceType 0, which
         * gives category 0. Assigning deviceType later does not update it.
         */
        public static int typeCategory = getDeviceProductType(deviceType);

        /**
         * Get device type key for configuration
         * @param deviceId Device identifier
         * @return Configuration key string
         */
        public static String getDeviceTypeKey(int deviceId) {
            // Unknown ids give the same result as 0, as in the other per-type switches in this
            // class.
            switch (deviceId) {
                case 1: return "kayak";
                case 2: return "canoe";
                case 3: return "swim";
                case 4: return "cross_country";
                case 5: return "rower";
                case 6: return "custom";
                case 7: return "custom_single_sided";
                case 8: return "grinder";
                case 0: default: return "opm";
            }
        }

        /**
         * Get device full name for display
         * @param context Android context for resource access
         * @param deviceId Device identifier
         * @return Full device name
         */
        public static String getDeviceFullName(Context context, int deviceId) {
            switch (deviceId) {
                case 1: return context.getResources().getString(R.string.DevTypeModeKayak_FullName);
                case 2: return context.getResources().getString(R.string.DevTypeModeCanoe_FullName);
                case 3: return context.getResources().getString(R.string.DevTypeModeSwim_FullName);
                case 4: return context.getResources().getString(R.string.DevTypeModeCrossCountry_FullName);
                case 5: return context.getResources().getString(R.string.DevTypeModeRower_FullName);
                case 6: return context.getResources().getString(R.string.DevTypeModeCustom_FullName);
                case 7: return context.getResources().getString(R.string.DevTypeModeCustomOneSided_FullName);
                case 8: return context.getResources().getString(R.string.DevTypeGrinder_FullName);
                case 0: default: return context.getResources().getString(R.string.DevTypeOPM_FullName);
            }
        }

        /**
         * Get device display name resource
         * @param deviceId Device identifier
         * @return String resource id of the display name
         */
        public static int getDeviceNameResId(int deviceId) {
            switch (deviceId) {
                case 1: return R.string.DevTypeModeKayak_Name;
                case 2: return R.string.DevTypeModeCanoe_Name;
                case 3: return R.string.DevTypeModeSwim_Name;
                case 4: return R.string.DevTypeModeCrossCountry_Name;
                case 5: return R.string.DevTypeModeRower_Name;
                case 6: return R.string.DevTypeModeCustom_Name;
                case 7: return R.string.DevTypeModeCustomOneSided_Name;
                case 8: return R.string.DevTypeGrinder_Name;
                case 0: default: return R.string.DevTypeOPM_Name;
            }
        }

        public static int defaultPort = 0x50;

        /**
         * Get default port for device type
         * @param deviceId Device identifier
         * @return Default port number
         */
        public static byte getPortForType(int deviceId) {
            // Three ports: 0x52 for id 8, 0x51 for ids 1 to 7, and 0x50 (the same as defaultPort)
            // for 0 and unknown ids.
            switch (deviceId) {
                case 8:
                    return 0x52;
                case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    return 0x51;
                default:
                    return 0x50;
            }
        }

        /**
         * Get device address string
         * @return Device address string for current type
         */
        public static String getDeviceAddress() {
            // This always uses defaultPort, not deviceType or getPortForType, so the result only
            // changes when defaultPort is reassigned. The byte cast keeps 0x50 as is; values above
            // 127 would wrap to negative.
            byte port = (byte) DeviceModes.defaultPort;
            return DeviceTypes.findById(port).displayName;
        }

        /**
         * Get device connection type
         * @param deviceId Device identifier
         * @return 1 for types 0, 2 and 7, otherwise 0
         */
        public static int getDeviceConnType(int deviceId) {
            switch (deviceId) {
                case 0: case 2: case 7:
                    return 1;
                default:
                    return 0;

            }
        }

        public static String formatDeviceInfo(Context context, int resourceId) {
            String address = getDeviceAddress();
            // The resource string needs one placeholder that accepts a String, such as %s. Extra
            // placeholders with no matching argument throw.
            return String.format(context.getResources().getString(resourceId), address);
        }

        /**
         * Get device product category
         * @param deviceId Device identifier
         * @return Product category
         */
        public static int getDeviceProductType(int deviceId) {
            // Category table: 0 for id 0 and unknown ids, 1 for ids 2 and 7, 2 for ids 1, 3, 4, 5
            // and 6, and 3 for id 8. createSensorHandler relies on this mapping.
            switch (deviceId) {
                case 1: case 3: case 4: case 5: case 6:
                    return 2;

                case 2: case 7:
                    return 1;
                case 8:
                    return 3;
                default:
                    return 0;

            }
        }

        /**
         * Get Bluetooth device name preference key for the current device type
         * @return SharedPreferences key
         */
        public static String getSensorBtNameKey() {
            // Reads the static deviceType rather than taking a parameter. Ids 1 to 7 share one
            // key, so switching among them keeps the same stored sensor name.
            switch (deviceType) {
                case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    return "curr_sensor_bt_name_weba";
                case 8:
                    return "curr_sensor_bt_name_grinder";
                default:
                    return "curr_sensor_bt_name_opm";
            }
        }

        /**
         * Get Bluetooth device address preference key for the current device type
         * @return SharedPreferences key
         */
        public static String getSensorBtAddressKey() {
            // Same grouping as getSensorBtNameKey: ids 1 to 7 share one stored address, and id 8
            // and the rest each have their own.
            switch (deviceType) {
                case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    return "curr_sensor_bt_address_weba";
                case 8:
                    return "curr_sensor_bt_address_grinder";
                default:
                    return "curr_sensor_bt_address_opm";
            }
        }

        /**
         * Get recall summary preference key for device type
         * @param deviceId Device identifier
         * @return SharedPreferences key
         */
        public static String getRecallSummaryKey(int deviceId) {
            switch (deviceId) {
                case 1: return "mts_recall_summary_kayak";
                case 2: return "mts_recall_summary_canoe";
                case 3: return "mts_recall_summary_swim";
                case 4: return "mts_recall_summary_cross_country";
                case 5: return "mts_recall_summary_rower";
                case 6: return "mts_recall_summary_custom";
                case 7: return "mts_recall_summary_custom_one_sided";
                case 8: return "mts_recall_summary_grinder";
                default: return "mts_recall_summary_opm";
            }
        }

        /**
         * Create message factory for device type
         * @param deviceId Device identifier
         * @return Message factory instance
         */
        public static SampleFactory createDeviceMessage(int deviceId) {
            switch (deviceId) {
                case 1: return new SampleFactory.StrokeFactory();
                case 2: return new SampleFactory.RunningFactory();
                case 3: return new SampleFactory.RowingFactory();
                case 4: return new SampleFactory.OutdoorCyclingFactory();
                case 5: return new SampleFactory.HeartRateFactory();
                case 6: return new SampleFactory.IndoorCyclingFactory();
                case 7: return new SampleFactory.RepetitionFactory();
                case 8: return new SampleFactory.AdvancedCyclingFactory();
                case 0:
                default:
                    return new SampleFactory.PoolSwimFactory();
            }
        }

        /**
         * Create lap for device type
         * @param deviceId Device identifier
         * @return Lap instance
         */
        public static Lap createDeviceFormat(int deviceId) {
            switch (deviceId) {
                // Ids 1, 3, 4 and 5 share one lap type; every other id has its own.
                case 1: case 3: case 4: case 5:
                    return new SpeedCadenceLap();
                case 2:
                    return new SpeedSplitLap();
                case 7:
                    return new PlainLap();
                case 6:
                    return new StrokeCadenceLap();
                case 8:
                    return new CadenceLap();
                case 0:
                default:
                    return new PaceLap();
            }
        }

        /**
         * Create stroke detector for device type
         * @param deviceId Device identifier
         * @return StrokeDetector instance
         */
        public static StrokeDetector createDeviceProtocol(int deviceId) {
            // Each detector gets a new, unshared track instance on every call.
            switch (deviceId) {
                case 2: case 7:
                    return new FloatStrokeDetector(new ValueTrack());
                case 1: case 3: case 4: case 5: case 6:
                    return new ForceStrokeDetector(new RangeTrack());
                case 8:
                    return new VelocityStrokeDetector(new SampleRingBuffer());
                case 0:
                default:
                    return new PlateauStrokeDetector(new TimedSampleTrack());
            }
        }

        /**
         * Get default device level/mode
         * @param deviceId Device identifier
         * @return Default level (3 for every type)
         */
        public static int getDefaultValue(int deviceId) {
            // Every id, including unknown ones, yields 3. This value is independent of
            // Defaults.defaultValue, which is 5.
            switch (deviceId) {
                default:
                    return 3;
            }
        }

        /**
         * Create workout summary for device type
         * @param deviceId Device identifier
         * @return WorkoutSummary instance
         */
        public static WorkoutSummary createDeviceState(int deviceId) {
            switch (deviceId) {
                case 1: return new PaceMetrics();
                case 2: return new DistanceSummary();
                case 3: return new SprintPaceStats();
                case 4: return new StrokeRateMetrics();
                case 5: return new RowPaceStats();
                case 6: return new RepMetrics();
                case 7: return new RepSummary();
                case 8: return new ForceMetrics();
                case 0:
                default:
                    return new RowStats();
            }
        }

        /**
         * Create recording session for device type
         * @param deviceId Device identifier
         * @return Recording session instance
         */
        public static Workout createDeviceSession(int deviceId) {
            Workout recording;

            switch (deviceId) {
                case 1: recording = new Workout<>(new PaceMetrics()); break;
                case 2: recording = new Workout<>(new DistanceSummary()); break;
                case 3: recording = new Workout<>(new SprintPaceStats()); break;
                case 4: recording = new Workout<>(new StrokeRateMetrics()); break;
                case 5: recording = new Workout<>(new RowPaceStats()); break;
                case 6: recording = new Workout<>(new RepMetrics()); break;
                case 7: recording = new Workout<>(new RepSummary()); break;
                case 8: recording = new Workout<>(new ForceMetrics()); break;
                case 0:
                default:
                    recording = new Workout<>(new RowStats()); break;
            }

            // This is set after construction, so unknown ids keep their own value. For example, 42
            // gets RowStats but deviceTypeMode 42.
            recording.deviceTypeMode = deviceId;
            return recording;
        }

        /**
         * Create protocol handler for device type
         * @param deviceId Device identifier
         * @param workout Recording session
         * @param si Stroke info
         * @return Protocol handler instance
         */
        public static StrokeCalculator createProtocolHandler(int deviceId, Workout workout, ForceModel si) {
            // Every handler receives the same workout and ForceModel; only the class differs by
            // id.
            switch (deviceId) {
                case 1: return new GradeStats(workout, si);
                case 2: return new SpeedCalculator(workout, si);
                case 3: return new PowerCurve(workout, si);
                case 4: return new PowerCalculator(workout, si);
                case 5: return new ElevationStats(workout, si);
                case 6: return new PaceLapStats(workout, si);
                case 7: return new CadenceStats(workout, si);
                case 8: return new PowerStats(workout, si);
                case 0:
                default:
                    return new GpsStats(workout, si);
            }
        }

        /**
         * Create sensor/series group for device type
         * @param deviceId Device identifier
         * @param app Application instance
         * @return SeriesGroup instance or null
         */
        public static SeriesGroup createSensorHandler(int deviceId, WebaApp app) {
            int category = getDeviceProductType(deviceId);

            // Switches on the category, not the id. Ids 2 and 7 (category 1) and id 8 (category 3)
            // get null, so callers must check for it.
            switch (category) {
                case 0: return new WeightSeries(app);
                case 2: return new WeightChartSet(app);
                default: return null;
            }
        }

        /**
         * Create data encoder for device type
         * @param deviceId Device identifier
         * @return DataSeries encoder instance
         */
        public static DataSeries createDeviceEncoder(int deviceId) {
            // Only ids 1 to 3 have dedicated encoders. Id 0, ids 4 to 8 and unknown ids share
            // ForceAngvelSeries, each still passing its own id.
            switch (deviceId) {
                case 1: return new ForceDistSeries(deviceId);
                case 2: return new ForceLRSeries(deviceId);
                case 3: return new ForceRrSeries(deviceId);
                case 0: default:
                    return new ForceAngvelSeries(deviceId);
            }
        }
    }

    public static class BitOps {
        public static class Bits {
            // 5-bit value from the low 4 bits of data[offset] and the top bit of data[offset + 1]
            public static byte extractBits(byte[] data, int offset) {
                // Masking with 0xFF keeps the sign extension of negative bytes out of the shift.
                int d1 = data[offset] & 0xFF;
                int d2 = data[offset + 1] & 0xFF;
                // Example: 0x0B and 0x80 give (0x16 | 1) & 0x1F = 0x17.
                return (byte) ((d1 << 1 | d2 >>> 7) & 0x1F);
            }
        }
    }

    public static class BluetoothUtils {
        /**
         * Read the third byte of the first service data (0x16) advertising record
         *
         * @param config Device configuration
         * @param advertisements Advertising records
         * @return Byte value, or -1 if no suitable record was found
         */
        public static int findRssiByte(DeviceType config, List<AdvertisingRecord> advertisements) {
            // Records of other types are skipped. Only the first 0x16 record counts: if it has
            // fewer than 6 bytes the loop stops and returns -1 without looking at later records.
            for (AdvertisingRecord record : advertisements) {
                if (record.type != 0x16) {
                    continue;
                }
                if (record.data.length >= 6) {
                    // The result is in the range 0 to 255, so it never collides with -1.
                    return (record.data[2] & 0xFF) & 0xFF;
                }
                break;
            }
            return -1;
        }

        /**
         * Check if Bluetooth device name matches expected pattern
         *
         * @param config Device configuration
         * @param name Device name
         * @return true if name is valid
         */
        public static boolean isValidName(DeviceType config, String name) {
            // Null and empty names are rejected before the regex runs. String.matches must cover
            // the whole name, so a pattern that fits only a prefix fails.
            return !TextUtils.isEmpty(name) && name.matches(config.namePattern);
        }

        /**
         * Pass through device name
         *
         * @param config Device configuration
         * @param name Device name to pass through
         * @return Same device name
         */
        public static String passThroughName(DeviceType config, String name) {
            return name;
        }

        /**
         * Format key with device-specific format pattern
         *
         * @param config Device configuration
         * @param keyNumber Key number to format
         * @return Formatted key string
         */
        public static String formatKeyString(DeviceType config, int keyNumber) {
            // keyFormat must accept a single integer argument, such as "%d". A mismatched pattern
            // throws when formatted.
            return String.format(config.keyFormat, keyNumber);
        }

        /**
         * Format UUID with device-specific format pattern
         *
         * @param config Device configuration
         * @param uuidNumber UUID number to format
         * @return Formatted UUID string
         */
        public static String formatSpecificUuid(DeviceType config, int uuidNumber) {
            return String.format(config.uuidFormat, uuidNumber);
        }

        /**
         * Build sensor service UUID from 16-bit identifier
         */
        public static UUID buildServiceUuid(int uuidCode) {
            // Only the low 16 bits are used, so 0x12345 becomes 0x2345 and the string is
            // "6ee62345-…". UUID.fromString accepts either case; toString returns lower case.
            return UUID.fromString(String.format("6ee6%04X-e05a-460d-920a-054f8248d7a0", uuidCode & 0xFFFF));
        }

        /**
         * Get display name for Bluetooth device
         * Tries device name first, falls back to address if name is empty
         *
         * @param device Bluetooth device
         * @return Device display name (name or address)
         */
        public static String getDeviceLabel(BluetoothDevice device) {
            String label = "";
            // A null device yields the empty string. A device with a null or empty name yields its
            // address instead.
            if (device != null) {
                label = device.getName();
                if (TextUtils.isEmpty(label)) {
                    label = device.getAddress();
                }
            }
            return label;
        }
    }

    public static class ServiceUuids {
        /**
         * Build custom sensor service UUID from 16-bit identifier
         * Constructs UUID in format: 0000xxxx-1212-efde-1523-785feabcd123
         */
        public static UUID buildCustomUuid(int uuidCode) {
            // Same masking as buildServiceUuid: 0x12345 gives
            // 00002345-1212-efde-1523-785feabcd123.
            return UUID.fromString(String.format("0000%04X-1212-efde-1523-785feabcd123", uuidCode & 0xFFFF));
        }
    }

    public static class BaseUuids {
        /**
         * Build 128-bit UUID from 16-bit Bluetooth short UUID
         * Converts standard Bluetooth UUID to full 128-bit format
         */
        public static UUID buildBaseUuid(int shortUuid) {
            // Example: 0x1234 gives 00001234-0000-1000-8000-00805F9B34FB. Bits above the low 16
            // are dropped.
            return UUID.fromString (String.format("0000%04X-0000-1000-8000-00805F9B34FB",
                    shortUuid & 0xFFFF));
        }
    }

    public static class SppUuids {
        /**
         * Standard Serial Port Profile (SPP) UUID for RFCOMM communication
         * Well-known UUID for Bluetooth Serial Port Profile
         */
        public static final UUID sppUuid = UUID.fromString ("00001101-0000-1000-8000-00805F9B34FB");
    }

    public static class Fonts {
        public static Typeface lightFont;
        public static Typeface regularFont;
        public static Typeface semiboldFont;

        public static Typeface getDefaultFont(Context context) {
            // Id 3 selects the semibold weight.
            return getFont(context, 3);
        }
        /**
         * Each weight is loaded from assets on its first request and kept in its static field.
         * Later calls reuse it and do not touch context. Ids other than 2 and 3 give the light
         * weight.
         */
        public static Typeface getFont(Context context, int fontId) {
            Typeface font;
            switch (fontId) {
                case 2:
                    if (regularFont == null) {
                        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/Titillium-Regular.otf");
                    }
                    font = regularFont;
                    break;
                case 3:
                    if (semiboldFont == null) {
                        semiboldFont = Typeface.createFromAsset(context.getAssets(), "fonts/Titillium-Semibold.otf");
                    }
                    font = semiboldFont;
                    break;
                default:
                    if (lightFont == null) {
                        lightFont = Typeface.createFromAsset(context.getAssets(), "fonts/Titillium-Light.otf");
                    }
                    font = lightFont;
                    break;
            }
            return font;
        }
    }

    public static class SerialNumbers {
        /**
         * Increment serial number with wraparound at 256
         *
         * @param serial Current serial number
         * @return Next serial number with wraparound
         */
        public static String incrementSerial(String serial) {
            String nextSerial = "";
            // Only 17-character serials are handled; any other length returns "". The last two
            // characters are parsed as hex, so non-hex characters there throw
            // NumberFormatException.
            if (serial.length() == 17) {
                long current = Long.valueOf(serial.substring(15), 16);
                // The value wraps within one byte: "FF" becomes "00" and "0a" becomes "0B". The
                // output is upper case, zero-padded to two digits, and the first 15 characters
                // stay unchanged.
                Long next = (current + 1) % 256;
                String lastB = String.format("%02X", next);
                nextSerial = serial.substring(0, 15) + lastB;
            }
            return nextSerial;
        }
    }
}
