/*
 * Lets a screen follow strokes on the doodle canvas, but only for touches the parent view accepts.
 * A down event reports drawing and a hidden toolbar. An up or cancel reports the end of drawing, a
 * shown toolbar, and that the picture was modified.
 */
package com.zenreria.zdzq.view

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent

import cn.hzw.doodle.DoodleView
import cn.hzw.doodle.IDoodleListener

//一笔的开始和结束报给页面
class CustomDoodleView(context: Context, bitmap: Bitmap?, listener: IDoodleListener) : DoodleView(context, bitmap, listener) {

    interface OnStateChangeListener {
        fun onToolbarGoneChanged(isGone: Boolean)
        fun onModifiedChanged(modified: Boolean)
        fun onDrawingChanged(isDrawing: Boolean)
    }

    private var stateListener: OnStateChangeListener? = null

    fun setListener(listener: OnStateChangeListener) {
        stateListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        //编辑模式下没有笔画
        if (!super.onTouchEvent(event)) return false
        // Without a listener the touch is still consumed, so drawing goes on.
        val l = stateListener ?: return true
        // Moves report nothing; only a gesture's first and last events change state.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                l.onDrawingChanged(true)
                l.onToolbarGoneChanged(true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                l.onDrawingChanged(false)
                l.onToolbarGoneChanged(false)
                l.onModifiedChanged(true)
            }
        }
        return true
    }
}
