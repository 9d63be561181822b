/*
 * Holds one base64 firmware image per FirmwareFiles type. An upgrade is needed as soon as any
 * image has been put. Each decoded image splits into a leading checksum and the payload that
 * follows it.
 */
package com.jalvotec.android.common.model;

import android.util.Base64;

import com.jalvotec.android.scioconnection.protocol.FirmwareFiles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class FirmwareUpgradeModel extends BaseModel {

	/**
	 * The first four decoded bytes form the checksum: getChecksumData returns bytes 0 to 3 and
	 * getByteData returns bytes 4 to the end.
	 */
	private static final int CHECKSUM_OFFSET = 4;
	private HashMap<FirmwareFiles, String> files = new HashMap<FirmwareFiles, String>();

	public boolean isNeedUpgrade() {
		return files.keySet().size() > 0;
	}

	public boolean isBLEUpgrade() {
		return files.keySet().contains(FirmwareFiles.ble);
	}
	
	public Set<FirmwareFiles> getFiles(){
		return files.keySet();
	}

	public String getData(FirmwareFiles type) {
		return files.get(type);
	}

	public void put(FirmwareFiles type, String base64Data) {
		files.put(type, base64Data);
	}
	
	private byte[] getRawData(FirmwareFiles type) {
		return Base64.decode(files.get(type), Base64.NO_WRAP);
	}

	public byte[] getByteData(FirmwareFiles type) {

		byte[] data = getRawData(type);
		// Every call decodes the base64 again, and an image shorter than four bytes makes
		// copyOfRange throw.
		data = Arrays.copyOfRange(data, CHECKSUM_OFFSET, data.length);
		
		return data;
	}

	public byte[] getChecksumData(FirmwareFiles type) {
		byte[] data = getRawData(type);
		data = Arrays.copyOfRange(data, 0, CHECKSUM_OFFSET);
		return data;
	}

}
