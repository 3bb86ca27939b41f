/*
 * Holds a generation status, starting at NOT_GENERATED, with a ready flag and the related Track.
 */
package com.zennolia.xsrmservice.score;

import com.zennolia.xsrmservice.XSServiceEnums;

public class GenerationState {
    public XSServiceEnums.GenerationStatus state = XSServiceEnums.GenerationStatus.NOT_GENERATED;
    public boolean ready = false;
    public Track track = null;
}
