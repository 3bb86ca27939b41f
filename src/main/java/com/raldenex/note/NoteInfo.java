/*
 * Holds one note's code and volume, copyable field by field, and renders itself as a JSON object
 * such as {"code":60,"volume":90}.
 */
package com.raldenex.note;

public class NoteInfo {
	public int code;
   	public int volume;
   	public NoteInfo(NoteInfo obj)
   	{
   		this.code = obj.code;
   		this.volume = obj.volume;
   	}
   	public NoteInfo() 
   	{
   		this.code = 0;
   		this.volume = 0;
   	}
   	public String toString()
   	{
   		return "{\"code\":" + String.valueOf(code) + ",\"volume\":" + String.valueOf(volume) +"}";
   	}
}
