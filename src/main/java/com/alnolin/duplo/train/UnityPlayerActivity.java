/*
 * Runs the Unity player but reports the APK path from OwnDownloaderActivity.getDataXAPKFilePath
 * instead of the installed package path, and passes each permission result to
 * MiscUtils.DidReceivePermissionResult after the Unity base class has handled it.
 */
package com.alnolin.duplo.train;

import android.os.Bundle;

import com.obsazo.Launcher.OwnDownloaderActivity;
import com.obsazo.Utils.MiscUtils;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
	@Override
	public String getPackageCodePath() {
		return OwnDownloaderActivity.getDataXAPKFilePath(this,true);
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MiscUtils.DidReceivePermissionResult(requestCode, permissions, grantResults);
	}
}
