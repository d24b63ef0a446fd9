package com.dalvetec.utils;

/**
 * Settings shared by the sync classes, set by Five9Sync.main before the pass.
 */
public class Keys {

    /** Base URL of the SCC server, e.g. http://localhost:8099 */
    public static String SCC_SERVER_PATH = null;

    /** Root of the file system that avatar URLs start with; null or empty sends no avatars. */
    public static String MAIN_FILE_SYS = null;

    /** Catalog name of the main database, which qualifies its tables in tenant queries. */
    public static String MAIN_DB_NAME = null;
}
