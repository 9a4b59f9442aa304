/*
 * Abstract fragment base that inflates the layout from getLayoutId and, in onViewCreated, runs
 * beforeInit, initData, initView and initListener in that order. onLazyLoad runs at most once
 * through checkToLoad. That happens either when the view is created while visibility is unknown or
 * visible, or later when setUserVisibleHint reports visible after inflation. For lists,
 * initViewForRecycler must run before showListData, which feeds a JSON page into a
 * MyBaseQuickAdapter and picks the empty, error or load-more state. Tip dialogs and Rx disposables
 * collected here are dismissed and disposed together in onDestroy.
 */
package com.velvorio.commercialunion.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.widget.TipLoadDialog
import com.umeng.analytics.MobclickAgent

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import org.json.JSONObject

abstract class BaseFragment : Fragment(), View.OnClickListener {


    /**
     * 0 means setUserVisibleHint has not been called yet, 1 hidden and 2 visible; onViewCreated
     * loads only for 0 or 2.
     */
    protected var invokeVisibleState: Int = 0
    /**
     * 是否执行了懒加载
     */
    protected var isExecute: Boolean = false
    //view布局
    protected abstract fun getLayoutId(): Int

    //data初始化
    protected abstract fun initData()
    //view初始化
    protected abstract fun initView()


    open fun beforeInit(){}


    open fun initListener(){}

    override fun onClick(v: View) {

    }
    //获取根view
    var mRootView:View?=null

    lateinit var mActivity: AppCompatActivity

    lateinit var mHandler: Handler


    /**
     * The cast throws if the host is not an AppCompatActivity, and mHandler stays uninitialized
     * unless the host is a BaseActivity, so reading it then throws.
     */
    override fun onAttach(activity: Activity) {
        this.mActivity = activity as AppCompatActivity
        super.onAttach(activity)
        if (mActivity is BaseActivity){
            this.mHandler = (mActivity as BaseActivity).mHandler
        }
    }

    /**
     * The view is inflated without attaching to the container, and it is kept so
     * setUserVisibleHint can tell whether a view exists yet.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View? {
        mRootView = inflater.inflate(getLayoutId(), container, false)

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //init data
        beforeInit()
        initData()

        //init view
        initView()
        initListener()

        // A ViewPager page that is already hidden (state 1) when its view is built skips loading
        // here and loads when its hint later turns true.
        if (invokeVisibleState == 2 || invokeVisibleState == 0) {
            checkToLoad()
        }
    }

    override fun onResume() {
        super.onResume()
        // The simple class name is the page key, and it is paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(this.javaClass.simpleName) //统计页面
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(this.javaClass.simpleName)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        invokeVisibleState = if (!isVisibleToUser) (1) else (2)
        // This loads only after the root view exists and only if lazy loading has not already run.
        if (isVisibleToUser && mRootView != null && !isExecute){
            checkToLoad()
        }
    }


    /**
     * 首次可见时回调onLazyLoad，isExecute置位后不再回调
     */
    protected fun checkToLoad(){
        // isExecute is set only after onLazyLoad returns, so an exception inside it leaves the
        // load open to a retry.
        if (!isExecute){
            onLazyLoad()
            isExecute = true
        }
    }

    protected open fun onLazyLoad() {

    }

    protected fun startAnotherActivity(cls: Class<*>){
        startActivity(Intent(mActivity, cls))
    }

    /**
     * 替换碎片并加入返回栈
     */
    fun replaceFragment(fragment: BaseFragment){
        // The host must contain R.id.fl_content, and the null-named back-stack entry lets Back
        // restore the previous fragment.
        mActivity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).addToBackStack(null).commit()
    }
    /**
     * 替换碎片，不加入返回栈
     */
    fun replaceFragmentNoBack(fragment: BaseFragment){
        mActivity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, fragment).commit()
    }

    fun visible(vararg views: View) {
        for (view in views) {
            view.visibility = View.VISIBLE
        }
    }

    fun invisible(vararg views: View) {
        for (view in views) {
            view.visibility = View.INVISIBLE
        }
    }

    fun gone(vararg views: View) {
        for (view in views) {
            view.visibility = View.GONE
        }
    }

    /**
     * 设置view
     */
    lateinit var progress_view: View
    lateinit var empty_view: View
    lateinit var error_view :View

    /**
     * The views are inflated against the recycler's parent for layout params but not attached, and
     * the parent must be a ViewGroup or the cast throws.
     */
    fun initViewForRecycler(recyclerView: RecyclerView) {
        //设置加载中页面
        progress_view = mActivity.layoutInflater.inflate(R.layout.view_progress, recyclerView.parent as ViewGroup, false)
        //设置空数据页面
        empty_view = mActivity.layoutInflater.inflate(R.layout.view_empty, recyclerView.parent as ViewGroup, false)
        //设置加载错误页面
        error_view = mActivity.layoutInflater.inflate(R.layout.view_error, recyclerView.parent as ViewGroup, false)
    }

    /**
     * 显示列表数据
     */
    open fun showListData(adapter: MyBaseQuickAdapter, json: JSONObject?) {
        // optJSONArray gives null when "DataSet" is missing or is not an array.
        val data = json?.optJSONArray("DataSet")

        // With no rows yet, the error view replaces the list; otherwise only the load-more footer
        // fails and the loaded rows stay.
        if (data == null) {//没有数据
            if (adapter.data.size < 1) {
                adapter.setEmptyView(error_view)
                adapter.notifyDataSetChanged()
            } else {
                adapter.loadMoreFail()
            }
            return
        }

        if (data.length() == 0 && adapter.data.size == 0) {//空页面
            adapter.setEmptyView(empty_view)
            adapter.notifyDataSetChanged()
            return
        }

        // The first page replaces the data; later pages append, and an empty later page marks the
        // end.
        if (adapter.data.size == 0) {//原始的数据记录数为0的情况
            adapter.setNewData(data)
        } else {
            if (data.length() == 0) {//如果收到的数据为空则提示没有更多的数据
                adapter.loadMoreEnd()
            } else {//收到数据正常进行数据的添加
                adapter.addData(data)
                adapter.loadMoreComplete()
            }
        }

        // With PageIndex 3 and PageCount 3, loading ends. If both are missing, -2 >= -1 is false;
        // if only PageCount is missing, PageIndex 0 >= -1 ends loading.
        if (json.optInt("PageIndex", -2) >= json.optInt("PageCount", -1)) {
            adapter.loadMoreEnd()
        }
    }

    var warnDlg: TipLoadDialog? = null

    /**
     * Each call builds a new dialog and overwrites warnDlg, so closeAllDlg can dismiss only the
     * most recent one.
     */
    fun getWarnTipDialog(text:String,time:Int):TipLoadDialog{
        warnDlg = TipLoadDialog(mActivity).setMsgAndType(text, TipLoadDialog.ICON_TYPE_WARN).setTipTime(time)
        return warnDlg!!
    }


    var successDlg: TipLoadDialog? = null

    fun getSuccessTipDialog(text:String,time:Int):TipLoadDialog{
        this.successDlg = TipLoadDialog(mActivity).setMsgAndType(text, TipLoadDialog.ICON_TYPE_SUCCESS).setTipTime(time)
        return this.successDlg!!
    }


    var failedDlg: TipLoadDialog? = null

    fun getFailedTipDialog(text:String,time:Int):TipLoadDialog{
        this.failedDlg = TipLoadDialog(mActivity).setMsgAndType(text, TipLoadDialog.ICON_TYPE_FAIL).setTipTime(time)
        return this.failedDlg!!
    }


    var loadDlg: TipLoadDialog? = null

    /**
     * The loading dialog is built once and reused, so text passed on later calls is ignored.
     */
    fun getLoadingTipDialog(text:String):TipLoadDialog{
        if (loadDlg == null){
            loadDlg = TipLoadDialog(mActivity).setMsgAndType(text, TipLoadDialog.ICON_TYPE_LOADING)
            loadDlg!!.setCanceledOnTouchOutside(false)
        }

        return this.loadDlg!!
    }

    fun closeAllDlg() {
        if (warnDlg != null) {
            if (warnDlg!!.isShowing) warnDlg!!.dismiss()
        }
        if (successDlg != null) {
            if (successDlg!!.isShowing) successDlg!!.dismiss()
        }
        if (failedDlg != null) {
            if (failedDlg!!.isShowing) failedDlg!!.dismiss()
        }
        if (loadDlg != null) {
            if (loadDlg!!.isShowing) loadDlg!!.dismiss()
        }
    }

    /**
     * 一次性订阅销毁
     */
    private var mCompositeDisposable: CompositeDisposable? = null


    fun addDisposable(disposable:Disposable ){
        // The composite is created on first use.
        if (mCompositeDisposable == null) mCompositeDisposable = CompositeDisposable()
        mCompositeDisposable!!.add(disposable)
    }
    fun disposeAll() {
        // After dispose the composite stays non-null and disposed, so RxJava disposes anything
        // added to it afterwards right away.
        if (mCompositeDisposable != null) mCompositeDisposable!!.dispose()
    }

    //控制回退键操作
    open fun canBackPress():Boolean=true

    // support-fragment 28 has no requireView(): the root view, which exists between onCreateView and onDestroyView
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")


    /**
     * Subscriptions are disposed before dialogs are dismissed, and neither is reset for reuse.
     */
    override fun onDestroy() {
        super.onDestroy()

        disposeAll()

        closeAllDlg()
    }
}
