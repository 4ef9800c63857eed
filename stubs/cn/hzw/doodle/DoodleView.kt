/*
 * Stand-in for the cn.hzw.doodle drawing library, which no registry serves: only what the app calls.
 * Strokes go on a copy of the template, size in its pixels; the eraser paints the template back.
 */
package cn.hzw.doodle

import android.content.Context
import android.graphics.*
import android.view.MotionEvent
import android.view.View

import cn.hzw.doodle.core.IDoodle

/**
 * The library's DoodlePen also offers text, bitmap, copy and mosaic pens; this stub has only brush
 * and eraser.
 */
enum class DoodlePen { BRUSH, ERASER }

/**
 * The library's DoodleShape also has lines, arrows, circles and rectangles; this stub keeps only
 * hand writing.
 */
enum class DoodleShape { HAND_WRITE }

class DoodleColor(val color: Int)

interface IDoodleListener {
    fun onSaved(doodle: IDoodle?, bitmap: Bitmap?, callback: Runnable?)
    fun onReady(doodle: IDoodle?)
}

open class DoodleView(context: Context, bitmap: Bitmap?, private val listener: IDoodleListener) : View(context), IDoodle {

    private val template: Bitmap = bitmap!!
    private val doodle = template.copy(Bitmap.Config.ARGB_8888, true)
    private val doodleCanvas = Canvas(doodle)
    private val eraser = BitmapShader(template, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val frame = RectF()
    private var pen = DoodlePen.BRUSH
    private var editMode = false
    private val last = PointF()

    fun setPen(pen: DoodlePen) {
        this.pen = pen
    }

    //只有手绘一种
    fun setShape(shape: DoodleShape) {}

    fun setSize(size: Float) {
        paint.strokeWidth = size
    }

    fun setColor(color: DoodleColor) {
        paint.color = color.color
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    fun save() = listener.onSaved(this, doodle.copy(Bitmap.Config.ARGB_8888, false), null)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val scale = minOf(w.toFloat() / template.width, h.toFloat() / template.height)
        frame.set(0f, 0f, template.width * scale, template.height * scale)
        frame.offset((w - frame.width()) / 2, (h - frame.height()) / 2)
        if (oldw == 0) listener.onReady(this)
    }

    override fun onDraw(canvas: Canvas) = canvas.drawBitmap(doodle, null, frame, null)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (editMode) return false
        val x = (event.x - frame.left) * template.width / frame.width()
        val y = (event.y - frame.top) * template.height / frame.height()
        if (event.actionMasked == MotionEvent.ACTION_DOWN) last.set(x, y)
        paint.shader = if (pen == DoodlePen.ERASER) eraser else null
        doodleCanvas.drawLine(last.x, last.y, x, y, paint)
        last.set(x, y)
        invalidate()
        return true
    }
}
