/*
 * Holds the Application so helpers can reach resources and services without a Context argument.
 */
package com.velvorio.commercialunion.utils

import android.app.Application

/**
 * 持有 Application, 供其他工具类使用; 在 MyApplication.onCreate 中 init
 */
object Utils {

    private lateinit var app: Application

    fun init(app: Application) {
        this.app = app
    }

    /**
     * Calling this before init throws UninitializedPropertyAccessException.
     */
    fun getApp(): Application = app
}
