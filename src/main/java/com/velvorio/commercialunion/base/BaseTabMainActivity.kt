/*
 * Base activity for a bottom tab bar over a ViewPager of fragments, with one tab per fragment.
 * Subclasses supply mFragments plus the parallel titles, icons and iconsPressed arrays, and create
 * the fragments in initFragments. initData builds mTabEntities from those arrays, and initView
 * hands that list to the tab bar, so the entities have to be filled before initView runs for tabs
 * to appear. A tab click moves the pager and then calls onMyTabSelect, which subclasses can
 * override.
 */
package com.velvorio.commercialunion.base

import android.content.Intent
import android.graphics.Color
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.NotifyApiUtils
import com.velvorio.commercialunion.bean.TabEntity
import com.velvorio.commercialunion.utils.BarUtils
import com.velvorio.commercialunion.widget.NoScrollViewPager
import java.util.ArrayList

/**
 * 底部导航页面封装
 */
abstract class BaseTabMainActivity : BaseActivity() {

    // 每个 child mFragment 都必须 extends BaseFragment
    abstract var mFragments: MutableList<BaseFragment>
    abstract var titles: Array<String>
    abstract var icons: Array<Int>
    abstract var iconsPressed: Array<Int>

    override fun getLayoutId(): Int {
        return R.layout.activity_tab_main
    }

    override fun initData() {
        BarUtils.setStatusBarColor(mActivity, Color.parseColor("#ffffff"))
        BarUtils.setStatusBarLightMode(mActivity, true)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.tb_main))
        initFragments()
        // Entry i is built from titles[i] and both icon arrays, so titles and iconsPressed must be
        // at least as long as icons. indexOf gives the first match, so icons [a, b, a] resolve to
        // indices 0, 1, 0 and the third tab repeats the first one's title.
        for (resId in icons) {
            val index = icons.indexOf(resId)
            mTabEntities.add(TabEntity(titles[index], iconsPressed[index], icons[index]))
        }
    }

    // init Fragments()
    abstract fun initFragments()

    // init mTabEntities
    var mTabEntities: ArrayList<CustomTabEntity> = ArrayList()


    override fun initView() {
        // init ViewPager
        findViewById<NoScrollViewPager>(R.id.view_pager).adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return mFragments[position]
            }

            override fun getCount(): Int {
                return mFragments.size
            }
        }

        // init listener
        findViewById<CommonTabLayout>(R.id.tab_layout).setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Passing false switches pages without a scroll animation.
                findViewById<NoScrollViewPager>(R.id.view_pager).setCurrentItem(position, false)
                onMyTabSelect(position)
            }

            override fun onTabReselect(position: Int) {

            }
        })

        // init tabLayout
        findViewById<CommonTabLayout>(R.id.tab_layout).setTabData(mTabEntities)
        findViewById<CommonTabLayout>(R.id.tab_layout).currentTab = 0
        // Setting the offscreen limit to the fragment count keeps every page alive, so switching
        // tabs does not destroy and rebuild fragments.
        findViewById<NoScrollViewPager>(R.id.view_pager)!!.setOffscreenPageLimit(mFragments.size)
        findViewById<NoScrollViewPager>(R.id.view_pager)!!.setCurrentItem(0)
    }

    override fun onResume() {
        super.onResume()
    }

    // 底部导航栏点击连接口
    open fun onMyTabSelect(position: Int) {

        // The notify count refresh is skipped while globalUserBean is null.
        if (MyApplication.globalUserBean == null) return
        NotifyApiUtils.setNotifyCount()
    }

    override fun onBackPressed() {
        // Back does not finish this activity: it starts the home screen, so the app just moves to
        // the background.
        val home = Intent(Intent.ACTION_MAIN)
        home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }

}
