/*
 * An Element carrying a code string; ScoreProfile.computeScore looks up its first character in
 * CodeTables.prefixIndex in scoring mode 3.
 */
package com.zennolia.xsrmservice.model;

public class CodedElement extends Element {
    public String code;
}
