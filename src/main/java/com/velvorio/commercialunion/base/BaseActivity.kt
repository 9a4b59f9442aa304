/*
 * Serves as the shared base for the app's screens: it locks them to portrait, inflates the layout
 * the subclass names and calls the subclass hooks in a fixed order. It collects Rx subscriptions
 * and disposes them, along with pending handler messages, when the screen is destroyed. It also
 * offers helpers for paged list states, tip dialogs, fragment swaps and opening links. Its update
 * flow runs as follows: checkUpdate compares the installed version with the server's,
 * showDownloadDlg offers a download, and DownloadService does the download. The DownloadEvent that
 * comes back on RxBus leads to installApk, which may wait for the install permission through
 * onRequestPermissionsResult.
 */
package com.velvorio.commercialunion.base

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.luck.picture.lib.rxbus2.RxBus
import com.lzy.okgo.model.Response
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.event.DownloadEvent
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.service.DownloadService
import com.velvorio.commercialunion.utils.MyAppUtils
import com.velvorio.commercialunion.utils.RxUtils
import com.velvorio.commercialunion.utils.ToastUtils
import com.velvorio.commercialunion.widget.TipLoadDialog
import com.umeng.analytics.MobclickAgent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.File
import org.json.JSONObject

abstract class BaseActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate right after setContentView, so the helpers that use it throw
     * UninitializedPropertyAccessException if called before onCreate.
     */
    lateinit var mActivity: AppCompatActivity
    var mHandler = MyHandler()
    /**
     * Holds the RxBus subscription for download events; checkUpdate replaces it and onDestroy
     * disposes it.
     */
    var appInstallDispose: Disposable? = null
    /**
     * Created lazily by addDisposable; once disposeAll runs, RxJava disposes anything added later
     * right away.
     */
    private var mCompositeDisposable: CompositeDisposable? = null
    /**
     * These three state views are set only by initViewForRecycler, which must run before
     * showListData reads them.
     */
    lateinit var empty_view: View
    lateinit var error_view: View
    lateinit var progress_view: View

    class MyHandler(): Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
        }
    }

    /**
     * Looks up the internal Window styleable array by reflection and passes its attributes to
     * ActivityInfo.isTranslucentOrFloating; any reflection failure is caught and leaves the result
     * false, so the orientation is then applied normally.
     */
    private fun isTranslucentOrFloating(): Boolean {
        var isTranslucentOrFloating = false
        try {
            val styleableRes = Class.forName("com.android.internal.R\$styleable")
                    .getField("Window")
                    .get(null) as IntArray
            val ta = obtainStyledAttributes(styleableRes)
            val m = ActivityInfo::class.java.getMethod("isTranslucentOrFloating", TypedArray::class.java)
            m.isAccessible = true
            isTranslucentOrFloating = m.invoke(null, ta) as Boolean
            // Recycled only after the invoke, because the call reads the typed array.
            ta.recycle()
            m.isAccessible = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isTranslucentOrFloating
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and routed through the override below, so on API 26 a
        // translucent or floating theme skips the lock.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        mActivity = this
        // Data is initialised before any views, then the Bundle variant of initView runs, then the
        // no-argument variant, and listeners come last, once the views exist.
        initData()
        initView(savedInstanceState)
        initView()
        initListener()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this);
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this);
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops all pending messages and callbacks so none run after the screen is gone.
        mHandler.removeCallbacksAndMessages(null)
        appInstallDispose?.dispose()
        disposeAll()
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // On API 26 a translucent or floating activity must not set an orientation
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            return
        }
        super.setRequestedOrientation(requestedOrientation)
    }

    abstract fun getLayoutId(): Int
    abstract protected fun initData()
    open fun initView(savedInstanceState: Bundle?) {}
    abstract protected fun initView()
    open fun initListener() {}

    fun replaceFragment(fragment: BaseFragment) {
        // The layout must contain fl_content; the back-stack entry lets Back restore the previous
        // fragment, while replaceFragmentNoBack does not.
        mActivity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).addToBackStack(null).commit()
    }

    fun replaceFragmentNoBack(fragment: BaseFragment) {
        mActivity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
    }

    fun visible(vararg views: View) {
        for (view in views) {
            view.visibility = View.VISIBLE
        }
    }

    fun gone(vararg views: View) {
        for (view in views) {
            view.visibility = View.GONE
        }
    }

    protected fun startAnotherActivity(cls: Class<*>) {
        val intent = Intent(this, cls)
        startActivity(intent)
    }

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, BaseActivity::class.java))
        }
    }

    fun initViewForRecycler(recyclerView: RecyclerView) {
        val inflater = mActivity.layoutInflater
        // The cast requires the RecyclerView to sit inside a ViewGroup.
        val parent = recyclerView.parent as ViewGroup
        // The views are inflated with the parent for layout params but left unattached, so the
        // adapter can attach them as its empty view.
        progress_view = inflater.inflate(R.layout.view_progress, parent,false)
        empty_view = inflater.inflate(R.layout.view_empty, parent,false)
        error_view = inflater.inflate(R.layout.view_error, parent,false)
    }

    /**
     * Chooses the list state from the response and the current data, for example: a null list with
     * no data shows error_view, and null with data marks load-more as failed. An empty first page
     * shows empty_view, and the first non-empty page replaces the data. A later empty page ends
     * load-more, and a later non-empty page is appended.
     */
    protected fun <T> showListData(adapter: BaseQuickAdapter<T, BaseViewHolder>, list: List<T>?) {
        if (list == null) {
            if (adapter.data.size < 1) {
                adapter.setEmptyView(error_view)
                adapter.notifyDataSetChanged()
            } else {
                adapter.loadMoreFail()
            }
        } else {
            if (list.isEmpty() && adapter.data.size == 0) {
                adapter.setEmptyView(empty_view)
                adapter.notifyDataSetChanged()
            }else{
                if (adapter.data.size == 0) {
                    adapter.setNewData(list)
                    // Turns load-more off when the first page does not fill the screen.
                    adapter.disableLoadMoreIfNotFullPage()
                } else {
                    if (list.isEmpty()) {
                        adapter.loadMoreEnd()
                    } else {
                        adapter.addData(list)
                        adapter.loadMoreComplete()
                    }
                }
            }
        }
    }

    /**
     * The tip closes itself after 2000 ms; the success and failure variants below work the same
     * way.
     */
    fun getInfoTipDialog(text: String): TipLoadDialog {
        return TipLoadDialog(mActivity)
                .setMsgAndType(text, TipLoadDialog.ICON_TYPE_WARN).setTipTime(2000)
    }

    fun getSuccessTipDialog(text: String): TipLoadDialog {
        return TipLoadDialog(mActivity)
                .setMsgAndType(text, TipLoadDialog.ICON_TYPE_SUCCESS).setTipTime(2000)
    }

    fun getFailedTipDialog(text: String): TipLoadDialog {
        return TipLoadDialog(mActivity)
                .setMsgAndType(text, TipLoadDialog.ICON_TYPE_FAIL).setTipTime(2000)
    }

    /**
     * No tip time is set and outside touches are ignored, so the caller must dismiss this dialog
     * itself.
     */
    fun getLoadingTipDialog(text: String): TipLoadDialog {
        val tipLoadDialog = TipLoadDialog(mActivity)
                .setMsgAndType(text, TipLoadDialog.ICON_TYPE_LOADING)
        tipLoadDialog.setCanceledOnTouchOutside(false)
        return tipLoadDialog
    }

    fun goToBrowser(url: String) {
        // Any exception, such as a missing handler for the URI, becomes a short toast instead of a
        // crash.
        try {
            val uri = Uri.parse(url)
            val it = Intent(Intent.ACTION_VIEW, uri)
            startActivity(it)
        } catch (e: Exception) {
            ToastUtils.showShort("无法打开该网页.")
        }
    }

    fun addDisposable(disposable: Disposable) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = CompositeDisposable()
        }
        mCompositeDisposable?.add(disposable)
    }

    fun disposeAll() {
        mCompositeDisposable?.dispose()
    }

    override fun onClick(v: View) {

    }

    /**
     * Keeps the last downloaded file so the install can resume after the permission answer
     * arrives.
     */
    private var response: Response<File>? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 matches the one used in checkUpdate; the install is retried whatever the
        // grant result.
        if (requestCode == 1) {
            response?.run { installApk(this) }
        }
    }

    @SuppressLint("CheckResult")
    fun checkUpdate(isShowLoading: Boolean = false, isShowToast: Boolean = false) {
        // While a download is running, a second check only shows a toast.
        if (MyApplication.isDownloading) {
            ToastUtils.showShort("已在后台下载中...")
            return
        }
        // The previous event subscription is disposed so that repeated checks do not install the
        // same file twice.
        appInstallDispose?.dispose()
        appInstallDispose = RxBus.getDefault().toObservable(DownloadEvent::class.java)
                .subscribe(Consumer<DownloadEvent> { event ->
                    response = event.response
                    // From Android O, installing an APK needs the install-unknown-apps permission;
                    // without it, the install waits for onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (mActivity.packageManager.canRequestPackageInstalls()) {
                            installApk(response!!)
                        } else {
                            ActivityCompat.requestPermissions(mActivity, arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), 1)
                        }
                    } else {
                        installApk(response!!)
                    }
                }, object : DefaultErrorConsumer() {})
        // The dialog is always created but shown only when requested; both result paths dismiss
        // it.
        val loadingDialog = getLoadingTipDialog("检测中...")
        if (isShowLoading) {
            loadingDialog.show()
        }
        addDisposable(Api.instance.checkVersion()
                .compose(RxUtils.switchSchedulers())
                .subscribe(Consumer<JSONObject> { json ->
                    loadingDialog.dismiss()
                    // Compares the two values as plain strings, so any difference opens the
                    // dialog: "1.2.0" against "1.2.1" prompts, while "1.2.1" against "1.2.1" only
                    // shows the toast when isShowToast is set.
                    if (MyAppUtils.getAppVersionName() != json.optString3("version")) {
                        showDownloadDlg(json)
                    } else if (isShowToast) {
                        ToastUtils.showShort("已是最新版本")
                    }
                }, object : DefaultListErrorConsumer() {
                    // Only the loading dialog is handled here; the rest of the error handling is
                    // left to DefaultListErrorConsumer.
                    override fun error(throwable: Throwable) {
                        loadingDialog.dismiss()
                    }
                }))
    }

    private fun showDownloadDlg(json: JSONObject) {
        MaterialDialog.Builder(mActivity)
                .title("版本更新提示")
                .content("版本号：%s\n%s".format(json.optString3("version"), json.optString3("version_remark")))
                .canceledOnTouchOutside(false)
                .positiveText("下载安装")
                .onPositive { dialog, _ ->
                    dialog.dismiss()
                    // The download dialog cannot be closed by an outside touch, so the user must
                    // pick one of the two buttons.
                    downloadByService(json)
                }
                .negativeText("稍后处理")
                .onNegative { dlg, _ -> dlg.dismiss() }
                .show()
    }

    private fun downloadByService(json: JSONObject) {
        ToastUtils.showShort("已开始下载...")
        val intent = Intent(this, DownloadService::class.java)
        // The whole JSON goes to the service as a string under the "version" key.
        intent.putExtra("version", json.toString())
        startService(intent)
    }

    private fun installApk(response: Response<File>) {
        val file = response.body()
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets the installer start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val uri = FileProvider.getUriForFile(
                    mActivity,
                    "com.velvorio.commercialunion.provider.MyFileProvider",
                    file
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
        }
        startActivity(intent)
    }
}
