package com.zenvidex.jascom.helper;

import com.jacob.activeX.ActiveXComponent;

/**
 * ASCOM's driver chooser, reached through JACOB's COM automation
 */
public class Chooser {
	/**
	 * Created with each Chooser, so construction fails if DriverHelper.Chooser is not registered.
	 */
	private final ActiveXComponent chooser = new ActiveXComponent("DriverHelper.Chooser");

	/**
	 * Lets the user choose a driver
	 * 
	 * @param progID
	 *            the ProgID of the driver to preselect
	 * @return the ProgID of the driver chosen
	 */
	public String choose(String progID) {
		return chooser.invoke("Choose", progID).getString();
	}
}
