/*
 * Integer constants naming piano keys, from A0 = 21 up to C8 = 108, using the standard MIDI note
 * numbering, with NONE = 0 sitting outside that range. Each octave spans twelve consecutive values
 * starting at C, and a name with the F suffix is always one above its plain letter, so E and B
 * have no such partner.
 */
package com.raldenex.note;

public class NoteConst {
	/**
	 * Zero lies below the lowest key value 21, so it cannot clash with any key constant.
	 */
	public static final int NONE = 0;
	public static final int C2 = 36;
	public static final int C2F = 37;
	public static final int D2 = 38;
	public static final int D2F = 39;
	public static final int E2 = 40;
	public static final int F2 = 41;
	public static final int F2F = 42;
	public static final int G2 = 43;
	public static final int G2F = 44;
	public static final int A2 = 45;
	public static final int A2F = 46;
	public static final int B2 = 47;
	public static final int C3 = 48;
	public static final int C3F = 49;
	public static final int D3 = 50;
	public static final int D3F = 51;
	public static final int E3 = 52;
	public static final int F3 = 53;
	public static final int F3F = 54;
	public static final int G3 = 55;
	public static final int G3F = 56;
	public static final int A3 = 57;
	public static final int A3F = 58;
	public static final int B3 = 59;
	/**
	 * C4 = 60 follows value = 12 × (octave + 1) + semitone offset from C: 12 × 5 + 0 = 60, and
	 * likewise A4 = 12 × 5 + 9 = 69.
	 */
	public static final int C4 = 60;
	public static final int C4F = 61;
	public static final int D4 = 62;
	public static final int D4F = 63;
	public static final int E4 = 64;
	public static final int F4 = 65;
	public static final int F4F = 66;
	public static final int G4 = 67;
	public static final int G4F = 68;
	public static final int A4 = 69;
	public static final int A4F = 70;
	public static final int B4 = 71;
	public static final int C5 = 72;
	public static final int C5F = 73;
	public static final int D5 = 74;
	public static final int D5F = 75;
	public static final int E5 = 76;
	public static final int F5 = 77;
	public static final int F5F = 78;
	public static final int G5 = 79;
	public static final int G5F = 80;
	public static final int A5 = 81;
	public static final int A5F = 82;
	public static final int B5 = 83;
	public static final int C6 = 84;
	public static final int C6F = 85;
	public static final int D6 = 86;
	public static final int D6F = 87;
	public static final int E6 = 88;
	public static final int F6 = 89;
	public static final int F6F = 90;
	public static final int G6 = 91;
	public static final int G6F = 92;
	public static final int A6 = 93;
	public static final int A6F = 94;
	public static final int B6 = 95;
	public static final int C7 = 96;
	public static final int C7F = 97;
	public static final int D7 = 98;
	public static final int D7F = 99;
	public static final int E7 = 100;
	public static final int F7 = 101;
	public static final int F7F = 102;
	public static final int G7 = 103;
	public static final int G7F = 104;
	public static final int A7 = 105;
	public static final int A7F = 106;
	public static final int B7 = 107;
	/**
	 * C8 is the highest value and ends the keyboard, so no C8F follows it.
	 */
	public static final int C8 = 108;
	/**
	 * Octaves 0 and 1 are declared here out of numeric order; only the values matter, e.g. C1 = 12
	 * × 2 + 0 = 24, one octave below C2 = 36.
	 */
	public static final int C1F = 25;
	public static final int C1 = 24;
	public static final int D1F = 27;
	public static final int D1 = 26;
	public static final int E1 = 28;
	public static final int F1F = 30;
	public static final int F1 = 29;
	public static final int G1F = 32;
	public static final int G1 = 31;
	public static final int A0F = 22;
	public static final int A0 = 21;
	public static final int B0 = 23;
	public static final int A1F = 34;
	public static final int A1 = 33;
	public static final int B1 = 35;
}
