package com.zenvidex.jascom;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;

/**
 * An ASCOM telescope driver, reached through JACOB's COM automation
 */
public class Telescope {
	private final ActiveXComponent driver;

	/**
	 * Creates the driver's object
	 * 
	 * @param driverID
	 *            the driver's ProgID, for example ScopeSim.Telescope
	 */
	public Telescope(String driverID) {
		// Construction fails if driverID is not a registered ProgID, so a Telescope never exists
		// without its driver object.
		driver = new ActiveXComponent(driverID);
	}

	public void setupDialog() {
		driver.invoke("SetupDialog");
	}

	public boolean connected() {
		return driver.getPropertyAsBoolean("Connected");
	}

	public void setConnected(boolean connected) {
		driver.setProperty("Connected", connected);
	}

	public String name() {
		return driver.getPropertyAsString("Name");
	}

	public boolean canSetTracking() {
		return driver.getPropertyAsBoolean("CanSetTracking");
	}

	public boolean tracking() {
		return driver.getPropertyAsBoolean("Tracking");
	}

	public void setTracking(boolean tracking) {
		driver.setProperty("Tracking", tracking);
	}

	public boolean canSync() {
		return driver.getPropertyAsBoolean("CanSync");
	}

	/**
	 * Syncs the telescope's position to the given coordinates
	 * 
	 * @param ra
	 *            right ascension in hours
	 * @param dec
	 *            declination in degrees
	 */
	public void syncToCoordinates(double ra, double dec) {
		// Values go to the driver as given, so an RA in degrees must be divided by 15 first: 83.8
		// deg is 5.59 h.
		driver.invoke("SyncToCoordinates", new Variant(ra), new Variant(dec));
	}
}
