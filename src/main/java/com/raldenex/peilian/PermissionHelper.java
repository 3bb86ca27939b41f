/*
 * Requests Android runtime permissions and reports the outcome through IPermissionCallback.
 * Missing permissions are stored with the activity and callback in shared state before the system
 * is asked, and the activity must forward its onRequestPermissionsResult here; results re-request
 * whatever is still pending until none remain or a denial ends the round.
 */
package com.raldenex.peilian;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {
	private static PermissionHelper instance = null;
	/**
	 * Post-incremented per request, so each round gets a new code, starting at 32768.
	 */
	private int mRequestCode = 32768;
	private static IPermissionCallback mCallback = null;
	private static Activity mActivity = null;
	private ArrayList<String> mRequestPermission = new ArrayList<String>();
	public static PermissionHelper share()
	{
		if(instance == null)
			instance = new PermissionHelper();
		return instance;
	}
	public boolean checkAndRequestPermission(String[] permission, Activity activity, IPermissionCallback cb)
	{
		Log.d("Hong","PermissionHelper checkAndRequestPermission");
		ArrayList<String> permissions = checkPermission(permission, activity);
		// True means nothing is missing and no callback follows; false means the callback answers
		// later.
		if(permissions.size() == 0)
			return true;
		mActivity = activity;
		mRequestPermission = permissions;
		mCallback = cb;
		Log.d("Hong","PermissionHelper checkAndRequestPermission 2 permissionSize=" + mRequestPermission.size());
		startRequestPermision();
		return false;
	}
	
	private ArrayList<String> checkPermission(String[] permission, Activity activity)
	{
		ArrayList<String> list = new ArrayList<String>();
		int currentapiVersion = Build.VERSION.SDK_INT;
		if(currentapiVersion < 23)
			return list;
		for(int i = 0; i < permission.length; i++)
		{
			if(ContextCompat.checkSelfPermission(activity, permission[i]) != PackageManager.PERMISSION_GRANTED)
			{
				list.add(permission[i]);
			}
		}
		return list;
	}
	private void startRequestPermision()
	{
		String[] perms = new String[mRequestPermission.size()];
		for(int i = 0;i < mRequestPermission.size(); i++)
		{
			perms[i] = mRequestPermission.get(i);
		}
		ActivityCompat.requestPermissions(mActivity, perms, mRequestCode++);
	}
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
	{
		// Only the latest request is accepted: after asking with 32768 the counter is 32769, and
		// 32769 - 1 matches.
		if(requestCode != (mRequestCode - 1))
			return;
		if(mCallback == null)
			return;
		// Granted permissions named in the results leave the pending list, and any still pending
		// are asked again; on any denial the decline callback gets the pending list.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			for(int i = 0;i < grantResults.length;i++)
			{
				if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					mCallback.onPermissionDecline(mRequestPermission.toArray(new String[mRequestPermission.size()]));
					return;
				}
				for(int j = 0;j < mRequestPermission.size();j++)
				{
					if(mRequestPermission.get(j).equals(permissions[i]))
					{
						mRequestPermission.remove(j);
						break;
					}
				}
			}
			if(mRequestPermission.size() > 0)
				startRequestPermision();
			else
				mCallback.onPermissionGranted(permissions);
		}
		else
			mCallback.onPermissionDecline(mRequestPermission.toArray(new String[mRequestPermission.size()]));
	}
}
