/*
 * Builds paths for the app's audio files and checks or lists them. The current recording lives in
 * a Temp folder under the app's internal files directory. Shared and saved WAV files go in Temp
 * and Saved folders under Android/data/<package> on external storage, which getFolderPath creates
 * on demand. checkIfCurrentRecordingExist validates the internal recording through
 * MediaMetadataRetriever, and getListFiles gathers the saved WAV files.
 */
package com.almefen.changer.Helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class FileHelper {

    /**
     * File and folder names used by every path builder below; they are public and non-final, so a
     * caller that changes them redirects all later paths.
     */
    public static String tempFileName = ".record.wav";
    public static String tempShareFileName = "Effect.wav";

    public static String tempFolderName = "Temp";
    public static String saveFolderName = "Saved";

    /**
     * Calls getFolderPath with the recording's name, so besides creating the external Temp folder
     * it also leaves an empty .record.wav there; Effect.wav is then appended to the path but not
     * created.
     */
    public static String getFileSharePath(Context context) {
        return (getFolderPath(context, tempFileName, tempFolderName) + File.separator + tempShareFileName);

    }

    /**
     * Unlike the other paths this one is in internal storage, e.g. <filesDir>/Temp/.record.wav;
     * the folder is made if missing but the file itself is not created.
     */
    public static String getFilePath(Context mContext) {
        File mDir = new File(mContext.getFilesDir(), tempFolderName);
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        File mFile = new File(mDir, tempFileName);
        return (mFile.getAbsolutePath());
    }

    /**
     * Passing the name with its extension to getFolderPath creates an empty file, so for "MyVoice"
     * the returned .../Saved/MyVoice.wav exists afterwards unless creation failed.
     */
    public static String getSaveFilePath(Context context, String saveFileName) {
        return (getFolderPath(context, saveFileName + ".wav", saveFolderName) + File.separator + saveFileName + ".wav");
    }


    /**
     * Returns false when no recording exists, or when the retriever reports a null or "0"
     * duration, deleting the file in those two cases. Any exception, such as setDataSource failing
     * on an unreadable file, is swallowed and the method returns true.
     */
    public static boolean checkIfCurrentRecordingExist(Context context) {
        File localFile = new File(FileHelper.getFilePath(context));
        try {
            if (localFile.exists() == false)
                return false;
            else {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(localFile.getAbsolutePath());

                String duration =
                        mmr.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Released before the checks so the retriever is freed on both the delete and the
                // keep paths.
                mmr.release();
                if (duration == null) {
                    // No duration so this is not a music file.
                    localFile.delete();
                    return false;
                }
                if (duration != null && duration.equalsIgnoreCase("0")) {
                    // No duration so this is not a music file.
                    localFile.delete();
                    return false;
                }

            }
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Creates the folder, and an empty fileName inside it, if either is missing; a failed
     * createNewFile is only logged. Returns the folder path, not the file path, so callers append
     * the name themselves.
     */
    public static String getFolderPath(Context context, String fileName, String folderName) {
        File localFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/" + context.getPackageName() + File.separator + folderName);
        if (localFile.exists() == false)
            localFile.mkdirs();
        File yourFile = new File(localFile, fileName);
        if (!yourFile.exists()) {
            try {
                yourFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return (localFile.getAbsolutePath());
    }

    public static ArrayList<File> getListFiles(Context context) {
        File parentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/" + context.getPackageName() + File.separator + saveFolderName);
        return getListFiles(parentDir);
    }

    /**
     * Walks subfolders recursively and keeps names ending in .wav that do not start with a dot,
     * which leaves out hidden files like .record.wav. A missing folder makes listFiles return null
     * and so yields an empty list.
     */
    private static ArrayList<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files != null)
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (file.getName().endsWith(".wav")) {
                        if (file.getName().startsWith((".")) == false) {
                            inFiles.add(file);

                        }
                    }
                }
            }
        // Reverses the collected order; listFiles guarantees no particular order, so this alone
        // does not sort the files by name or date.
        Collections.reverse(inFiles);
        return inFiles;
    }

}
