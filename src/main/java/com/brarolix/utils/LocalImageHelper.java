package com.brarolix.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's pictures, read from the media store and grouped by folder; the folder
 * ALL_PICTURES holds every picture, newest first. Set up once with {@link #init(Context)}.
 */
public class LocalImageHelper {

    /**
     * Name of the folder that holds every picture.
     */
    public static final String ALL_PICTURES = "所有图片";

    private static final LocalImageHelper INSTANCE = new LocalImageHelper();

    private Context mContext;
    private final Map<String, List<LocalFile>> mFolders = new LinkedHashMap<>();
    private boolean mResultOk;
    /**
     * Pictures already taken from the helper for the screen in hand; a pick may add up to nine
     * minus this.
     */
    private int mCurrentSize;

    public static LocalImageHelper getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        INSTANCE.mContext = context.getApplicationContext();
    }

    public boolean isInited() {
        return mContext != null;
    }

    /**
     * Reads every picture of the media store (may take a while: call off the main thread).
     */
    public synchronized void initImage() {
        mFolders.clear();
        List<LocalFile> all = new ArrayList<>();
        mFolders.put(ALL_PICTURES, all);
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                LocalFile file = new LocalFile();
                file.originalUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(0)).toString();
                file.thumbnailUri = Uri.fromFile(new File(path)).toString();
                all.add(file);
                String folder = cursor.getString(2);
                if (folder != null) {
                    List<LocalFile> list = mFolders.get(folder);
                    if (list == null) {
                        list = new ArrayList<>();
                        mFolders.put(folder, list);
                    }
                    list.add(file);
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The pictures of a folder, or null when there is no such folder.
     */
    public synchronized List<LocalFile> getFolder(String folderName) {
        return mFolders.get(folderName);
    }

    public void setResultOk(boolean resultOk) {
        mResultOk = resultOk;
    }

    public int getCurrentSize() {
        return mCurrentSize;
    }

    /**
     * One picture: its media store Uri and the Uri its thumbnail is drawn from.
     */
    public static class LocalFile {
        private String originalUri;
        private String thumbnailUri;

        public String getOriginalUri() {
            return originalUri;
        }

        public String getThumbnailUri() {
            return thumbnailUri;
        }
    }
}
