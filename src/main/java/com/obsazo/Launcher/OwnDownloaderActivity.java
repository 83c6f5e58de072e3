package com.obsazo.Launcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class OwnDownloaderActivity extends Activity {
	/**
	 * The path of the app's main (true) or patch (false) APK expansion file:
	 * <obb folder>/<main|patch>.<versionCode>.<packageName>.obb
	 */
	public static String getDataXAPKFilePath(Context context, boolean main) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String fileName = (main ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
		return new File(context.getObbDir(), fileName).getPath();
	}
}
