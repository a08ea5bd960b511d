/*
 * Process-wide singleton for the formula database at a fixed path on external storage. isAvailable
 * probes the file by opening it read-only and keeps that handle until close. getVersion identifies
 * the installed copy by its CRC32. Each lookup of the directory creates it if it is missing.
 */
package com.kk.formula.data.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.kk.formula.common.AppPaths;
import com.kk.formula.common.FileChecksum;

import java.io.File;

/** 已安装的公式数据库文件 */
public class FormulaDbFile {

    private static final String DIRECTORY = AppPaths.ROOT_PATH + "db/";
    private static final String FILE_NAME = "formula.db";

    private static FormulaDbFile instance;

    private SQLiteDatabase database;

    public static synchronized FormulaDbFile getInstance() {
        if (instance == null) {
            instance = new FormulaDbFile();
        }
        return instance;
    }

    /** 数据库目录，以分隔符结尾，不存在时创建 */
    public String getDirectory() {
        new File(DIRECTORY).mkdirs();
        return DIRECTORY;
    }

    public String getFileName() {
        return FILE_NAME;
    }

    /** 数据库文件能否以只读方式打开 */
    public synchronized boolean isAvailable() {
        // Closing first means each call starts with no handle and holds at most the one it opens.
        close();
        String path = getDirectory() + FILE_NAME;
        if (!new File(path).isFile()) {
            return false;
        }
        try {
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            return true;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /** 版本即文件的CRC32，与formula.info中的值比较 */
    public long getVersion() {
        // Returns -1 when the file is missing or unreadable, as FileChecksum.compute does.
        return FileChecksum.compute(getDirectory() + FILE_NAME);
    }
}
