/*
 * Robolectric tests that drive DoodleActivity through its views. open writes a two-colour template
 * PNG, starts the activity on it, and waits until the drawing view is laid out. Helpers then fire
 * touches on that view and read back its rendered pixels, the saved files, the newest dialog and
 * toasts. Each test checks one behaviour: the templates sheet, ad slots, brush, eraser, sizes,
 * colour picker, toolbar hiding, and saving with and without permission.
 */
package com.zenreria.zdzq.activty

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.*
import android.graphics.*
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.Color.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent.*
import android.view.*
import android.view.View.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.*
import com.zenreria.zdzq.*
import com.zenreria.zdzq.R.id.*
import com.zenreria.zdzq.entity.ZxModel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DoodleActivityTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var a: DoodleActivity
    private lateinit var canvas: View

    // 模板 200x100：左半绿、右半黄
    private fun open() {
        // Pixel i sits at column i % 200, so columns 0 to 99 are green and 100 to 199 are yellow.
        val bm = Bitmap.createBitmap(IntArray(20000) { if (it % 200 < 100) GREEN else YELLOW }, 200, 100, ARGB_8888)
        val file = File(app.cacheDir, "t.png")
        file.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        DoodleActivity.start(app, ZxModel(file.path))
        // start only records the intent on the shadow app; building from that intent gives the
        // activity whatever start put into it.
        a = Robolectric.buildActivity(DoodleActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Polls until fl_doodle has a first child with a width, since the drawing view may not be
        // there or laid out right after setup.
        idleUntil { v<ViewGroup>(fl_doodle).getChildAt(0)?.width ?: 0 > 0 }
        canvas = v<ViewGroup>(fl_doodle).getChildAt(0)
    }

    /**
     * Moves the paused main looper ms forward, running the tasks due by then; 0 runs only those
     * due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun idleUntil(done: () -> Boolean) {
        // Each try sleeps 10 ms of real time and idles 10 ms of looper time, so it gives up after
        // about 2 s.
        repeat(200) { if (done()) return else Thread.sleep(10).also { idle(10) } }
        fail("timed out")
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)!!
    private fun vis(id: Int) = v<View>(id).visibility
    private fun click(id: Int) = v<View>(id).performClick()
    private fun touch(action: Int, x: Float, y: Float) = canvas.dispatchTouchEvent(obtain(0, 0, action, x, y, 0))

    private fun stroke(y: Float = canvas.height / 2f) {
        touch(ACTION_DOWN, 5f, y)
        touch(ACTION_MOVE, canvas.width - 5f, y)
        touch(ACTION_UP, canvas.width - 5f, y)
    }

    private fun shot(view: View = canvas) = Bitmap.createBitmap(view.width, view.height, ARGB_8888).also { view.draw(Canvas(it)) }
    /**
     * Defaults to a quarter across and half down, which lies inside the green half.
     */
    private fun pixel(x: Int = canvas.width / 4, y: Int = canvas.height / 2) = shot().getPixel(x, y)
    /**
     * Reads the rendered button at (20, 20) to get its tint.
     */
    private fun tint(id: Int) = shot(v(id)).getPixel(20, 20)

    private fun width(color: Int): Float {
        val bm = shot()
        // Counts matching pixels down the column a quarter across and divides by the fit scale to
        // get the thickness in template pixels. For example, a 400x200 view has scale 2, so 60
        // black pixels mean a 30 px line.
        return (0 until bm.height).count { bm.getPixel(bm.width / 4, it) == color } / minOf(bm.width / 200f, bm.height / 100f)
    }

    private fun colour() = (v<View>(iv_color).background as ColorDrawable).color
    /**
     * listFiles gives null when the folder is missing or is a file, and !! then fails the test.
     */
    private fun saved() = File(app.getSavePath()).listFiles()!!.toList()
    private fun latest() = ShadowDialog.getLatestDialog()
    private fun shown(text: String) = ArrayList<View>().also {
        // Looks in the newest dialog for views whose text contains the string, ignoring case.
        latest().window!!.decorView.findViewsWithText(it, text, FIND_VIEWS_WITH_TEXT)
    }.isNotEmpty()

    @Test
    fun startOpensTemplateAndNullContextStartsNothing() {
        DoodleActivity.start(null, ZxModel("x"))
        assertNull(shadowOf(app).nextStartedActivity)
        open()
        // Right after opening, both halves of the template show unchanged.
        assertEquals(listOf(GREEN, YELLOW), listOf(pixel(), pixel(canvas.width * 3 / 4)))
    }

    @Test
    fun backCloses() {
        open()
        click(qib_back)
        assertTrue(a.isFinishing)
    }

    @Test
    fun templateSheetShowsMarkedGridAndReopens() {
        open()
        click(qib_tab2)
        val sheet = latest()
        val grid = sheet.findViewById<RecyclerView>(recycler_model)
        idleUntil { grid.findViewHolderForAdapterPosition(0) != null }
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        val cell = grid.findViewHolderForAdapterPosition(0)!!.itemView
        // Cell 0 comes up checked, in the primary colour, before any click.
        assertEquals(a.getColor(R.color.colorPrimary), (cell.background as ColorDrawable).color)
        cell.performClick()
        // After a cell is chosen and a second of looper time passes, the sheet must still be up.
        idle(1000)
        assertTrue(sheet.isShowing)
        sheet.findViewById<View>(qib_close).performClick()
        idleUntil { !sheet.isShowing }
        click(qib_tab2)
        // Pressing the tab again reshows the same dialog rather than building a new one.
        assertTrue(latest() === sheet && sheet.isShowing)
    }

    @Test
    fun bothAdSlotsShowAnAd() {
        open()
        for (id in listOf(fl_ad1, fl_ad2)) assertEquals("广告", (v<ViewGroup>(id).getChildAt(0) as TextView).text)
    }

    @Test
    fun newCanvasIsInEditModeSoNothingIsDrawnOrSaved() {
        open()
        stroke()
        // With no tool chosen the canvas is in edit mode, so the stroke draws nothing and the
        // toolbar stays.
        assertEquals(GREEN, pixel())
        assertEquals(VISIBLE, vis(qib_back))
        click(qib_sure)
        // Saving with no drawing only shows a tip and writes no file.
        assertTrue(shown("您还未开始绘制！") && saved().isEmpty())
    }

    @Test
    fun brushDrawsAtSliderSizeAndTogglesOff() {
        open()
        v<SeekBar>(sb_paint).progress = 20
        click(qib_tab1)
        assertEquals(VISIBLE, vis(ll_paint))
        assertEquals(a.getColor(R.color.colorPrimary), tint(qib_tab1))
        stroke()
        // Progress 20 gives a 30 px line. Size is progress plus 10, as 40 to 50 and 5 to 15 in the
        // next test also show.
        assertEquals(30f, width(BLACK), 2f)
        click(qib_tab1)
        assertEquals(GONE, vis(ll_paint))
        assertEquals(a.getColor(R.color.icon_paint), tint(qib_tab1))
        // A second click turns the brush off and returns to edit mode, so a stroke 30 px lower
        // leaves green.
        stroke(canvas.height / 2f + 30)
        assertEquals(GREEN, pixel(y = canvas.height / 2 + 30))
    }

    @Test
    fun eraserBringsTemplateBackAndToolsExcludeEachOther() {
        open()
        click(qib_tab1)
        stroke()
        click(qib_tab3)
        assertFalse(v<View>(qib_tab1).isSelected)
        assertEquals(VISIBLE, vis(ll_rubber))
        stroke()
        // Erasing along the same line paints the template back in both halves.
        assertEquals(listOf(GREEN, YELLOW), listOf(pixel(), pixel(canvas.width * 3 / 4)))
        click(qib_tab1)
        assertFalse(v<View>(qib_tab3).isSelected)
    }

    @Test
    fun slidersShowSizeAndSetNextStrokeWidth() {
        open()
        click(qib_tab1)
        v<SeekBar>(sb_paint).progress = 40
        assertEquals("50", v<TextView>(tv_paint_size).text)
        stroke()
        assertEquals(50f, width(BLACK), 2f)
        click(qib_tab3)
        v<SeekBar>(sb_rubber).progress = 5
        assertEquals("15", v<TextView>(tv_rubber_size).text)
        stroke()
        assertEquals(35f, width(BLACK), 2f) // 50 宽的黑线中间擦掉 15
    }

    @Test
    fun colourPickerOpensOnCurrentColourAndPaintsWithThePick() {
        open()
        click(qib_tab1)
        fun pick(button: Int, vararg rgb: Int): List<Int> {
            click(iv_color)
            idle()
            val d = latest() as AlertDialog
            // custom is the AlertDialog's frame for the set view. Its first child is the picker's
            // box, whose children 1 to 3 are the bars.
            val bars = (1..3).map { (d.findViewById<ViewGroup>(custom)!!.getChildAt(0) as ViewGroup).getChildAt(it) as SeekBar }
            val opened = bars.map { it.progress }
            bars.forEachIndexed { i, bar -> bar.progress = rgb[i] }
            d.getButton(button).performClick()
            idle()
            return opened
        }
        // OK on red from the black start; both the colour swatch and a new stroke become red.
        assertEquals(listOf(0, 0, 0), pick(AlertDialog.BUTTON_POSITIVE, 255, 0, 0))
        assertEquals(RED, colour())
        stroke()
        assertEquals(RED, pixel())
        // The picker reopens on red, and cancelling a green pick keeps red.
        assertEquals(listOf(255, 0, 0), pick(AlertDialog.BUTTON_NEGATIVE, 0, 255, 0))
        assertEquals(RED, colour())
    }

    @Test
    fun toolbarHidesDuringStrokeAndReturnsWithSelectedPanel() {
        open()
        click(qib_tab1)
        val bar = listOf(qib_back, qib_sure, fl_tab, ll_paint)
        touch(ACTION_DOWN, 20f, 100f)
        // Mid stroke, the back button, save button, tab bar and open brush panel all hide.
        for (id in bar) assertEquals(GONE, vis(id))
        touch(ACTION_UP, 40f, 100f)
        for (id in bar) assertEquals(VISIBLE, vis(id))
        // On release they return, but the eraser panel stays hidden because the eraser is not the
        // selected tool.
        assertEquals(GONE, vis(ll_rubber))
    }

    private fun drawAndSave() {
        open()
        click(qib_tab1)
        stroke()
        click(qib_sure)
    }

    private fun assertSaved() {
        idleUntil { a.isFinishing }
        assertEquals("保存成功~", ShadowToast.getTextOfLatestToast())
        val bm = saved().single().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The file holds the drawing at template size: (50, 50) is on the black stroke at mid
        // height, while the top row still shows green at 50 and yellow at 150.
        assertEquals(listOf(BLACK, GREEN, YELLOW), listOf(bm.getPixel(50, 50), bm.getPixel(50, 5), bm.getPixel(150, 5)))
    }

    @Test
    fun saveWithPermissionWritesDrawingAndCloses() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // A plain file in place of the save folder makes the PNG impossible to create, so the
        // first save fails. Once that file is deleted, getSavePath makes the folder again and the
        // retry works.
        val dir = File(app.getSavePath()).apply { delete(); createNewFile() }
        drawAndSave()
        idleUntil { shown("保存失败！") }
        dir.delete()
        click(qib_sure)
        assertTrue(shown("正在保存..."))
        assertSaved()
    }

    private fun askToSave(answer: Int) {
        drawAndSave()
        // Without permission, saving first shows the reason toast and asks the system.
        assertEquals("是否授权存储权限，用于文件保存", ShadowToast.getTextOfLatestToast())
        val asked = shadowOf(a).lastRequestedPermission
        if (answer == PERMISSION_GRANTED) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Answers as the system would, through AdActivity into PermissionUtils. On a grant, the
        // shadow app is updated first so the permission counts as held.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
    }

    @Test
    fun saveWithoutPermissionAsksAndSavesOnlyOnGrant() {
        askToSave(PERMISSION_DENIED)
        // A denial drops the pending save: no file is written and the screen stays open.
        assertTrue(saved().isEmpty() && !a.isFinishing)
        // The next save asks again and completes once permission is granted.
        askToSave(PERMISSION_GRANTED)
        assertSaved()
    }
}
