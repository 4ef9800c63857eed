/*
 * Dialog fragment for picking a colour. It opens on the colour given to setInitialColor. Three
 * SeekBars change the red, green and blue bytes while a strip above them previews the result. The
 * listener gets the colour only when the positive button is pressed.
 */
package com.zenreria.zdzq.view

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

//红绿蓝三条滑条取色，确定才交出
class ColorPickerDialog : DialogFragment() {

    interface OnColorPickedListener {
        fun onColorPicked(color: Int)
    }

    private var color = Color.BLACK
    private var listener: OnColorPickedListener? = null

    fun setInitialColor(color: Int) {
        this.color = color
    }

    fun setOnColorPickedListener(listener: OnColorPickedListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val preview = View(requireContext())
        preview.setBackgroundColor(color)
        val box = LinearLayout(requireContext())
        box.orientation = LinearLayout.VERTICAL
        box.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120)
        // Shifts 16, 8 and 0 select red, green and blue, so the bars are the box's children 1 to
        // 3, after the preview.
        for (shift in intArrayOf(16, 8, 0)) {
            val bar = SeekBar(requireContext())
            bar.max = 255
            // Reads that byte: for example, 0xFF336699 shr 8 and 0xff gives 0x66.
            bar.progress = color shr shift and 0xff
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                    // Clears the channel and puts the new byte in. For example, shift 8 with
                    // progress 0xAA turns 0xFF336699 into 0xFF33AA99. The alpha byte is never
                    // touched, and max keeps progress within 0 to 255.
                    color = color and (0xff shl shift).inv() or (p1 shl shift)
                    preview.setBackgroundColor(color)
                }
                override fun onStartTrackingTouch(p0: SeekBar?) {}
                override fun onStopTrackingTouch(p0: SeekBar?) {}
            })
            box.addView(bar)
        }
        return AlertDialog.Builder(requireContext()).setTitle("选择颜色").setView(box)
            .setPositiveButton("确定") { _, _ -> listener?.onColorPicked(color) }
            .setNegativeButton("取消", null).create()
    }
}
