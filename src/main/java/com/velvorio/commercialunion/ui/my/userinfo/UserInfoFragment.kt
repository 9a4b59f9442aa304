/*
 * Shows the signed-in user's profile from MyApplication.globalUserBean and opens edit screens for
 * industry, name and introduction through RoadActivity. The profile is redrawn on every onResume,
 * so values saved by those screens appear when the user comes back. The current industry is kept
 * as a JSONObject holding a code. It is rebuilt from the user on each resume and passed to
 * UpdateIndustryFragment. In between, an IndustryEvent posted on RxBus replaces it and updates its
 * label.
 */
package com.velvorio.commercialunion.ui.my.userinfo

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.github.siyamed.shapeimageview.CircularImageView
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.GlideApp
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.api.DefaultErrorConsumer
import com.velvorio.commercialunion.base.BaseFragment
import com.velvorio.commercialunion.event.IndustryEvent
import com.velvorio.commercialunion.extension.optString2
import com.velvorio.commercialunion.extension.optString3
import com.velvorio.commercialunion.widget.AlphaImageButton
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.json.JSONObject

class UserInfoFragment : BaseFragment() {

    companion object {
        fun newInstance(): UserInfoFragment {
            val fragment = UserInfoFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initData() {
        // Each IndustryEvent replaces industry with the event's object and shows that object's
        // description in the industry row.
        val subscribe: Disposable = RxBus.getDefault().toObservable<IndustryEvent>(IndustryEvent::class.java)
            .subscribe(Consumer<IndustryEvent> { industryEvent ->
                industry = industryEvent.jsonObject
                requireView().findViewById<TextView>(R.id.tv_industry).text =  industry!!.optString2("description")
            }, object : DefaultErrorConsumer() {})
        addDisposable(subscribe)
    }

    override fun onResume() {
        // Runs before super.onResume so every field is refilled from the latest globalUserBean
        // each time the screen returns to the front.
        initUserView()
        super.onResume()
    }

    private fun initUserView() {
        val jsonObject = MyApplication.globalUserBean!!
        val userImg = jsonObject.optString2("head_pic")

        GlideApp.with(mActivity).load(userImg).error(R.mipmap.icon_default_header).into(requireView().findViewById<CircularImageView>(R.id.iv_header))
        requireView().findViewById<TextView>(R.id.tv_name).text = jsonObject.optString2("user_name")
        requireView().findViewById<TextView>(R.id.tv_phone).text = jsonObject.optString2("mobile_phone")
        requireView().findViewById<TextView>(R.id.tv_industry).text = jsonObject.optString2("industry_name")
        val doc_no = jsonObject.optString3("doc_no")

        // Mask the middle digits of the ID number
        val regex = "^(\\d{4})\\d+(\\d{3}(x|X|\\d))$"
        val maskedCardNo = doc_no.replace(Regex(regex), "$1******$2")

        requireView().findViewById<TextView>(R.id.tv_ID).text =  maskedCardNo
        requireView().findViewById<TextView>(R.id.tv_position).text =  jsonObject.optString2("level_name")
        val remarkStr = jsonObject.optString2("introduction")
        // An empty introduction hides the remark text view instead of leaving a blank line.
        if (TextUtils.isEmpty(remarkStr)) {
            gone(requireView().findViewById<TextView>(R.id.tv_remark))
        } else {
            requireView().findViewById<TextView>(R.id.tv_remark).text =  remarkStr
            visible(requireView().findViewById<TextView>(R.id.tv_remark))
        }
        // Rebuilt on every resume with only a code, taken as -1 when the user's industry is
        // missing or not a number. A value set by an IndustryEvent is therefore replaced the next
        // time the screen resumes.
        industry = JSONObject()
        industry!!.put("code", jsonObject.optInt("industry", -1))
    }

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tv_menu_title).text = "个人信息"
    }

    override fun initListener() {
        requireView().findViewById<AlphaImageButton>(R.id.iv_back).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_industry).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_name).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_remark).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        when (view.getId()) {
            R.id.iv_back -> mActivity.onBackPressed()
            // industry is null only before the first resume, in which case -1 is passed as the
            // code.
            R.id.ll_industry -> RoadActivity.startActivity(mActivity, UpdateIndustryFragment.newInstance(if (industry==null) -1 else industry!!.optInt("code")))
            R.id.ll_name -> RoadActivity.startActivity(mActivity, UpdateUserNameFragment.newInstance())
            R.id.ll_remark -> RoadActivity.startActivity(mActivity, UpdateRemarkFragment.newInstance())
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_user_info
    }

    /**
     * Current industry: the code-only object built in initUserView, or the object carried by the
     * last IndustryEvent.
     */
    var industry: JSONObject? = null
}
