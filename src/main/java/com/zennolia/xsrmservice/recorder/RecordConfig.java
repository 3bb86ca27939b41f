/*
 * Holds recording state flags and the instrument format as plain fields with no behavior.
 */
package com.zennolia.xsrmservice.recorder;

import com.zennolia.xsrmservice.XSServiceEnums;

public class RecordConfig {
	public boolean enabled;
	public boolean running;
	public XSServiceEnums.InstrumentType format;
}
