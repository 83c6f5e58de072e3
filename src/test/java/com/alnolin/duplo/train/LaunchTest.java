/*
 * Robolectric tests of app start-up: the permission-check launcher either issues a storage
 * permission request or, when both storage permissions are already granted, goes straight to the
 * Unity activity. Either way it finishes itself. Answers are fed back through the shadow
 * activity's receiveResult, and a shared helper checks that exactly one Unity start follows. A
 * third test checks the Unity activity's package code path.
 */
package com.alnolin.duplo.train;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obsazo.Utils.Activities.PermissionCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The launcher asks for storage when it must, then starts the Unity activity, which runs from the
 * main expansion file.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherAsksForStorageThenStartsUnity() {
        Activity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // The permission request shows up as an activity started for result, and its intent
        // carries the permission names.
        ShadowActivity.IntentForResult ask = shadowOf(launcher).getNextStartedActivityForResult();
        String[] names = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, names);
        // The same request intent also sits in the application's queue of started activities.
        // Taking it off here leaves the Unity start as the next entry that assertUnityStarted
        // reads.
        assertEquals(ask.intent, shadowOf(app).getNextStartedActivity());

        // Unity starts whatever the answer.
        shadowOf(launcher).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{-1, -1}));
        // Both results are -1, PackageManager.PERMISSION_DENIED.
        assertUnityStarted(launcher);
    }

    @Test
    public void grantedLauncherStartsUnityAtOnce() {
        // With both permissions granted up front, setup() starts Unity without any request for
        // result.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertUnityStarted(Robolectric.buildActivity(PermissionCheckActivity.class).setup().get());
    }

    @Test
    public void unityActivityRunsFromMainExpansionFile() {
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Expansion files are named main.<version>.<package>.obb inside getObbDir(); here it is
        // version 1 of this package.
        assertEquals(new File(unity.getObbDir(), "main.1.com.alnolin.duplo.train.obb").getPath(),
                unity.getPackageCodePath());
    }

    private void assertUnityStarted(Activity launcher) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // Nothing was started after Unity, so the launcher starts it exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
