/*
 * Static pass-throughs to the shared LiveGmHelper for live start, prepare, stop and permission
 * requests, plus a JSON rendering of its current note list.
 */
package com.raldenex.peilian;

import android.util.Log;

import com.zenlevex.livegm.LiveGmHelper;
import com.raldenex.note.NoteInfo;

import java.util.ArrayList;

public class JniHelper 
{
	public static void startLive()
	{
		Log.d("Hong", "JniHeler startLive");
		LiveGmHelper.share().startLive();
	}
	public static void prepareLive()
	{
		Log.d("Hong", "JniHeler startLive");
		LiveGmHelper.share().prepareLive();
	}
	public static void stopLive()
	{
		Log.d("Hong", "JniHeler stopLive");
		LiveGmHelper.share().stopLive();
	}
	public static String getVoiceFrequency()
	{
		// Builds a JSON array from each NoteInfo's own string, comma-separated: an empty list
		// gives [], two notes give [{...},{...}].
		ArrayList<NoteInfo> list = LiveGmHelper.share().getNoteList();
		String str = "[";
		for(int i=0; i < list.size(); i++)
		{
			if(i > 0)
				str += ",";
			str += ((NoteInfo)list.get(i)).toString();
		}
		str += "]";
		return str;
	}
	public static boolean requestPerms(String[] permission)
	{
        return LiveGmHelper.share().requestPermsission(permission);
	}
}
