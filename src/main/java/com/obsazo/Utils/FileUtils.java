/*
 * Reads application assets either through the AssetManager or, when isOBB is set, from the zip
 * expansion file at dataPath, where each asset path is prefixed with "assets/". On top of that it
 * copies asset trees to disk, reads files, assets and streams into byte arrays, measures media
 * duration and opens a file in another app. Most failures are printed and turned into null, an
 * empty array, false or 0 instead of being thrown.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
    /**
     * Set through AndroidBridge.SetAndroidOBB. When true, every asset method reads from the zip at
     * dataPath, which must then be set.
     */
    public static boolean isOBB = false;
    public static String dataPath;

    public static String[] GetAssetFileList(Activity activity, String path) {
        // Starts empty so that a failed listing in either branch returns an empty array instead of
        // null.
        String[] files = new String[0];

        if (isOBB){
            List<String> assetList = new ArrayList<>();
            try {
                ZipResourceFile zipFile = new ZipResourceFile(dataPath);
                ZipResourceFile.ZipEntryRO[] entries = zipFile.getAllEntries();
                // An empty path lists the top level under "assets/".
                String prefix = path.isEmpty() ? "assets/" : "assets/" + path + "/";
                for (int i = 0; i < entries.length; i++) {
                    // As AssetManager.list does, each name directly under path comes back once:
                    // "assets/a/b/c.txt" listed under "a" gives "b".
                    if (!entries[i].mFileName.startsWith(prefix))
                        continue;
                    String name = entries[i].mFileName.substring(prefix.length()).split("/")[0];
                    // An empty name comes from the directory entry itself or a trailing "/" and is
                    // skipped; the contains check keeps each name once, at a linear cost per
                    // entry.
                    if (!name.isEmpty() && !assetList.contains(name))
                        assetList.add(name);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Convert from list to array
            files = assetList.toArray(new String[assetList.size()]);

        } else{
            try {
                files = activity.getAssets().list(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    public static AssetFileDescriptor GetAssetFileDescriptor(Activity activity, String path)  {
        // Stays null if opening fails, so callers must check the result.
        AssetFileDescriptor assetFileDescriptor = null;

        try {
            if (isOBB){
                ZipResourceFile zipFile = new ZipResourceFile(dataPath);
                assetFileDescriptor = zipFile.getAssetFileDescriptor("assets/" + path);
            } else {
                assetFileDescriptor = activity.getAssets().openFd(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return assetFileDescriptor;
    }

    public static InputStream GetInputStreamFromAssets(Activity activity, String path){
        InputStream inputStream = null;

        try {
            if (isOBB) {
                ZipResourceFile zipFile = new ZipResourceFile(dataPath);
                inputStream = zipFile.getInputStream("assets/"+path);
            } else {
                inputStream = activity.getAssets().open(path);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    public static boolean CopyAssetFolder(Activity activity, String srcPath, String dstPath ) {
        // Starts true, and each child result is ANDed in, so copying continues past a failure and
        // the method returns false if any child failed.
        boolean result = true;
        try {
            String files[] = GetAssetFileList(activity, srcPath);

            (new File(dstPath)).mkdirs();
            for(String filename : files) {
                // Names containing a dot are copied as files, and other names are recursed into as
                // folders: "a.png" is copied and "sounds" is walked. So a folder name with a dot
                // is treated as a file, and a file name without a dot is treated as a folder.
                if(filename.contains("."))
                    result &= CopyAsset(activity, srcPath + "/" + filename, dstPath + "/" + filename);
                else
                    result &= CopyAssetFolder(activity, srcPath + "/" + filename, dstPath + "/" + filename);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return result;
    }

    public static boolean CopyAsset(Activity activity, String fromAssetPath, String toPath) {
        try {
            InputStream inputStream = GetInputStreamFromAssets(activity, fromAssetPath);
            // The parent directory must already exist; CopyAssetFolder creates it first. A null
            // input stream ends in an exception and a false return; both streams are closed.
            new File(toPath).createNewFile();
            try (InputStream in = inputStream; OutputStream outputStream = new FileOutputStream(toPath)) {
                CopyFile(in, outputStream);
                outputStream.flush();
            }

        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static void CopyFile(String srcPath, String dstPath) throws IOException {
        // Try-with-resources closes both streams; an IOException from opening or copying reaches
        // the caller.
        try (InputStream in = new FileInputStream(new File(srcPath));
             OutputStream out = new FileOutputStream(new File(dstPath))) {
            CopyFile(in, out);
        }
    }


    public static void CopyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so the
        // caller owns them.
        byte[] buffer = new byte[1024];
        int read;

        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    public static byte[] ReadFileToBytes(File file) {
        // Sized to the file length; a file that cannot be opened leaves it zero-filled. A read
        // error gives null, as it does in ReadAssetFileToBytes.
        byte[] bytes = new byte[(int) file.length()];

        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
            buf.read(bytes, 0, bytes.length);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return bytes;
    }

    public static byte[] ReadAssetFileToBytes(Activity activity, String fromAssetPath) {
        // A missing asset gives null, as a read error does.
        InputStream inputStream = FileUtils.GetInputStreamFromAssets(activity, fromAssetPath);
        if (inputStream == null) return null;
        byte[] data = GetBytesFromInputStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    public static byte[] GetBytesFromInputStream(InputStream stream){
        byte[] bytes = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads in 65535-byte chunks into a growing buffer. The stream is left open, and an
            // IOException makes the result null.
            byte[] buffer = new byte[0xFFFF];
            for (int len = stream.read(buffer); len != -1; len = stream.read(buffer)) {
                output.write(buffer, 0, len);
            }

            output.flush();
            bytes = output.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Returns the duration in milliseconds, or 0 if the source cannot be prepared.
     */
    public static long GetDurationOfMediaFile(Context context, Object file){
        long duration = 0;
        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            Class type = file.getClass();
            // Types are matched exactly, so only AssetFileDescriptor, String paths and File
            // objects are accepted. For any other type no data source is set, so prepare throws
            // and 0 is returned.
            if(type == AssetFileDescriptor.class){
                AssetFileDescriptor descriptor = (AssetFileDescriptor) file;
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed here once it has been handed to the player, so the
                // caller must not reuse it.
                descriptor.close();
            } else if(type == String.class){
                mediaPlayer.setDataSource((String) file);
            } else if(type == File.class){
                mediaPlayer.setDataSource(((File) file).getAbsolutePath());
            }

            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();

        }catch (Exception e){
            e.printStackTrace();

        } finally {
            // Releases the player in every case, including failure.
            mediaPlayer.release();
        }

        return duration;
    }

    /**
     *
     * Opens a document using any application that can open it.
     */
    public static void OpenFile(String filePath, String mimeType, Activity activity){

        File file = new File(filePath);
        Uri uri;

        // Above Marshmallow a content URI from FileProvider is used, because file URIs sent to
        // other apps throw FileUriExposedException from Nougat on. A provider with the authority
        // "<package>.fileprovider" must be declared for this to work.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)  {
            final String providerName = activity.getApplicationContext().getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(activity, providerName, file);
        } else {
            uri = Uri.fromFile(file);
        }

        // Open file with user selected app
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, mimeType);
        // When no app can handle the type, startActivity throws ActivityNotFoundException, and
        // nothing here catches it.
        activity.startActivity(intent);
    }
}
