/*
 * Registers an audio file with MediaStore and makes it the system default ringtone, notification
 * or alarm sound, reporting the outcome with a Toast. It first updates any media row whose title
 * equals the file name in the external and internal audio tables; on a match it finds that row's
 * id to build its content URI. With no match it inserts a new row instead. Either way the
 * resulting URI goes to RingtoneManager.setActualDefaultRingtoneUri.
 */
package com.almefen.changer.Helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.almefen.changer.R;

import java.io.File;

public class RingtoneSeter {
    /**
     * type selects the role: 0 ringtone, 1 notification, 2 alarm; any other value returns without
     * changing anything or showing a message.
     */
    public static void setRingtoneFromExternalStorage(Context mContext, int type, File sound) {
        int localActionID = 1;

        String msg = "";
        String ringtoneTitle = sound.getName();
        if (type >= 0 && type <= 2) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.SIZE, sound.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, mContext.getString(R.string.appName));
            // Maps the type to its success message and to the RingtoneManager constant used when
            // setting the default.
            if (type == 0) {
                msg = mContext.getString(R.string.infoSetRingtone);
                localActionID = RingtoneManager.TYPE_RINGTONE;
            } else if (type == 1) {
                msg = mContext.getString(R.string.infoSetNotification);
                localActionID = RingtoneManager.TYPE_NOTIFICATION;
            } else if (type == 2) {
                msg = mContext.getString(R.string.infoSetAlarm);
                localActionID = RingtoneManager.TYPE_ALARM;
            }
            // All three flags are set whatever the type, so the row is marked usable in every
            // role, not only the one being set.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            Uri newUri;
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath());
            ContentResolver mCr = mContext.getContentResolver();
            // Matches rows by title equal to the file name, e.g. Effect.wav; each update both
            // refreshes the matching rows with these values and reports how many exist in that
            // table.
            int check = mCr.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneTitle});
            int check2 = mCr.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{ringtoneTitle});
            if (check > 0 || check2 > 0) {
                try {
                    Cursor ringCursor = null;
                    Uri ringTone = null;
                    Uri finalRingTone = null;
                    RingtoneManager ringMan = new RingtoneManager(mContext.getApplicationContext());
                    if (check == 1) {
                        ringCursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        ringTone = Uri.parse("content://media/external/audio/media");
                    } else if (check2 == 1) {
                        ringCursor = mContext.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                        ringTone = Uri.parse("content://media/internal/audio/media");
                    }

                    ringCursor.moveToFirst();

                    String title;
                    while (!ringCursor.isAfterLast()) {
                        title = ringCursor.getString(ringCursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                        if (ringtoneTitle.compareToIgnoreCase(title) == 0) {
                            int assetRingtoneId = ringCursor.getInt(ringCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            finalRingTone = Uri.withAppendedPath(ringTone, "" + assetRingtoneId);
                            break;
                        }
                        ringCursor.moveToNext();
                    }
                    ringCursor.close();
                    // No matching id leaves the default unchanged and shows the error message.
                    if (finalRingTone != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(mContext, localActionID, finalRingTone);
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    // Any failure in the lookup or in setting the default ends here with the error
                    // message.
                    Toast.makeText(mContext, mContext.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                }
            } else {
                // With no existing row, insertion is tried at the URI chosen for the file's path,
                // then the internal table, then the external one, stopping at the first non-null
                // result.
                Uri mUri = MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath());
                newUri = mCr.insert(mUri, values);
                if (newUri == null) {
                    newUri = mCr.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                    if (newUri == null) {
                        newUri = mCr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
                // A null URI after all three attempts means nothing was registered, so only the
                // error message is shown.
                if (newUri != null) {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(mContext, localActionID, newUri);
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                        Toast.makeText(mContext, mContext.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.errorWhileSettingRingtone), Toast.LENGTH_SHORT).show();
                }
            }

        }

    }
}
