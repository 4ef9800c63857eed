/*
 * Writes a bitmap into a folder as a new PNG file and asks the media scanner to index it, so
 * galleries can list it.
 */
package com.zenreria.pickmedialib

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection

import java.io.File

object MediaUtils {

    //存成 path 目录下一个新的 PNG 文件，并通知媒体库
    fun saveBitmap(context: Context, bitmap: Bitmap?, path: String) {
        // createTempFile puts a random number between prefix and suffix, so names never clash. It
        // throws IOException when the folder is missing or is a plain file, and then nothing is
        // written or scanned.
        val file = File.createTempFile("IMG_", ".png", File(path))
        file.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/png"), null)
    }
}
