package com.velvorio.commercialunion.ui.notify

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import com.flyco.tablayout.SlidingTabLayout
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.api.NotifyApiUtils
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.event.NotifyCountEvent
import io.reactivex.functions.Consumer

class TabNotifyFragment : BaseFragment() {
    lateinit var fragments: List<BaseFragment>


    var titles = arrayOf("会务通知", "活动通知")

    companion object {
        fun newInstance(): BaseFragment {
            val fragment = TabNotifyFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initData() {
        fragments = mutableListOf(ConferenceNotifyListFragment.newInstance(), ActivityNotifyListFragment.newInstance())
    }

    override fun initView() {
    }

    override fun onLazyLoad() {
        initViewPager()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if(isVisibleToUser){
            if (mRootView != null) {
                //如果登录信息为空就是需要重新登录
                if(MyApplication.globalUserBean==null) {
                    RxBus.getDefault().post(LoginEvent(null))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        NotifyApiUtils.setNotifyCount()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_tab_notify
    }

    private fun initViewPager() {
        view!!.findViewById<ViewPager>(R.id.view_pager).adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(pos: Int): Fragment {
                return fragments[pos]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        view!!.findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                changeSelectedTextSize(position)
                NotifyApiUtils.setNotifyCount()
            }
        })

        view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).setViewPager(view!!.findViewById<ViewPager>(R.id.view_pager), titles)
        view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).setIndicatorWidth(25f)
        view!!.findViewById<ViewPager>(R.id.view_pager).currentItem = 0
        changeSelectedTextSize(0)
        val result = RxBus.getDefault()
            .toObservable(NotifyCountEvent::class.java)
            .subscribe(
                Consumer { t ->
                    val conferenceCount = t.conferenceCount
                    val activityNotifyCount = t.activityNotifyCount
                    //显示数字
                    if (conferenceCount > 0) {
                        view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).showMsg(0, conferenceCount)
                    } else {
                        view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).hideMsg(0)
                    }

                    if (activityNotifyCount > 0) {
                        view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).showMsg(1, activityNotifyCount)
                    } else {
                        view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).hideMsg(1)
                    }

                }, object : DefaultErrorConsumer() {
                })
        addDisposable(result)
    }

    /**
     * Makes the title of the selected tab bold.
     */
    private fun changeSelectedTextSize(currentItem: Int) {
        for (i in fragments.indices) {
            view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).getTitleView(i).paint.isFakeBoldText = false
        }
        view!!.findViewById<SlidingTabLayout>(R.id.tab_layout).getTitleView(currentItem).paint.isFakeBoldText = true

    }


}
