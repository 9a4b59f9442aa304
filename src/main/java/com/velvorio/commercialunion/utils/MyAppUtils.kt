/*
 * Reads the app's label and version name from the package manager through the application context.
 */
package com.velvorio.commercialunion.utils

object MyAppUtils {

    fun getAppName(): String {
        val app = Utils.getApp()
        return app.applicationInfo.loadLabel(app.packageManager).toString()
    }

    fun getAppVersionName(): String {
        val app = Utils.getApp()
        // A missing versionName is returned as an empty string.
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }
}
