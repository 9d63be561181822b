/*
 * Carries one flag, set by whoever builds the response and read back through the getter, telling
 * whether a firmware update finished.
 */
package com.jalvotec.android.common.model;

public class FirmwareUpgradeResponseModel extends BaseModel {

	boolean isUpdateCompleted;

	/**
	 * @return whether the update completed
	 */
	public boolean isUpdateCompleted() {
		return isUpdateCompleted;
	}

	/**
	 * @param isUpdateSucceed
	 *            whether the update completed
	 */
	public void setUpdateCompleted(boolean isUpdateSucceed) {
		this.isUpdateCompleted = isUpdateSucceed;
	}

}
