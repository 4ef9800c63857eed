/*
 * Keeps the running Application in a static field for code without a Context at hand, and gives
 * the folder where finished images go.
 */
package com.zenreria.zdzq

import android.app.Application
import android.os.Environment

import java.io.File

class App : Application() {

    companion object {
        private lateinit var app: App

        /**
         * This is valid only after onCreate has run; before that, the lateinit field throws.
         */
        fun getContext(): App = app
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    //成品图的目录：外部存储 Pictures/zdzq，没有就建
    fun getSavePath(): String =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "zdzq").apply { mkdirs() }.path
}
