/*
 * A tip/loading dialog configured through chained setters and then shown. setMsgAndType switches
 * between a spinner for the loading type and an icon for the others. show schedules an
 * auto-dismiss on the main looper for non-loading types with a positive tipTime. Any dismissal
 * cancels that pending runnable and calls the optional DismissListener, so a reused dialog never
 * closes early from an old timer.
 */
package com.velvorio.commercialunion.widget

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.velvorio.commercialunion.R

/**
 * A small dialog with an icon and a message. A tip with a time dismisses itself that many ms
 * after show; the loading type has no timeout.
 */
class TipLoadDialog(context: Context) : Dialog(context, R.style.widget_TipDialog) {

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface DismissListener {
        fun onDismissListener()
    }

    private val pbLoading: ProgressBar
    private val ivIcon: ImageView
    private val tvMsg: TextView
    private var type = ICON_TYPE_LOADING
    private var tipTime = 0
    private var mDismissListener: DismissListener? = null
    /**
     * Bound to the main looper, so autoDismiss always runs on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Checks isShowing so an already-closed dialog is not dismissed again.
     */
    private val autoDismiss = Runnable { if (isShowing) dismiss() }

    init {
        setContentView(R.layout.widget_tip_dialog)
        // The !! throws at construction if the layout lacks any of these views.
        pbLoading = findViewById<ProgressBar>(R.id.widget_pb_loading)!!
        ivIcon = findViewById<ImageView>(R.id.widget_iv_icon)!!
        tvMsg = findViewById<TextView>(R.id.widget_tv_msg)!!
        // Cancels a pending auto-dismiss so a later show starts with no stale timer.
        setOnDismissListener {
            mHandler.removeCallbacks(autoDismiss)
            mDismissListener?.onDismissListener()
        }
    }

    fun setMsgAndType(msg: String, type: Int): TipLoadDialog {
        this.type = type
        tvMsg.text = msg
        // Loading shows only the spinner; every other type shows only the icon.
        pbLoading.visibility = if (type == ICON_TYPE_LOADING) View.VISIBLE else View.GONE
        ivIcon.visibility = if (type == ICON_TYPE_LOADING) View.GONE else View.VISIBLE
        // Types other than the three listed leave whatever icon was set before.
        when (type) {
            ICON_TYPE_SUCCESS -> ivIcon.setImageResource(R.drawable.widget_tip_success)
            ICON_TYPE_FAIL -> ivIcon.setImageResource(R.drawable.widget_tip_fail)
            ICON_TYPE_WARN -> ivIcon.setImageResource(R.drawable.widget_tip_warn)
        }
        return this
    }

    fun setTipTime(time: Int): TipLoadDialog {
        // Milliseconds; 0 or less means the tip stays until dismissed.
        tipTime = time
        return this
    }

    fun setDismissListener(listener: DismissListener): TipLoadDialog {
        mDismissListener = listener
        return this
    }

    override fun show() {
        super.show()
        // Clears any earlier timer, so showing again restarts the countdown.
        mHandler.removeCallbacks(autoDismiss)
        // A success tip with 1500 closes 1.5 s after show; a loading dialog never closes on its
        // own.
        if (type != ICON_TYPE_LOADING && tipTime > 0) {
            mHandler.postDelayed(autoDismiss, tipTime.toLong())
        }
    }

    companion object {
        /**
         * Also the default type, so a dialog shown without setMsgAndType behaves as loading.
         */
        const val ICON_TYPE_LOADING = 1
        const val ICON_TYPE_SUCCESS = 2
        const val ICON_TYPE_FAIL = 3
        const val ICON_TYPE_WARN = 4
    }
}
