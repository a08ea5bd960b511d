/*
 * Holds the app's directory on external storage, fixed once when the class loads.
 */
package com.kk.formula.common;

import android.os.Environment;

/** 应用使用的目录 */
public final class AppPaths {

    /** 外部存储上的应用主目录，以"/"结尾 */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/kkformula/";

    private AppPaths() {
    }
}
