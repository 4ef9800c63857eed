/*
 * Base activity for screens: onCreate sets the layout from getLayoutId and then calls initView, so
 * subclasses can find their views there. It also shows QMUI tips that close by themselves and
 * keeps at most one loading dialog. It fills FrameLayouts with ads through AdService. It forwards
 * permission answers to PermissionUtils so that a pending action can run.
 */
package com.zenreria.zdzq.ad

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.zenreria.zdzq.util.PermissionUtils

abstract class AdActivity : AppCompatActivity() {

    protected lateinit var mActivity: Activity
    protected lateinit var mContext: Context
    private var loading: QMUITipDialog? = null

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = this
        mContext = this
        setContentView(getLayoutId())
        initView()
    }

    fun showNoticeTip(view: View, text: String) = showTip(view, QMUITipDialog.Builder.ICON_TYPE_INFO, text)

    fun showErrorTip(view: View, text: String) = showTip(view, QMUITipDialog.Builder.ICON_TYPE_FAIL, text)

    //提示 1.5 秒后由 view 收起
    private fun showTip(view: View, iconType: Int, text: String) {
        val tip = createTip(iconType, text)
        tip.show()
        // Tips are not tracked, so several may overlap; each one is closed by a task posted on the
        // given view.
        view.postDelayed({ tip.dismiss() }, 1500)
    }

    private fun createTip(iconType: Int, text: String) =
        QMUITipDialog.Builder(this).setIconType(iconType).setTipWord(text).create()

    fun showLoading(text: String) {
        // The old loading dialog is closed first, so a second call never leaves one open with no
        // reference to it.
        hideLoading()
        loading = createTip(QMUITipDialog.Builder.ICON_TYPE_LOADING, text)
        loading?.show()
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun showAds(vararg containers: FrameLayout) = containers.forEach { AdService.show(it) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // All request codes are passed on; PermissionUtils drops any code but its own.
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults)
    }
}
