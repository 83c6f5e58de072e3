/*
 * Keeps the Unity player from starting until the storage read and write permissions are settled.
 * On create it checks both permissions. If any is missing, it asks MiscUtils to request them with
 * a callback. Once both are granted, or once that callback fires, it starts the package's
 * UnityPlayerActivity. The callback launches whatever success value it gets, and each path ends by
 * finishing this activity.
 */
package com.obsazo.Utils.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.obsazo.Utils.MiscUtils;

public class PermissionCheckActivity extends Activity {
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Below Android M, permissions are granted at install time, so Unity starts at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) // pre marshmallow doesnt have to ask for permission
			LaunchUnity();
		else {
			String[] permissions = {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE 
					};
			boolean allGranted = true;
			for (int i = 0; i < permissions.length; i++) {
				if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					// The whole array is requested, not just the missing entry, and the break
					// below makes sure only one request is made.
					MiscUtils.RequestPermission(this, permissions, new GenericCallback() {
						@Override
						public void callBack(Boolean success) {
							LaunchUnity();
						}
					});
					break; // if one is not granted (since they're all one group) ask for them
				}
			}
			if (allGranted) { //all permissions granted
				LaunchUnity();
			}
		}
	}
	
	private void LaunchUnity(){
		try {
			// The target class is found by name, as the package name plus ".UnityPlayerActivity".
			// If it is not found, only a stack trace is printed and this activity still finishes.
			Intent intent = new Intent(
					getApplicationContext(),
					Class.forName(getApplicationContext().getPackageName() + ".UnityPlayerActivity")
					);
			// NEW_TASK is needed because the activity is started from the application context
			// rather than from an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getApplicationContext().startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,	int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
	}

}
