/*
 * Hosts a single fragment in a bare activity. The fragment object is handed over through a
 * companion field because it cannot travel in an Intent. The start methods store the fragment and
 * then launch the activity, and onCreate picks it up before calling super. On recreation, onCreate
 * rebuilds the fragment by reflection from the class name and arguments saved in
 * onSaveInstanceState. initView places the fragment under the tag "roadFragment", and
 * onBackPressed looks it up by that tag so a BaseFragment can veto leaving.
 */
package com.velvorio.commercialunion.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.base.BaseActivity
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.utils.BarUtils

/**
 * 通过fragment方式替换activity的方案
 */

class RoadActivity : BaseActivity() {

    private var mFragmentBundle: Bundle? = null
    private var mFragmentClassName: String? = null

    companion object {

        /**
         * Shared by every instance of this activity; onDestroy clears it.
         */
        private var mFragment: Fragment? = null

        fun startActivity(context: Context, fragment: Fragment) {
            mFragment = fragment
            context.startActivity(Intent(context, RoadActivity::class.java))
        }

        /**
         * 新任务中启动
         */
        fun startActivityNewTask(context: Context, fragment: Fragment) {
            mFragment = fragment
            val roadActivityIntent = Intent(context, RoadActivity::class.java)
            // NEW_TASK lets a non-activity context, such as the application, start this screen.
            roadActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(roadActivityIntent)
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The arguments and class name are captured here so onSaveInstanceState can store them for
        // recreation.
        if (mFragment != null) {
            mFragmentBundle = mFragment!!.arguments
            mFragmentClassName = mFragment!!.javaClass.name
        }
        // With saved state, for example after a rotation, the fragment is rebuilt from that state
        // even if the static one is still set.
        if (savedInstanceState == null && mFragment != null) {
            //正常打开Activity通过静态变量传递
        } else {
            //被系统恢复Activity时，通过保存的数据重新拿到Fragment对象
            try {
                // Also reached with no saved state and no fragment; the null check then throws,
                // and the activity finishes, still created so that it closes quietly. Recreation
                // needs a public no-argument fragment constructor.
                mFragmentBundle = savedInstanceState!!.getBundle("fragmentBundle")
                val c = Class.forName(savedInstanceState.getString("fragmentClassName"))
                mFragment = c.newInstance() as Fragment
                mFragment!!.arguments = mFragmentBundle
            } catch (e: Exception) {
                finish()
            }
        }

        // super.onCreate is called last, so the fragment is settled before the base-class setup
        // runs.
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle("fragmentBundle", mFragmentBundle)
        outState.putString("fragmentClassName", mFragmentClassName)
    }

    override fun onDestroy() {
        super.onDestroy()
        mFragment = null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_road
    }

    override fun initData() {
        BarUtils.setStatusBarColor(mActivity, resources.getColor(R.color.colorPrimary))
        BarUtils.setStatusBarLightMode(mActivity, true)
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById<View>(R.id.fl_content))
    }

    override fun initView() {
        // If onCreate already called finish, mFragment may be null, so the transaction is skipped.
        if (isFinishing) return
        supportFragmentManager.beginTransaction().replace(R.id.fl_content, mFragment!!, "roadFragment").commit()
    }

    override fun onBackPressed() {
        val canBackPress: Boolean
        // This screen's own fragment: the static one may already belong to a later RoadActivity.
        val fragment = supportFragmentManager.findFragmentByTag("roadFragment")
        if (fragment is BaseFragment) {
            canBackPress = fragment.canBackPress()
        } else {
            canBackPress = true
        }
        // A BaseFragment that returns false from canBackPress swallows the back press.
        if (canBackPress) {
            super.onBackPressed()
        }
    }
}
