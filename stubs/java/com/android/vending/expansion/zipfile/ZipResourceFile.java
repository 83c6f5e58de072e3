package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the APK-expansion zip library, which no registry serves: the members FileUtils
 * calls, with the zip reading handed to commons-compress.
 */
public class ZipResourceFile {

    public static final class ZipEntryRO {
        public final String mFileName;
        final long mOffset;
        final long mLength;
        final boolean mStored;

        ZipEntryRO(ZipArchiveEntry entry) {
            mFileName = entry.getName();
            mOffset = entry.getDataOffset();
            mLength = entry.getCompressedSize();
            mStored = entry.getMethod() == ZipArchiveEntry.STORED;
        }
    }

    private final File zipFile;
    private final Map<String, ZipEntryRO> entries = new LinkedHashMap<>();

    public ZipResourceFile(String zipPath) throws IOException {
        zipFile = new File(zipPath);
        try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                entries.put(entry.getName(), new ZipEntryRO(entry));
            }
        }
    }

    public ZipEntryRO[] getAllEntries() {
        return entries.values().toArray(new ZipEntryRO[0]);
    }

    /**
     * The entry's bytes, read whole so that no zip handle stays open; null when absent.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        if (!entries.containsKey(assetPath)) {
            return null;
        }
        try (ZipFile zip = ZipFile.builder().setFile(zipFile).get();
             InputStream in = zip.getInputStream(zip.getEntry(assetPath))) {
            return new ByteArrayInputStream(IOUtils.toByteArray(in));
        }
    }

    /**
     * A descriptor over the zip file at a stored entry's data; null when absent or compressed.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        ZipEntryRO entry = entries.get(assetPath);
        if (entry == null || !entry.mStored) {
            return null;
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(zipFile, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(pfd, entry.mOffset, entry.mLength);
    }
}
