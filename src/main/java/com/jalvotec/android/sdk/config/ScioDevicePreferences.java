package com.jalvotec.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.jalvotec.android.scioconnection.protocol.commands.TemperatureResponseCommandHandler.DeviceTemperature;
import com.jalvotec.android.sdk.model.CalibrationThresholds;
import com.jalvotec.android.sdk.model.DeviceConfigModel;
import com.jalvotec.android.sdk.model.ScioCalibrationReading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All the preferences related to a particular Scio device, pay attention to
 * migrate and delete if needed!
 */
public class ScioDevicePreferences {

	/**
	 * Default file name; data already stored under this name is not found if it is renamed.
	 */
	private static final String FILE_NAME = "ScioDevicePrefs";

	private final SharedPreferences sp;

	public SharedPreferences getSp() {
		return sp;
	}

	// File and keys names should never change! never change! or you will lose
	// all the calibration and device data

	public final class Keys {

		public static final String PREF_VERSION = "prefs.version";

		/**
		 * Prefix of per-device keys, written as "***.<aptinaId>.<key>". clearGeneralKeys keeps
		 * every key that starts with "***.".
		 */
		public static final String SCIO_SEPARATOR = "***";

		// Device ID values
		public static final String PREF_SCIO_ADDRESS = "scio_address";
		/**
		 * Stored without the per-device prefix, because getKeyPerAptinaId reads this key to build
		 * that prefix.
		 */
		public static final String PREF_APTINA_ID = "ScioAptinaId";
		public static final String PREF_I2S = "ScioI2S";
		public static final String PREF_FIRMWARE_VERSION = "ScioFirmwareVersion";
		public static final String PREF_FIRMWARE_FILES = "ScioFirmwareFiles";
		public static final String PREF_DSP_ID = "ScioDspId";
		public static final String PREF_BLE_ID = "ScioBleId";

		// white reference related
		private static final String PREF_WR_TEMPERATURE = "WhiteReferenceTemperature";
		private static final String PREF_WR_SAMPLE = "WhiteReferenceSample";
		private static final String PREF_WR_DARK_SAMPLE = "WhiteReferenceDarkSample";
		private static final String PREF_WR_SAMPLE_GRADIENT = "WhiteReferenceSampleGradient";
		private static final String PREF_WR_TIMESTAMP = "WhiteReferenceTimestamp";

		private static final String PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION = "NumberOfScans";

		private static final String PREF_LAST_TEMPERATURE_APTINA = "LastTemperatureAptina";
		private static final String PREF_LAST_TEMPERATURE_OBJECT = "LastTemperatureObject";
		private static final String PREF_LAST_TEMPERATURE_CHIP = "LastTemperatureChip";

		private static final String PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE = "Calibration.Update";
		private static final String PREF_CALIBRATION_THRESHOLDS_MAX_SCANS = "CalibrationScans";
		private static final String PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS = "CalibrationTime";
		private static final String PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS = "CalibrationTemp";
		private static final String PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS = "CalibrationBatchScans";

		private static final String PREF_LAST_BATTERY_READ = "last.battery.read";

	}

	/**
	 * Default constructor
	 * 
	 * @param context
	 *            Context of the application
	 */
	public ScioDevicePreferences(Context context) {
		this(context, FILE_NAME);
	}

	/**
	 * Constructor with file name
	 * 
	 * @param context
	 *            Context of the application
	 * @param fileName
	 *            file name to use
	 */
	public ScioDevicePreferences(Context context, String fileName) {
		this.sp = context.getApplicationContext().getSharedPreferences(
				fileName, Context.MODE_PRIVATE);
		// Assigned before migrate runs, because migration receives this instance and may call its
		// locking methods. The lock has to be reentrant: locked methods call getKeyPerAptinaId,
		// which takes it again through getAptinaId, and storeCalibrationData calls
		// storeCalibrationThresholds while holding it.
		this.preferencesLock = new ReentrantLock();

		PreferencesMigration.migrate(this);

	}

	private Editor edit() {
		return sp.edit();
	}

	// member to allow locking thread on read/write of preferences
	private final Lock preferencesLock;

	/**
	 * Increase the scans from last calibration
	 */
	public void increaseNumberOfScans() {
		// The read and the increment happen under one lock hold, so two calls on this instance
		// cannot both read the same count.
		preferencesLock.lock();
		try {
			edit().putInt(
					getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION),
					sp.getInt(
							getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION),
							0) + 1).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * store the last temperature read
	 * 
	 * @param temperature the device temperature to store
	 */
	public void storeLastTemperature(DeviceTemperature temperature) {
		preferencesLock.lock();
		try {
			// The three values are committed one by one; the lock keeps getLastTemperature on this
			// instance from reading between the commits.
			edit().putFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_APTINA),
					temperature.getAptinaTemperature()).commit();
			edit().putFloat(getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_CHIP),
					temperature.getChipTemperature()).commit();
			edit().putFloat(
					getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_OBJECT),
					temperature.getObjectTemperature()).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * get the last stored temperature
	 * @return Last DeviceTemperature
	 */
	public DeviceTemperature getLastTemperature() {
		preferencesLock.lock();
		try {
			// Missing values read as 0, so "never stored" looks the same as a reading of 0.
			float aptina = sp.getFloat(
					getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_APTINA), 0);
			float chip = sp.getFloat(
					getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_CHIP), 0);
			float object = sp.getFloat(
					getKeyPerAptinaId(Keys.PREF_LAST_TEMPERATURE_OBJECT), 0);

			return new DeviceTemperature(aptina, chip, object);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * store the i2s
	 * @param i2s device i2s
	 */
	public void storeI2S(final String i2s) {
		preferencesLock.lock();
		try {
			edit().putString(Keys.PREF_I2S, i2s).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the device i2s
	 */
	public String getI2S() {
		preferencesLock.lock();
		try {
			return sp.getString(Keys.PREF_I2S, null);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * set the aptinaId
	 * @param aptinaId the device aptina id
	 */
	public void storeAptinaId(final String aptinaId) {
		preferencesLock.lock();
		try {
			edit().putString(Keys.PREF_APTINA_ID, aptinaId).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the device aptina id
	 */
	public String getAptinaId() {
		preferencesLock.lock();
		try {
			return sp.getString(Keys.PREF_APTINA_ID, null);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * Store the DSP id
	 * @param dspId the device DSP id
	 */
	public void storeDspId(final String dspId) {
		preferencesLock.lock();
		try {
			edit().putString(Keys.PREF_DSP_ID, dspId).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the device DSP id
	 */
	public String getDspId() {
		preferencesLock.lock();
		try {
			return sp.getString(Keys.PREF_DSP_ID, null);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * Store the device BLE id
	 * @param bleId the device bluetooth id
	 */
	public void storeBleId(final String bleId) {
		preferencesLock.lock();
		try {
			edit().putString(Keys.PREF_BLE_ID, bleId).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the device bluetooth id
	 */
	public String getDeviceBleId() {
		preferencesLock.lock();
		try {
			return sp.getString(Keys.PREF_BLE_ID, null);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * store the firmware version
	 * @param firmwareVersion firmware version
	 */
	public void storeFirmwareVersion(final int firmwareVersion) {
		preferencesLock.lock();
		try {
			edit().putInt(Keys.PREF_FIRMWARE_VERSION, firmwareVersion).commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the firmware version
	 */
	public int getFirmwareVersion() {
		preferencesLock.lock();
		try {
			return sp.getInt(Keys.PREF_FIRMWARE_VERSION, 0);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * Store the calibration threshold object
	 * @param calibrationThresholds thresholds
	 */
	public void storeCalibrationThresholds(
			CalibrationThresholds calibrationThresholds) {
		preferencesLock.lock();
		try {
			// Null clears the thresholds together with the scan counter.
			if (calibrationThresholds == null) {
				edit()
						.remove(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_MAX_SCANS))
						.remove(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS))
						.remove(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS))
						.remove(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS))
						.remove(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE))
						.remove(
								getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION))
						.commit();
			} else {
				edit()
						.putInt(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_MAX_SCANS),
								calibrationThresholds.getScans()).commit();
				edit()
						.putInt(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS),
								calibrationThresholds.getBatch()).commit();
				// Stored multiplied by 60000, e.g. getTime() 5 is stored as 300000. The product is
				// an int, so getTime() must stay at or below 35791.
				edit()
						.putInt(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS),
								calibrationThresholds.getTime() * 60 * 1000)
						.commit();
				edit()
						.putFloat(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS),
								calibrationThresholds.getTemperature()).commit();
				// The last-update time is set to now on every non-null store.
				edit()
						.putLong(
								getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE),
								System.currentTimeMillis()).commit();
				// New thresholds restart the scan count; after removal it reads back as 0.
				edit()
						.remove(
								getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION))
						.commit();
			}
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return The calibration thresholds object
	 */
	public CalibrationThresholds getCalibrationThresholds() {
		preferencesLock.lock();
		try {
			CalibrationThresholds calibrationThresholds = new CalibrationThresholds();

			calibrationThresholds.setScans(sp.getInt(
					getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_MAX_SCANS),
					0));
			calibrationThresholds.setBatch(sp.getInt(
					getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_BATCH_SCANS),
					0));
			// The stored value is passed on unconverted, so setTime receives the multiplied figure
			// (300000 for a getTime() of 5).
			calibrationThresholds
					.setTime(sp.getInt(
							getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TIME_BETWEEN_SCANS),
							0));
			calibrationThresholds
					.setTemperature(sp
							.getFloat(
									getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_TEMPERATURE_BETWEEN_SCANS),
									0));
			calibrationThresholds.setUpdateTime(sp.getLong(
					getKeyPerAptinaId(Keys.PREF_CALIBRATION_THRESHOLDS_LAST_UPDATE),
					0));

			return calibrationThresholds;
		} finally {
			preferencesLock.unlock();
		}

	}

	/**
	 * Store the calibration reading object
	 * @param scioCalibrationReading calibration reading
	 */
	public void storeCalibrationData(
			ScioCalibrationReading scioCalibrationReading) {
		preferencesLock.lock();
		try {
			// A reading without its sample data is handled like no calibration at all.
			if (scioCalibrationReading == null
					|| scioCalibrationReading.getReading() == null) {
				edit().remove(
						getKeyPerAptinaId(Keys.PREF_WR_TEMPERATURE))
						.remove(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE))
						.remove(getKeyPerAptinaId(Keys.PREF_WR_SAMPLE_GRADIENT))
						.remove(getKeyPerAptinaId(Keys.PREF_WR_DARK_SAMPLE))
						.remove(getKeyPerAptinaId(Keys.PREF_WR_TIMESTAMP))
						.remove(
								getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION))
						.commit();
				// Clearing the white reference also clears the thresholds; this call re-enters the
				// lock already held.
				storeCalibrationThresholds(null);

			} else {
				// All white reference fields and the zeroed scan counter go in a single commit.
				edit().putFloat(
						getKeyPerAptinaId(Keys.PREF_WR_TEMPERATURE),
						scioCalibrationReading.getAverageTemperature()).putString(
						getKeyPerAptinaId(Keys.PREF_WR_SAMPLE),
						scioCalibrationReading.getReading().getSample()).putString(
						getKeyPerAptinaId(Keys.PREF_WR_SAMPLE_GRADIENT),
						scioCalibrationReading.getReading()
								.getSampleGradient()).putString(
						getKeyPerAptinaId(Keys.PREF_WR_DARK_SAMPLE),
						scioCalibrationReading.getReading().getDarkSample()).putLong(
						getKeyPerAptinaId(Keys.PREF_WR_TIMESTAMP),
						scioCalibrationReading.getTimestamp()).putInt(
						getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION),
						0).commit();
			}
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the white reference temperature
	 */
	public float getWhiteReferenceTemperature() {
		preferencesLock.lock();
		try {
			return sp.getFloat(
					getKeyPerAptinaId(Keys.PREF_WR_TEMPERATURE), 0);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * Get the number of scans from last calibration
	 * @return number of scans
	 */
	public int getNumberOfScansSinceLastCalibration() {
		preferencesLock.lock();
		try {
			return sp.getInt(
					getKeyPerAptinaId(Keys.PREF_NUMBER_OF_SAMPLES_FROM_LAST_CALIBRATION),
					0);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * Get the white reference timestamp
	 * @return White reference timestamp
	 */
	public long getWhiteReferenceTimestamp() {
		preferencesLock.lock();
		try {
			// -1 means no white reference timestamp is stored.
			return sp.getLong(
					getKeyPerAptinaId(Keys.PREF_WR_TIMESTAMP), -1);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the white reference sample
	 */
	public String getWhiteReferenceSample() {
		preferencesLock.lock();
		try {
			return sp.getString(
					getKeyPerAptinaId(Keys.PREF_WR_SAMPLE), null);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the white reference gradient sample
	 */
	public String getWhiteReferenceSampleGradient() {
		preferencesLock.lock();
		try {
			return sp.getString(
					getKeyPerAptinaId(Keys.PREF_WR_SAMPLE_GRADIENT),
					null);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * @return the white reference dark sample
	 */
	public String getWhiteReferenceDarkSample() {
		preferencesLock.lock();
		try {
			return sp.getString(
					getKeyPerAptinaId(Keys.PREF_WR_DARK_SAMPLE), null);
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * Notify change of the device address
	 * @param address new device address
	 */
	public void handleScioAddressChanged(String address) {
		preferencesLock.lock();
		try {
			// The first address ever stored, or the same address again, keeps all data.
			String lastAddress = sp.getString(Keys.PREF_SCIO_ADDRESS,
					null);
			if (lastAddress != null && !lastAddress.equals(address)) {
				// A different address drops the device-wide keys before the new address is
				// written.
				clearGeneralKeys();
			}

			edit().putString(Keys.PREF_SCIO_ADDRESS, address).commit();

		} finally {
			preferencesLock.unlock();
		}

	}

	/**
	 * Removes every key except per-device ("***."-prefixed) keys and the version. This includes
	 * the ids, firmware data and the address, and any calibration keys written while no aptina id
	 * was set. Called only with preferencesLock held; it takes no lock itself.
	 */
	private void clearGeneralKeys() {
		List<String> keysToKeep = new ArrayList<String>();
		// add keys we should not change here
		keysToKeep.add(Keys.PREF_VERSION);

		Map<String, ?> all = getSp().getAll();
		for (Entry<String, ?> e : all.entrySet()) {
			if (!e.getKey().startsWith(Keys.SCIO_SEPARATOR + ".")
					&& !keysToKeep.contains(e.getKey())) {
				edit().remove(e.getKey()).commit();
			}
		}
	}

	/**
	 * Get the last time device battery was read
	 * @return Last time battery was read (timestamp)
	 */
	public long getLastBatteryRead() {
		preferencesLock.lock();
		try {
			return sp.getLong(
					getKeyPerAptinaId(Keys.PREF_LAST_BATTERY_READ), 0);
		} finally {
			preferencesLock.unlock();
		}

	}

	/**
	 * Set the last time battery is read
	 * @param time Time of when battery was read (timestamp)
	 */
	public void setLastBatteryRead(long time) {
		preferencesLock.lock();
		try {
			edit().putLong(
					getKeyPerAptinaId(Keys.PREF_LAST_BATTERY_READ), time)
					.commit();
		} finally {
			preferencesLock.unlock();
		}
	}

	/**
	 * Update to a version
	 * @param version preferences version
	 * @return this
	 */
	public ScioDevicePreferences setVersion(int version) {
		// Unlike the other accessors, version reads and writes take no lock.
		edit().putInt(Keys.PREF_VERSION, version).commit();
		return this;
	}

	/**
	 * @return the preferences version to know if migration is needed
	 */
	public int getVersion() {
		// A version that was never set reads as 1.
		return sp.getInt(Keys.PREF_VERSION, 1);
	}

	/**
	 * Example: aptina id "A1" turns "NumberOfScans" into "***.A1.NumberOfScans". With no aptina id
	 * the bare key is used, so data stored before the id is known sits under different keys than
	 * data stored after.
	 */
	private String getKeyPerAptinaId(String key) {
		String aptinaId = getAptinaId();
		if (aptinaId == null) {
			return key;
		}
		return Keys.SCIO_SEPARATOR + "." + aptinaId + "." + key;

	}

	/**
	 * @return All the shared preferences for backup
	 */
	public DeviceConfigModel getAllData() {

		DeviceConfigModel deviceConfigModel = new DeviceConfigModel();

		// Reads without the lock.
		Map<String, ?> prefsDevices = sp.getAll();
		for (Entry<String, ?> e : prefsDevices.entrySet()) {
			// Only the five primitive SharedPreferences types are copied; other stored types, such
			// as string sets, are left out.
			if (e.getValue() instanceof String) {
				deviceConfigModel.getStringVals().put(e.getKey(),
						e.getValue().toString());
			} else if (e.getValue() instanceof Boolean) {
				deviceConfigModel.getBooleanVals().put(e.getKey(),
						Boolean.valueOf(e.getValue().toString()));
			} else if (e.getValue() instanceof Float) {
				deviceConfigModel
						.getFloatVals()
						.put(e.getKey(), Float.valueOf(e.getValue().toString()));
			} else if (e.getValue() instanceof Long) {
				deviceConfigModel.getLongVals().put(e.getKey(),
						Long.valueOf(e.getValue().toString()));
			} else if (e.getValue() instanceof Integer) {
				deviceConfigModel.getIntVals().put(e.getKey(),
						Integer.valueOf(e.getValue().toString()));
			}
		}

		return deviceConfigModel;
	}

	/**
	 * Set all backup values to preferences
	 * @param deviceConfigModel Values to store
	 */
	public void setAllData(DeviceConfigModel deviceConfigModel) {
		if (deviceConfigModel == null)
			return;
		// Merges into existing data in one commit; keys absent from the model are kept.
		Editor edit = sp.edit();
		Set<Entry<String, String>> entrySet = deviceConfigModel.getStringVals()
				.entrySet();
		for (Entry<String, String> e : entrySet) {
			edit.putString(e.getKey(), e.getValue());
		}
		Set<Entry<String, Integer>> entrySetInt = deviceConfigModel
				.getIntVals().entrySet();
		for (Entry<String, Integer> e : entrySetInt) {
			// Values are unboxed for putInt, putLong, putBoolean and putFloat, so a null boxed
			// value throws NullPointerException.
			edit.putInt(e.getKey(), e.getValue());
		}
		Set<Entry<String, Long>> entrySetLong = deviceConfigModel.getLongVals()
				.entrySet();
		for (Entry<String, Long> e : entrySetLong) {
			edit.putLong(e.getKey(), e.getValue());
		}
		Set<Entry<String, Boolean>> entrySetBool = deviceConfigModel
				.getBooleanVals().entrySet();
		for (Entry<String, Boolean> e : entrySetBool) {
			edit.putBoolean(e.getKey(), e.getValue());
		}
		Set<Entry<String, Float>> entrySetFloat = deviceConfigModel
				.getFloatVals().entrySet();
		for (Entry<String, Float> e : entrySetFloat) {
			edit.putFloat(e.getKey(), e.getValue());
		}

		edit.commit();
	}

	/**
	 * set the firmware file versions
	 * @param json file versions, or null to remove them
	 * 
	 * @return the scio device preferences class
	 */
	public ScioDevicePreferences setScioFileVersions(String json) {
		if (json == null) {
			edit().remove(Keys.PREF_FIRMWARE_FILES).commit();
		} else {
			edit().putString(Keys.PREF_FIRMWARE_FILES, json).commit();
		}

		return this;
	}

	/**
	 * 
	 * @return the stored scio file versions
	 */
	public String getScioFileVersions() {
		return sp.getString(Keys.PREF_FIRMWARE_FILES,
				null);
	}

}
