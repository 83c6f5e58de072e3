package com.alnolin.duplo.train;

import android.os.Bundle;

import com.obsazo.Launcher.OwnDownloaderActivity;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity {
	@Override
	public String getPackageCodePath() {
		return OwnDownloaderActivity.getDataXAPKFilePath(this,true);
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
}
