/*
 * Runs a search screen that starts with a hot-search list fetched once at startup and switches to
 * a paged result list when a query is submitted. The TextWatcher keeps key in step with the input
 * field. The keyboard search action, pull-to-refresh, the retry button and load-more all call
 * searchKey, which sends key and the shared page counter to the API. Callers that start a new
 * query reset page to 1 and clear the result adapter first. Hot results go through
 * showHotSearchListData, and tapping a row in either list opens a news detail by its "id".
 */
package com.velvorio.commercialunion.ui.search

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.adapter.HotSearchAdapter
import com.velvorio.commercialunion.adapter.NewsAdapter
import com.velvorio.commercialunion.adapter.decoration.MyDividerItemDecoration
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.base.MyBaseQuickAdapter
import com.velvorio.commercialunion.ui.news.NewsDetailFragment
import com.velvorio.commercialunion.utils.KeyboardUtils
import com.velvorio.commercialunion.utils.RxUtils
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_global_search.*
import org.json.JSONArray

class GlobalSearchFragment : BaseFragment() {

    /**
     * Holds the current field text, updated on every keystroke, and is empty once the field is
     * cleared.
     */
    var key: String = ""
    /**
     * The 1-based result page sent with the query; load-more raises it, and a new query or refresh
     * sets it back to 1.
     */
    var page = 1
    lateinit var globalSearchAdapter: NewsAdapter
    /**
     * These three views belong to the hot list and are inflated in initHotViewForRecycler, which
     * has to run before getHotSearch reads progress_view2.
     */
    lateinit var progress_view2: View
    lateinit var empty_view2: View
    lateinit var error_view2: View
    lateinit var hotSearchAdapter: HotSearchAdapter

    companion object {

        fun newInstance(): GlobalSearchFragment {
            val args = Bundle()
            val fragment = GlobalSearchFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_global_search
    }

    override fun initData() {
    }
    @SuppressLint("SetTextI18n")
    override fun initView() {
        // The screen opens on the hot list with results hidden; searchKey swaps the two.
        visible(ll_hot_key)
        gone(ll_search)
        // The first tap only closes the keyboard if it is showing, and a later tap leaves the
        // screen.
        tv_cancel.setOnClickListener {
            if (KeyboardUtils.isSoftInputVisible(mActivity)) {
                KeyboardUtils.hideSoftInput(mActivity)
            } else {
                mActivity.onBackPressed()
            }
        }
        iv_clear.setOnClickListener {
            et_search.setText("")
        }

        // Clearing the data makes showListData treat the response as a first page instead of
        // appending it.
        refresh_layout.setOnRefreshListener {
            page = 1
            globalSearchAdapter.data.clear()
            searchKey(key)
        }
        initHotViewForRecycler(rv_hot_search)
        rv_hot_search.layoutManager = LinearLayoutManager(mActivity)
        rv_hot_search.addItemDecoration(MyDividerItemDecoration(mActivity))
        hotSearchAdapter = HotSearchAdapter(JSONArray())
        hotSearchAdapter.bindToRecyclerView(rv_hot_search)
        hotSearchAdapter.setOnItemClickListener { adapter, view, position ->
            RoadActivity.startActivity(
                mActivity,
                NewsDetailFragment.newInstance(hotSearchAdapter.getItem(position)!!.optInt("id"))
            )
        }
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (TextUtils.isEmpty(s)) {
                    key = ""
                    // Using invisible rather than gone keeps the button's space so the field does
                    // not shift while typing.
                    invisible(iv_clear)
                } else {
                    visible(iv_clear)
                    key = s.toString()
                }
            }
        })
        // Both branches return false so the editor's default action handling still runs; a blank
        // or whitespace-only query sends nothing.
        et_search.setOnEditorActionListener { view, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    if (TextUtils.isEmpty(key.trim())) {
                        return@setOnEditorActionListener false
                    }
                    globalSearchAdapter.data.clear()
                    page = 1
                    searchKey(key)
                }
            }
            false
        }
        initViewForRecycler(rv_search)
        // Retry repeats the request for the current key and whatever page is set.
        error_view.findViewById<TextView>(R.id.tv_try).setOnClickListener {
            searchKey(key)
        }
        rv_search.layoutManager = LinearLayoutManager(mActivity)
        rv_search.addItemDecoration(MyDividerItemDecoration(mActivity))
        globalSearchAdapter = NewsAdapter(null, true)
        globalSearchAdapter.bindToRecyclerView(rv_search)
        // The page is raised before the request, so the fetch asks for the next page.
        globalSearchAdapter.setOnLoadMoreListener({
            page++
            searchKey(key)
        }, rv_search)
        globalSearchAdapter.setOnItemClickListener { adapter, view, position ->
            RoadActivity.startActivity(
                mActivity,
                NewsDetailFragment.newInstance(globalSearchAdapter.getItem(position)!!.optInt("id"))
            )
        }
        // This runs last, after both adapters are bound and the hot views exist.
        getHotSearch()
    }

    private fun getHotSearch() {
        // The progress view stays as the empty view until the response replaces it.
        hotSearchAdapter.emptyView = progress_view2
        hotSearchAdapter.notifyDataSetChanged()
        addDisposable(
            Api.instance.getHotSearchNewsList()
                .compose(RxUtils.switchSchedulers()).subscribe(
                    Consumer {
                        val array = it.optJSONArray("DataSet")
                        // A missing or empty DataSet hides the search bar row instead of showing
                        // the empty view.
                        if (array != null && array.length() > 0) {
                            visible(ll_search_bar)
                            showHotSearchListData(hotSearchAdapter, array)
                        } else {
                            gone(ll_search_bar)
                        }
                    },
                    object : DefaultListErrorConsumer() {
                        override fun error(throwable: Throwable) {
                            // Passing null shows error_view2 while the hot list is still empty.
                            showHotSearchListData(hotSearchAdapter, null)
                        }

                    }
                )
        )
    }

    private fun searchKey(key: String) {
        if (TextUtils.isEmpty(key.trim())) {
            return
        }
        // Setting the text fires the TextWatcher, which writes the same value back into key; the
        // selection then puts the cursor at the end.
        et_search.setText(key)
        et_search.setSelection(key.length)
        visible(ll_search)
        gone(ll_hot_key)
        //显示等待
        val loadingDialog = getLoadingTipDialog("搜索中...")
        // The dialog appears only for a first page that is not a pull-to-refresh, because the
        // refresh header and the load-more footer show their own progress.
        if (refresh_layout.state != RefreshState.Refreshing) {
            if (page == 1) {
                loadingDialog.show()
            }
        }
        addDisposable(
            Api.instance.getNewsListByKey(key.trim(), page)
                .compose(RxUtils.switchSchedulers()).subscribe(
                    Consumer {
                        loadingDialog.dismiss()
                        // The refresh finishes after 100 ms and counts as failed when the data
                        // came from cache.
                        refresh_layout.finishRefresh(
                            100,
                            !it.optBoolean("isFromCache")
                        )
                        showListData(globalSearchAdapter, it)
                    },
                    object : DefaultListErrorConsumer() {
                        override fun error(throwable: Throwable) {
                            loadingDialog.dismiss()
                            refresh_layout.finishRefresh(100, false)
                            showListData(globalSearchAdapter, null)
                        }

                    }
                )
        )
    }

    @SuppressLint("InflateParams")
    fun initHotViewForRecycler(recyclerView: RecyclerView) {
        // Each view is inflated with the parent for layout params but is not attached, so the
        // adapter can use it as its empty view.
        progress_view2 = mActivity.layoutInflater.inflate(
            R.layout.view_progress,
            recyclerView.parent as ViewGroup, false
        )
        // 加载条目完毕->空数据
        empty_view2 = mActivity.layoutInflater.inflate(
            R.layout.view_empty,
            recyclerView.parent as ViewGroup, false
        )
        // 加载条目错误
        error_view2 = mActivity.layoutInflater.inflate(
            R.layout.view_error,
            recyclerView.parent as ViewGroup, false
        )
    }

    /**
     * Picks the list state from the response and the current rows. A null list shows the error
     * view if nothing is loaded, and otherwise marks load-more as failed. An empty list shows the
     * empty view when no rows exist and ends load-more when some do. For example, ten items on an
     * empty adapter replace the data and turn off load-more if the rows do not fill the screen.
     * Ten more are then appended with load-more completed, and a later zero-length list ends
     * paging.
     */
    fun showHotSearchListData(adapter: MyBaseQuickAdapter, list: JSONArray?) {
        if (list == null) {
            if (adapter.data.size < 1) {
                adapter.setEmptyView(error_view2)
                adapter.notifyDataSetChanged()
            } else {
                adapter.loadMoreFail()
            }
            return
        }
        if (list.length() == 0 && adapter.data.size == 0) {
            adapter.setEmptyView(empty_view2)
            adapter.notifyDataSetChanged()
            return
        }
        if (adapter.data.size == 0) {
            adapter.setNewData(list)
            adapter.disableLoadMoreIfNotFullPage()
            return
        }
        if (list.length() == 0) {
            adapter.loadMoreEnd()
            return
        }
        adapter.addData(list)
        adapter.loadMoreComplete()
    }

}
