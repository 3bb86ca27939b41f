/*
 * Groups notes under a creation time in milliseconds and serializes them as JSON with time and
 * notes fields. Build it with create(), since the plain constructor leaves the list null.
 */
package com.raldenex.note;

import java.util.ArrayList;

public class PainoNotes {
	public long time;
	public ArrayList<NoteInfo> notes;
	
	public PainoNotes()
	{
		this.time = 0;
		this.notes = null;
	}
	public static PainoNotes create()
	{
		PainoNotes notes = new PainoNotes();
		notes.time = System.currentTimeMillis();
		notes.notes = new ArrayList<NoteInfo>();
		return notes;
	}
	public void addNote(NoteInfo note)
	{
		// A later note with an existing code is dropped, so the first one wins.
		if(isNoteExist(note.code))
			return;
		this.notes.add(note);
	}
	public boolean isNoteExist(int code)
	{
		for(int i = 0; i < this.notes.size(); i++)
		{
			if(this.notes.get(i).code == code)
				return true;
		}
		return false;
	}
	public String toString()
	{
		String result = "{\"time\":" + String.valueOf(time)+",\"notes\":[";
		for(int i = 0; i < notes.size(); i++)
		{
			result += notes.get(i).toString();
			if(i != notes.size() - 1)
				result += ",";
		}
		result += "]}";
		return result;
	}
}
