/*
 * Gathers string constants used as shared keys for a local folder, a selected photo index and
 * photo URIs.
 */
package com.brarolix.utils;

public class ExtraKey {
    /**
     * 读取本地文件夹
     */
    public static final String LOCAL_FOLDER_NAME = "local_folder_name";

    /**
     * selected photo index
     */
    public static final String SELECTED_INDEX = "selected_index";

    /**
     * photo uris
     */
    public static final String PHOTO_URIS = "photo_uris";
}
