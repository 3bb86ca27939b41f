/*
 * An Element with a flag; ScoreProfile.computeLevel counts the clusters of flagged type-17
 * elements apart from the others.
 */
package com.zennolia.xsrmservice.model;

public class FlaggedElement extends Element {
    public boolean flagged;
}
