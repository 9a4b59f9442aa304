/*
 * A placeholder screen that shows an image chosen by type and a login button that opens
 * LoginActivity. newInstance stores the type in the arguments, initData reads it, and initView
 * sets the image: 0 shows icon_data_erorr and 1 shows icon_notify_unread. Any other type leaves
 * the layout's default image in place.
 */
package com.velvorio.commercialunion.ui.login

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.coorchice.library.SuperTextView
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.base.BaseFragment

class UnloginFragment : BaseFragment() {

    // 0-请先登录  1-消息为空
    var type: Int? = 0

    companion object {
        /**
         * @param type 0 -> 请先登录  1 -> 消息为空
         */
        fun newInstance(type: Int = 0): UnloginFragment {
            val fragment = UnloginFragment()
            val args = Bundle()
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun initData() {
        // With no arguments this yields null, so the when in initView matches neither branch.
        type = arguments?.getInt("type", 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_unlogin
    }

    override fun initView() {
        when (type) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.iv_unlogin).setImageResource(R.mipmap.icon_data_erorr)
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.iv_unlogin).setImageResource(R.mipmap.icon_notify_unread)
            }
        }
    }

    override fun initListener() {
        // The fragment itself is the listener, so clicks arrive in onClick, which dispatches on
        // the view id.
        requireView().findViewById<SuperTextView>(R.id.b_login).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.b_login -> {
                startAnotherActivity(LoginActivity::class.java)
            }
            else -> {
            }
        }
    }
}
