/*
 * Lets the user draw with a brush or eraser over a template image and save the result. The
 * activity reads a ZxModel from the intent, loads its image through Glide into a Bitmap, and
 * builds a CustomDoodleView around that bitmap inside fl_doodle. The view reports its drawing and
 * modified state back to the activity, and those two flags decide whether saving is allowed and
 * whether switching templates needs a confirmation dialog. Saving runs from the confirm button
 * through the storage permission to doodleView.save(), then onSaved, then a background write, and
 * ends by finishing the activity.
 */
package com.zenreria.zdzq.activty

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import cn.hzw.doodle.DoodleColor
import cn.hzw.doodle.DoodlePen
import cn.hzw.doodle.DoodleShape
import cn.hzw.doodle.IDoodleListener
import cn.hzw.doodle.core.IDoodle

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenreria.pickmedialib.MediaUtils
import com.zenreria.zdzq.App
import com.zenreria.zdzq.R
import com.zenreria.zdzq.ad.AdActivity
import com.zenreria.zdzq.adapter.ModelAdapter
import com.zenreria.zdzq.entity.ZxModel
import com.zenreria.zdzq.util.PermissionUtils
import com.zenreria.zdzq.view.ColorPickerDialog
import com.zenreria.zdzq.view.CustomDoodleView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.widget.dialog.QMUIDialog

import org.jetbrains.anko.startActivity

import java.util.ArrayList

import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class DoodleActivity : AdActivity(),CustomDoodleView.OnStateChangeListener {

    companion object {
        fun start(context: Context?, zxModel: ZxModel) {
            // Anko puts the model in the extras under "model", which initView reads back with
            // getSerializableExtra, so ZxModel has to be Serializable.
            context?.startActivity<DoodleActivity>("model" to zxModel)
        }
    }

    /**
     * Holds the templates the dialog offers and that selectedModelIndex points into; initView adds
     * the intent's model as the first entry.
     */
    private val models = ArrayList<ZxModel>()
    private var modelAdapter: ModelAdapter?=null
    private var mModelDialog: BottomSheetDialog?=null

    /**
     * Starts at 0 so the first load shows the intent's model; the tool buttons and the confirm
     * button refuse to act while it is -1.
     */
    private var selectedModelIndex = 0
    private var doodleView: CustomDoodleView?=null

    /**
     * Both flags are written only by the view's callbacks and reset on a confirmed switch; when
     * both are false there is no unsaved work to lose.
     */
    private var drawing = false
    private var modified = false

    //要选择的模板位置，显示对话框需要
    private var pendingModelIndex = -1

    override fun getLayoutId(): Int {
        return R.layout.activity_doodle
    }

    override fun initView() {
        findViewById<QMUIAlphaImageButton>(R.id.qib_back).setOnClickListener {
            finish()
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_sure).setOnClickListener {
            // Saving is offered only when a template is selected and the view reports drawing or
            // modification; otherwise a tip explains why nothing happens.
            if(selectedModelIndex==-1){
                showNoticeTip(findViewById(R.id.qib_back),"请先选择模板！")
            }else if(modified || drawing){
                // Once permission is granted, save() leads to the view's onSaved callback, which
                // does the actual file write.
                PermissionUtils.requestPermissions(mActivity,"是否授权存储权限，用于文件保存",{doodleView?.save()},Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }else{
                showNoticeTip(findViewById(R.id.qib_back),"您还未开始绘制！")
            }
        }
        // The cast throws if the extra is missing, so the activity must be opened through start().
        val model = intent.getSerializableExtra("model") as ZxModel
        models.add(model)

        findViewById<ImageButton>(R.id.qib_tab2).visibility = View.VISIBLE

        // Passing false loads the template at once, with no confirmation dialog.
        switchModel(false)

        setPaintControl()
        findViewById<QMUIAlphaImageButton>(R.id.qib_tab2).setOnClickListener {
            showModelDialog()
        }
        setRubberControl()

        showAds(findViewById(R.id.fl_ad1),findViewById(R.id.fl_ad2))
    }

    private fun setPaintControl(){
        findViewById<QMUIAlphaImageButton>(R.id.qib_tab1).setOnClickListener {
            if(selectedModelIndex==-1){
                showNoticeTip(findViewById(R.id.qib_back),"请先选择模板！")
            }else{
                val v = findViewById<QMUIAlphaImageButton>(R.id.qib_tab1)
                // The button's selected state records whether brush mode is on, and
                // setToolbarVisibility reads it later.
                v.isSelected = !v.isSelected
                if(v.isSelected){
                    // Clicking the selected eraser turns it off through its own else branch, which
                    // sets edit mode back to true and hides the rubber panel. That is why the
                    // brush settings below must be applied after this click.
                    if(findViewById<QMUIAlphaImageButton>(R.id.qib_tab3).isSelected){
                        findViewById<QMUIAlphaImageButton>(R.id.qib_tab3).performClick()
                    }
                    //开启画笔
                    doodleView?.setPen(DoodlePen.BRUSH)
                    // The pen size is 10 plus the slider progress, so progress 20 gives a 30f
                    // brush.
                    doodleView?.setSize(10f+findViewById<SeekBar>(R.id.sb_paint).progress)
                    doodleView?.setEditMode(false)
                    findViewById<LinearLayout>(R.id.ll_paint).visibility = View.VISIBLE
                    v.setColorFilter(
                            ContextCompat.getColor(
                                    this,
                                    R.color.colorPrimary
                            )
                    )
                }else{
                    // Turning the brush off puts the view back into edit mode and clears the
                    // button's highlight tint.
                    doodleView?.setEditMode(true)
                    findViewById<LinearLayout>(R.id.ll_paint).visibility = View.GONE
                    v.setColorFilter(0)
                }
            }
        }

        findViewById<QMUIRadiusImageView2>(R.id.iv_color).setOnClickListener {
            val c = ColorPickerDialog()
            // The picker opens on the current colour, and a picked colour is stored in paintColor
            // before it is applied to the view.
            c.setInitialColor(paintColor)
            c.setOnColorPickedListener(object : ColorPickerDialog.OnColorPickedListener {
                override fun onColorPicked(color: Int) {
                    paintColor = color
                    findViewById<QMUIRadiusImageView2>(R.id.iv_color).setBackgroundColor(paintColor)
                    doodleView?.setColor(DoodleColor(paintColor))
                }
            })
            c.show(supportFragmentManager,"pickerColor")
        }

        findViewById<SeekBar>(R.id.sb_paint).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // The label shows the same value that is sent as the size, so progress 5 shows
                // "15" and sets 15f.
                findViewById<TextView>(R.id.tv_paint_size).text = (p1+10).toString()
                doodleView?.setSize(10f+p1)
            }
            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
    }


    /**
     * Shared between the colour picker and onReady, so a template reload keeps the colour last
     * chosen.
     */
    private var paintColor = Color.BLACK
    private fun setRubberControl(){
        findViewById<QMUIAlphaImageButton>(R.id.qib_tab3).setOnClickListener {
            if(selectedModelIndex==-1){
                showNoticeTip(findViewById(R.id.qib_back),"请先选择模板！")
            }else{
                val v = findViewById<QMUIAlphaImageButton>(R.id.qib_tab3)
                // This mirrors the brush toggle; the selected state of qib_tab3 records whether
                // eraser mode is on.
                v.isSelected = !v.isSelected
                if(v.isSelected){
                    // This turns the brush off first, so the brush and the eraser are never
                    // selected together.
                    if(findViewById<QMUIAlphaImageButton>(R.id.qib_tab1).isSelected){
                        findViewById<QMUIAlphaImageButton>(R.id.qib_tab1).performClick()
                    }
                    //开启橡皮
                    doodleView?.setPen(DoodlePen.ERASER)
                    doodleView?.setEditMode(false)
                    doodleView?.setShape(DoodleShape.HAND_WRITE)
                    // The eraser size uses the rubber slider rather than the paint slider; with
                    // progress 0 it is 10f.
                    doodleView?.setSize(10f+findViewById<SeekBar>(R.id.sb_rubber).progress)
                    findViewById<LinearLayout>(R.id.ll_rubber).visibility = View.VISIBLE
                    v.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary))
                }else{
                    //退出橡皮模式
                    doodleView?.setEditMode(true)
                    findViewById<LinearLayout>(R.id.ll_rubber).visibility = View.GONE
                    v.setColorFilter(0)
                }
            }
        }

        findViewById<SeekBar>(R.id.sb_rubber).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                findViewById<TextView>(R.id.tv_rubber_size).text = (p1 + 10).toString()
                // This computes the same 10 + progress value as the brush slider, here converted
                // from Int to Float.
                doodleView?.setSize((p1+10).toFloat())
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {

            }

        })

    }

    private fun loadModelImage(){
        // Glide scopes the request to this activity's lifecycle and delivers a decoded Bitmap for
        // the currently selected template's content.
        Glide.with(this)
            .asBitmap()
            .load(models[selectedModelIndex].content )
            .into(object : CustomTarget<Bitmap>(){
                override fun onLoadCleared(drawable: Drawable?) {

                }
                // Each successful load rebuilds the doodle view, which drops any strokes made on
                // the previous template.
                override fun onResourceReady(resource: Bitmap, bitmapTransition: Transition<in Bitmap>?) {
                    createDoodleView(resource)
                }
            })
    }

    override fun onToolbarGoneChanged(isGone: Boolean) {
        if(isGone){
            // Visibility is changed only when it differs from the back button's current state, so
            // repeated callbacks with the same value do nothing.
            if(findViewById<QMUIAlphaImageButton>(R.id.qib_back).visibility!=View.GONE)
                setToolbarVisibility(View.GONE)
        }else{
            if(findViewById<QMUIAlphaImageButton>(R.id.qib_back).visibility!=View.VISIBLE)
                setToolbarVisibility(View.VISIBLE)
        }
    }

    /**
     * These two callbacks are the only places outside a confirmed switch where the save and switch
     * gates are updated.
     */
    override fun onModifiedChanged(modified: Boolean) {
        this.modified = modified
    }

    override fun onDrawingChanged(isDrawing: Boolean) {
        this.drawing = isDrawing
    }

    private fun setToolbarVisibility(visibility: Int) {
        findViewById<QMUIAlphaImageButton>(R.id.qib_back).visibility = visibility
        findViewById<QMUIAlphaImageButton>(R.id.qib_sure).visibility = visibility
        findViewById<FrameLayout>(R.id.fl_tab).visibility = visibility
        // When the toolbar is shown again, only the panel of the active tool reappears; when it is
        // hidden, both panels are hidden regardless of tool.
        if(visibility==View.VISIBLE) {
            if(findViewById<QMUIAlphaImageButton>(R.id.qib_tab1).isSelected) {
                findViewById<LinearLayout>(R.id.ll_paint).visibility = visibility
            }
            if(findViewById<QMUIAlphaImageButton>(R.id.qib_tab3).isSelected) {
                findViewById<LinearLayout>(R.id.ll_rubber).visibility = visibility
            }
        }else{
            findViewById<LinearLayout>(R.id.ll_paint).visibility = visibility
            findViewById<LinearLayout>(R.id.ll_rubber).visibility = visibility
        }
    }

    private fun createDoodleView(bm: Bitmap?) {
        // Clearing the container first means only one doodle view exists at a time after a
        // template switch.
        findViewById<FrameLayout>(R.id.fl_doodle).removeAllViews()
        doodleView =
            CustomDoodleView(this, bm, object : IDoodleListener {
                override fun onSaved(doodle: IDoodle?, bitmap: Bitmap?, callback: Runnable?) {
                    println("onSaved")
                    // The permission is requested again here, because onSaved can also be reached
                    // through the view itself and not only through the confirm button.
                    PermissionUtils.requestPermissions(mActivity,"用于文件保存",{
                        showLoading("正在保存...")
                        // The bitmap is written on a worker thread so the UI stays responsive, and
                        // every UI change goes back through runOnUiThread.
                        thread {
                            try {
                                MediaUtils.saveBitmap(mContext, bitmap, App.getContext().getSavePath())
                                runOnUiThread {
                                    hideLoading()
                                    Toast.makeText(this@DoodleActivity,"保存成功~", Toast.LENGTH_SHORT).show()
                                    // A successful save closes the editor; on failure the activity
                                    // stays open with the drawing still intact.
                                    finish()
                                }
                            }catch (e:Exception){
                                e.printStackTrace()
                                runOnUiThread {
                                    hideLoading()
                                    showErrorTip(findViewById(R.id.qib_back),"保存失败！")
                                }
                            }
                        }

                    },Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }

                override fun onReady(doodle: IDoodle?) {
                    println("onReady")
                    // Every new view starts in edit mode with a 10f hand-written brush in
                    // paintColor, whatever the slider positions are.
                    doodleView?.setPen(DoodlePen.BRUSH)
                    doodleView?.setEditMode(true)
                    doodleView?.setShape(DoodleShape.HAND_WRITE)
                    doodleView?.setSize(10f)
                    doodleView?.setColor(DoodleColor(paintColor))
                }
            })
        // Registering the activity here is what feeds onModifiedChanged, onDrawingChanged and
        // onToolbarGoneChanged.
        doodleView?.setListener(this)
        findViewById<FrameLayout>(R.id.fl_doodle).addView(doodleView)
    }

    private fun showModelDialog(){
        // The dialog, its adapter and its 3-column grid are built once on first use and reused on
        // later opens.
        if(mModelDialog==null){
            mModelDialog = BottomSheetDialog(this, R.style.CustomDialog)
            mModelDialog!!.setContentView(R.layout.dialog_model)
            mModelDialog!!.setDismissWithAnimation(true)
            mModelDialog!!.findViewById<QMUIAlphaImageButton>(R.id.qib_close)!!.setOnClickListener {
                mModelDialog!!.cancel()
            }
            modelAdapter = ModelAdapter(models)
            modelAdapter?.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // Tapping the template that is already checked does nothing; any other tap
                    // closes the dialog first.
                    if(modelAdapter?.getCheckPosition()!=position){
                        mModelDialog!!.cancel()
                        // With no drawing in progress and no modification, the new template loads
                        // directly; otherwise the choice is parked in pendingModelIndex and the
                        // user is asked to confirm.
                        if(!drawing && !modified){
                            selectedModelIndex = position
                            loadModelImage()
                        }else{
                            pendingModelIndex = position
                            switchModel(true)
                        }
                    }
                }
            })
            mModelDialog!!.findViewById<RecyclerView>(R.id.recycler_model)!!.run {
                layoutManager = GridLayoutManager(this@DoodleActivity,3)
            }
            mModelDialog!!.findViewById<RecyclerView>(R.id.recycler_model)!!.run {
                adapter = modelAdapter
            }
            mModelDialog!!.findViewById<RecyclerView>(R.id.recycler_model)!!.run {
                (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            }
            modelAdapter?.setCheckPosition(selectedModelIndex)
        }
        // This guard keeps a second tap from calling show() on a dialog that is already visible.
        if(mModelDialog!=null && !mModelDialog!!.isShowing) {
            mModelDialog?.show()
        }

    }

    private fun switchModel(showConfirmDialog : Boolean){
        if(showConfirmDialog){
            // Cancelling only dismisses the dialog, so the current template and its drawing stay
            // as they were.
            QMUIDialog.MessageDialogBuilder(this)
                .setMessage("当前有正在编辑的，是否确定切换？")
                .addAction("取消"){
                        dialog,_-> dialog.dismiss()
                }
                .addAction("确定"){
                        dialog,_->
                    dialog.dismiss()
                    // On confirm, the pending index becomes current and both flags are cleared
                    // before the reload. Without clearing them, the next save or switch would
                    // still see the old template's state.
                    selectedModelIndex = pendingModelIndex
                    drawing = false
                    modified = false
                    loadModelImage()
                }.show()
        }else{
            loadModelImage()
        }
    }
}
