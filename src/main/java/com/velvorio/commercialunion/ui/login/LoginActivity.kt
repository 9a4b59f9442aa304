/*
 * Hosts LoginFragment and decides where the back button leads. startActivity passes the backToMain
 * flag as an extra. initData styles the status bar, creates the fragment and reads the flag, and
 * initView then adds the fragment to fl_content. On back, the fragment is asked first and can
 * block the press entirely.
 */
package com.velvorio.commercialunion.ui.login

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.base.BaseActivity
import com.velvorio.commercialunion.ui.MainActivity
import com.velvorio.commercialunion.utils.BarUtils

/**
 * 登录
 */
class LoginActivity : BaseActivity() {
    /**
     * This is created in initData, and initView adds it, so initView relies on initData having
     * already set it.
     */
    lateinit var loginFragment: LoginFragment
    private var backToMain = false

    companion object {
        fun startActivity(context: Context, backToMain: Boolean = false) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("backToMain", backToMain)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initData() {
        //设置状态栏颜色
        BarUtils.setStatusBarColor(mActivity, Color.parseColor("#ffffff"))
        // Pushes the content container down by the status bar height so it is not drawn under the
        // white bar.
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.fl_content))
        BarUtils.setStatusBarLightMode(mActivity, true)
        loginFragment = LoginFragment.newInstance()
        backToMain = intent.getBooleanExtra("backToMain", false)
    }

    override fun initView() {
        supportFragmentManager.beginTransaction().let {
            it.add(R.id.fl_content, loginFragment)
            it.commit()
        }
    }

    override fun onBackPressed() {
        // When canBackPress returns false, the press is swallowed and nothing happens.
        if (loginFragment.canBackPress()){
            if (backToMain){
                // Opening MainActivity before finishing means the back press lands on the main
                // screen instead of whatever started login.
                MainActivity.startActivity(mActivity)
                mActivity.finish()
            }else{
                super.onBackPressed()
            }
        }
    }
}
