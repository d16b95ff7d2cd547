/*
 * Stand-in for JACOB's com.jacob.activeX.ActiveXComponent and the Windows ASCOM platform behind
 * it (stubs/jacob). No COM is reached: ProgID ScopeSim.Telescope is a simulated telescope driver
 * and DriverHelper.Chooser is ASCOM's driver chooser, answering with the ProgID it is given. Any
 * other ProgID fails as one that is not registered does.
 */
package com.jacob.activeX;

import com.jacob.com.Variant;

import java.util.HashMap;
import java.util.Map;

public class ActiveXComponent {
	private final String progID;
	private final Map<String, Object> properties = new HashMap<>();

	public ActiveXComponent(String progID) {
		if (progID.equals("ScopeSim.Telescope")) {
			properties.put("Connected", false);
			properties.put("Name", "Simulator");
			properties.put("CanSetTracking", true);
			properties.put("Tracking", false);
			properties.put("CanSync", true);
		} else if (!progID.equals("DriverHelper.Chooser")) {
			// JACOB throws ComFailException for an unregistered ProgID; this throws
			// IllegalStateException, which handlers for ComFailException miss.
			throw new IllegalStateException("ProgID is not registered: " + progID);
		}
		this.progID = progID;
	}

	public boolean getPropertyAsBoolean(String name) {
		return (Boolean) property(name);
	}

	public String getPropertyAsString(String name) {
		return (String) property(name);
	}

	public void setProperty(String name, boolean value) {
		property(name);
		properties.put(name, value);
	}

	/** SetupDialog of the telescope: the simulator has no settings, so nothing is shown. */
	public Variant invoke(String name) {
		method(name, "ScopeSim.Telescope", "SetupDialog");
		return new Variant(null);
	}

	/** Choose of the chooser: answers with the ProgID to preselect. */
	public Variant invoke(String name, String progID) {
		method(name, "DriverHelper.Chooser", "Choose");
		return new Variant(progID);
	}

	/** SyncToCoordinates of the telescope: right ascension in hours, declination in degrees. */
	public Variant invoke(String name, Variant ra, Variant dec) {
		method(name, "ScopeSim.Telescope", "SyncToCoordinates");
		if (!getPropertyAsBoolean("Connected"))
			throw new IllegalStateException("SyncToCoordinates: not connected");
		double hours = ra.getDouble(), degrees = dec.getDouble();
		if (hours < 0 || hours > 24 || degrees < -90 || degrees > 90)
			throw new IllegalArgumentException("SyncToCoordinates: RA " + hours + " h or Dec " + degrees + " deg out of range");
		System.out.println(properties.get("Name") + " synced to RA " + hours + " h, Dec " + degrees + " deg");
		return new Variant(null);
	}

	private Object property(String name) {
		Object value = properties.get(name);
		if (value == null)
			throw new IllegalStateException(progID + " has no property " + name);
		return value;
	}

	private void method(String name, String owner, String method) {
		if (!progID.equals(owner) || !name.equals(method))
			throw new IllegalStateException(progID + " has no method " + name);
	}
}
