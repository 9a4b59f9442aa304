/*
 * Builds a news screen whose tabs come from a server list of news types. initView starts the
 * request, and tapping tv_error retries it. On success, initTabView stores the first four type ids
 * in shared ConstantValues fields and creates four NewsListFragment pages in a fixed order. A
 * SlidingTabLayout bound to the ViewPager shows the titles, and the title of the selected tab is
 * drawn in bold. A loading dialog covers the request, and a failure shows the ll_error panel with
 * the error message.
 */
package com.velvorio.commercialunion.ui.news

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView

import com.flyco.tablayout.SlidingTabLayout
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.api.DefaultListErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.ui.search.GlobalSearchFragment
import com.velvorio.commercialunion.utils.RxUtils

import org.json.JSONArray
import org.json.JSONObject

class TabNewsFragment : BaseFragment() {
    /**
     * Always holds four pages, but the pager only asks for positions below titles.size, so pages
     * past the last parsed title are never shown.
     */
    lateinit var mFragments: MutableList<BaseFragment>
    lateinit var titles: MutableList<String>

    override fun getLayoutId(): Int = R.layout.fragment_tab_news

    override fun initView() {
        getData()
        // Each retry opens a new loading dialog and request. initTabView rebuilds the titles and
        // the pager from the fresh result.
        requireView().findViewById<TextView>(R.id.tv_error).setOnClickListener {
            getData()
        }
    }

    override fun initData() {
    }

    private fun getData() {
        val ld = getLoadingTipDialog("加载中...")
        ld.show()
        val disposable = Api.instance.getNewsTypeList()
            .compose(RxUtils.switchSchedulers())
            .subscribe(
                {
                    // The dialog is dismissed on both the success path and the error path, so it
                    // never stays open after the request ends.
                    ld.dismiss()
                    val data = it.optJSONArray("DataSet")
                    initTabView(data)
                },
                object : DefaultListErrorConsumer() {
                    override fun error(throwable: Throwable) {
                        ld.dismiss()
                        visible(requireView().findViewById(R.id.ll_error))
                        requireView().findViewById<TextView>(R.id.tv_tip_error).text = throwable.message
                    }
                }
            )
        addDisposable(disposable)
    }

    private fun initTabView(data: JSONArray) {
        // Reset on every load so that a retry does not append duplicate titles.
        titles = mutableListOf()
        try {
            // An empty list shows ll_empty and returns before any pager or tab setup takes place.
            if (data.length() == 0) {
                gone(requireView().findViewById(R.id.ll_error))
                visible(requireView().findViewById(R.id.ll_empty))
                return
            } else {
                gone(requireView().findViewById(R.id.ll_empty), requireView().findViewById(R.id.ll_error))
                visible(requireView().findViewById(R.id.ll_data))
                // The server order is taken as fixed: index 0 is union news, then policy,
                // conference and activity. This order matches the NewsType order of the pages
                // added below.
                val unionType = data.get(0) as JSONObject
                ConstantValues.unionNews = unionType.optInt("id")
                titles.add(unionType.optString3("type_name"))
                val policyType = data.get(1) as JSONObject
                ConstantValues.policyNews = policyType.optInt("id")
                titles.add(policyType.optString3("type_name"))
                val conferenceType = data.get(2) as JSONObject
                ConstantValues.conferenceNews = conferenceType.optInt("id")
                titles.add(conferenceType.optString3("type_name"))
                val activityType = data.get(3) as JSONObject
                ConstantValues.activityNews = activityType.optInt("id")
                titles.add(activityType.optString3("type_name"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mFragments = mutableListOf()
        mFragments.add(NewsListFragment.newInstance(NewsListFragment.NewsType.News))
        mFragments.add(NewsListFragment.newInstance(NewsListFragment.NewsType.Policy))
        mFragments.add(NewsListFragment.newInstance(NewsListFragment.NewsType.Conference))
        mFragments.add(NewsListFragment.newInstance(NewsListFragment.NewsType.Activity))
        requireView().findViewById<LinearLayout>(R.id.ll_search).setOnClickListener {
            RoadActivity.startActivity(mActivity, GlobalSearchFragment.newInstance())
        }
        requireView().findViewById<ViewPager>(R.id.view_pager).apply {
            adapter = object : FragmentPagerAdapter(childFragmentManager) {
                override fun getItem(pos: Int): Fragment = mFragments[pos]
                // The page count follows titles, not mFragments, so it shrinks when parsing
                // stopped early.
                override fun getCount(): Int = titles.size
            }
        }
        requireView().findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    changeSelectedTextSize(position)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            }
        )
        requireView().findViewById<SlidingTabLayout>(R.id.tab_layout).apply {
            setViewPager(
                requireView().findViewById<ViewPager>(R.id.view_pager),
                titles.toTypedArray()
            )
        }
        requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        // With four titles, up to four pages on each side stay alive, so no page is rebuilt while
        // swiping.
        requireView().findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = titles.size
        // The first tab is made bold directly, so it is highlighted before any page change fires
        // onPageSelected.
        changeSelectedTextSize(0)
    }

    /**
     * 将选中标签的标题加粗，其余标签取消加粗
     */
    private fun changeSelectedTextSize(pos: Int) {
        // Every title is cleared first, so only pos stays bold. pos must be below titles.size.
        for (i in titles.indices) {
            //设置标题字体的粗细
            requireView().findViewById<SlidingTabLayout>(R.id.tab_layout).getTitleView(i).paint.isFakeBoldText = false
        }
        requireView().findViewById<SlidingTabLayout>(R.id.tab_layout).getTitleView(pos).paint.isFakeBoldText = true
    }

    companion object {
        fun newInstance(): BaseFragment {
            return TabNewsFragment().apply {
                // No arguments are passed. The Bundle is empty.
                arguments = Bundle()
            }
        }
    }
}
