/*
 * Robolectric tests of FileUtils' asset access with and without an expansion zip. setUp writes a
 * zip whose entries sit under "assets/", one of them stored uncompressed, and points the bridge at
 * it with SetAndroidOBB(true, path). Listing, streaming, descriptors and copying then draw on that
 * zip until a test switches back to the APK's assets. Missing assets, media and expansion files
 * end in false, 0 or an empty list rather than an exception.
 */
package com.obsazo.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;

import com.alnolin.duplo.train.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Assets read from an expansion zip that the test writes, as Unity reads them after SetAndroidOBB,
 * and from the APK's assets without it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private Activity activity;
    private File zip;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        zip = new File(activity.getCacheDir(), "main.obb");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[]{"a/one.txt", "a/sub/two.txt", "a/sub/three.txt", "ab/x.txt", "top.txt"}) {
            // Zip paths carry the "assets/" prefix. Each entry's content is its own name, which
            // the reads compare against.
            out.putNextEntry(new ZipEntry("assets/" + name));
            out.write(name.getBytes());
        }
        byte[] stored = "stored".getBytes();
        ZipEntry entry = new ZipEntry("assets/a/s.bin");
        // ZipOutputStream needs size and CRC up front for a STORED entry; this uncompressed entry
        // is the one opened through GetAssetFileDescriptor.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(stored.length);
        CRC32 crc = new CRC32();
        crc.update(stored);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(stored);
        out.close();
        // From here on FileUtils reads assets from this zip instead of the APK.
        AndroidBridge.SetAndroidOBB(true, zip.getPath());
    }

    @Test
    public void assetsComeFromTheExpansionZip() throws IOException {
        // Names come one level below "a", in entry order. "sub" appears once although two files
        // live in it, and "ab" is not matched as part of "a".
        assertArrayEquals(new String[]{"one.txt", "sub", "s.bin"}, FileUtils.GetAssetFileList(activity, "a"));
        assertEquals("a/one.txt", new String(FileUtils.GetBytesFromInputStream(
                FileUtils.GetInputStreamFromAssets(activity, "a/one.txt"))));
        AssetFileDescriptor descriptor = FileUtils.GetAssetFileDescriptor(activity, "a/s.bin");
        assertEquals("stored", new String(FileUtils.GetBytesFromInputStream(descriptor.createInputStream())));
        assertEquals("a/sub/two.txt", new String(FileUtils.ReadAssetFileToBytes(activity, "a/sub/two.txt")));

        File copy = new File(activity.getFilesDir(), "copy");
        assertTrue(FileUtils.CopyAssetFolder(activity, "a", copy.getPath()));
        assertEquals("a/sub/three.txt", new String(FileUtils.ReadFileToBytes(new File(copy, "sub/three.txt"))));
        assertEquals("stored", new String(FileUtils.ReadFileToBytes(new File(copy, "s.bin"))));

        String media = new File(activity.getFilesDir(), "clip.mp3").getPath();
        // The shadow media player reports a 1234 ms duration for this path, and
        // GetDurationOfMediaFile returns it; the file itself is never written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(1234, 0));
        assertEquals(1234, FileUtils.GetDurationOfMediaFile(activity, media));
    }

    @Test
    public void assetsComeFromTheApkWithoutObb() throws IOException {
        // With the expansion file switched off, the same calls read the APK's own test assets,
        // where "a" holds one.txt and s.png.
        AndroidBridge.SetAndroidOBB(false, null);
        // Flat: Robolectric's AssetManager.list also names files in subfolders, unlike a device's.
        assertArrayEquals(new String[]{"one.txt", "s.png"}, FileUtils.GetAssetFileList(activity, "a"));
        assertEquals("a/one.txt", new String(FileUtils.ReadAssetFileToBytes(activity, "a/one.txt")));
        AssetFileDescriptor descriptor = FileUtils.GetAssetFileDescriptor(activity, "a/s.png");
        assertEquals("stored", new String(FileUtils.GetBytesFromInputStream(descriptor.createInputStream())));
        File copy = new File(activity.getFilesDir(), "apk");
        assertTrue(FileUtils.CopyAssetFolder(activity, "a", copy.getPath()));
        assertEquals("stored", new String(FileUtils.ReadFileToBytes(new File(copy, "s.png"))));
    }

    @Test
    public void listingGivesEachNameDirectlyUnderThePathOnce() {
        // "a" itself is shown by assetsComeFromTheExpansionZip; the root has no "/" of its own.
        assertArrayEquals(new String[]{"a", "ab", "top.txt"}, FileUtils.GetAssetFileList(activity, ""));
    }

    @Test
    public void missingAssetsFailQuietly() {
        // CopyAsset answers false for an asset that does not exist.
        assertFalse(FileUtils.CopyAsset(activity, "none.txt", new File(activity.getFilesDir(), "x").getPath()));
        // An int argument with no media behind it gives 0 rather than throwing.
        assertEquals(0, FileUtils.GetDurationOfMediaFile(activity, 5));
        // When the expansion file path does not exist, listing returns an empty array.
        AndroidBridge.SetAndroidOBB(true, new File(activity.getFilesDir(), "none.obb").getPath());
        assertArrayEquals(new String[0], FileUtils.GetAssetFileList(activity, "a"));
    }
}
