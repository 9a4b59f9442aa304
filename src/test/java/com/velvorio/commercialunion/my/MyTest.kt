/*
 * Tests of the Mine tab, the profile screen with its editors, and the complete-profile form. Every
 * screen is a fragment hosted in RoadActivity. The app records a start with startActivityNewTask,
 * and openStarted pops that intent and builds the activity through AppHost.open so @After closes
 * it. Edits are checked both on screen and on the server through AppHost.member.
 */
package com.velvorio.commercialunion.my

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.luck.picture.lib.rxbus2.RxBus
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.event.IndustryEvent
import com.velvorio.commercialunion.event.MemberLevelEvent
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.ui.my.MyFragment
import com.velvorio.commercialunion.ui.my.userinfo.UpdateUserInfoFragment
import com.velvorio.commercialunion.ui.my.userinfo.UserInfoFragment
import com.velvorio.commercialunion.utils.LoginUtils
import com.zhy.view.flowlayout.TagFlowLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J13 Mine, J18 profile, J19 complete profile, and the complete-profile form's checks. */
@RunWith(RobolectricTestRunner::class)
class MyTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppHost.start()
    }

    @After
    fun tearDown() = AppHost.closeAll()

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun text(a: Activity, id: Int) = a.v<TextView>(id).text.toString()

    /** Opens the RoadActivity screen the app has just started. */
    private fun openStarted(): ActivityController<RoadActivity> {
        // Pops the oldest recorded start. The assert fails if the app started anything other than
        // RoadActivity.
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(RoadActivity::class.java.name, intent.component!!.className)
        return AppHost.open(RoadActivity::class.java, intent)
    }

    private fun host(fragment: Fragment): ActivityController<RoadActivity> {
        RoadActivity.startActivityNewTask(app, fragment)
        return openStarted()
    }

    @Test
    fun mineShowsTheMember() {
        val my = host(MyFragment.newInstance()).get()
        // With no user stored, the logged-out block shows and the member-only items are hidden.
        assertEquals(View.VISIBLE, my.v<View>(R.id.ll_un_login).visibility)
        assertEquals(View.GONE, my.v<View>(R.id.ll_in_login).visibility)
        assertEquals(listOf(false, false, false), listOf(R.id.item_import_notify, R.id.item_collection, R.id.item_scan_history).map { my.v<View>(it).isShown })
        my.v<View>(R.id.b_login).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // loginIn updates the screen that is already open, with no reopen. Level and industry are
        // joined with " | ".
        LoginUtils.loginIn(JSONObject("{id:1,user_name:'张伟',mobile_phone:'13800138000',doc_no:'110105198806150021',level_name:'副会长',industry_name:'建筑建材'}"))
        assertEquals(View.VISIBLE, my.v<View>(R.id.ll_in_login).visibility)
        assertEquals(listOf("张伟", "副会长 | 建筑建材"), listOf(text(my, R.id.tv_name), text(my, R.id.tv_level)))

        // No name and no ID number: the phone stands for the name, and the items ask to complete the profile.
        LoginUtils.loginIn(JSONObject("{id:2,user_name:'',mobile_phone:'13900001301',doc_no:'',level_name:'会员',industry_name:''}"))
        assertEquals(listOf("13900001301", "会员"), listOf(text(my, R.id.tv_name), text(my, R.id.tv_level)))
        // For a profile with no name and no ID number, this item opens a prompt instead of its
        // screen.
        my.v<View>(R.id.item_collection).performClick()
        val prompt = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("你的用户信息还没完善,立即去完善?", prompt.contentView!!.text.toString())
        // Confirming the prompt starts RoadActivity hosting UpdateUserInfoFragment under the tag
        // roadFragment.
        prompt.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(openStarted().get().supportFragmentManager.findFragmentByTag("roadFragment") is UpdateUserInfoFragment)
    }

    /** Taps [opener] on [from], fills the editor screen it opens and saves; the editor closes. */
    private fun edit(from: Activity, opener: Int, fill: (Activity) -> Unit) {
        from.v<View>(opener).performClick()
        val editor = openStarted().get()
        fill(editor)
        editor.v<View>(R.id.b_ok).performClick()
        // Each round moves the app's clock on by a second so work posted with a delay runs. Rounds
        // repeat until the editor is finishing.
        assertTrue(AppHost.settle { AppHost.advance(1000); editor.isFinishing })
    }

    @Test
    fun profileShowsAndEdits() {
        val phone = "13900001801"
        val id = AppHost.member(phone).getInt("id")
        // updateUser sets name, ID number, level and industry on the server, and its result
        // becomes the stored user.
        MyApplication.globalUserBean = Api.instance.updateUser(JSONObject().put("member_id", id).put("user_name", "王芳")
            .put("doc_no", "11010519900101123X").put("level_code", 104).put("industry", 1)).blockingFirst()
        val screen = host(UserInfoFragment.newInstance())
        val info = screen.get()
        // The 18-character ID shows only its first four and last four characters, with six stars
        // between.
        assertEquals("1101******123X", text(info, R.id.tv_ID))
        // Level code 104 shows as 会员 and industry 1 as 批发零售.
        assertEquals(listOf("王芳", phone, "会员", "批发零售"), listOf(R.id.tv_name, R.id.tv_phone, R.id.tv_position, R.id.tv_industry).map { text(info, it) })

        // The name editor opens already filled with the current name.
        edit(info, R.id.ll_name) { assertEquals("王芳", text(it, R.id.et_remark)); it.v<EditText>(R.id.et_remark).setText("王小芳") }
        // The remark editor uses the same et_remark field as the name editor.
        edit(info, R.id.ll_remark) { it.v<EditText>(R.id.et_remark).setText("做批发生意") }
        edit(info, R.id.ll_industry) {
            val tags = it.v<TagFlowLayout>(R.id.tg_group)
            // The tags load in the background: six industries, with the member's industry 1 as the
            // first tag, already selected.
            assertTrue(AppHost.settle { tags.childCount == 6 })
            assertTrue(tags.getChildAt(0).isSelected)
            // Tapping tag index 2 saves industry 3, as the server check below shows.
            tags.getChildAt(2).performClick()
        }

        // Read fresh from the server, so the edits are shown to be saved there and not only on
        // screen.
        val held = AppHost.member(phone)
        assertEquals(listOf("王小芳", "做批发生意", "3"), listOf("user_name", "introduction", "industry").map { held.getString(it) })
        // Pausing and resuming makes the profile screen show the saved values again; industry 3
        // shows as 建筑建材.
        screen.pause().resume()
        assertEquals(listOf("王小芳", "做批发生意", "建筑建材"), listOf(R.id.tv_name, R.id.tv_remark, R.id.tv_industry).map { text(info, it) })
    }

    /** Opens the chooser from [field], taps the tag at [index] and confirms. */
    private fun choose(form: Activity, field: Int, index: Int) {
        form.v<View>(field).performClick()
        val chooser = openStarted().get()
        val tags = chooser.v<TagFlowLayout>(R.id.tg_group)
        // Waits until the tags have loaded far enough to include index.
        assertTrue(AppHost.settle { tags.childCount > index })
        tags.getChildAt(index).performClick()
        chooser.v<View>(R.id.b_ok).performClick()
        // The chooser closes as soon as the choice is confirmed.
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun completeProfile() {
        // A WeChat member has no phone on file.
        MyApplication.globalUserBean = Api.instance.loginFromWx(AppHost.server.newWeChatCode("wx-open-j19")).blockingFirst().getJSONObject("memberinfo")
        val form = host(UpdateUserInfoFragment.newInstance()).get()
        // For a member with no phone, the form shows the phone and code fields.
        assertEquals(View.VISIBLE, form.v<View>(R.id.ll_need_phone).visibility)
        form.v<EditText>(R.id.et_name).setText("赵敏")
        form.v<EditText>(R.id.et_id_card).setText("11010519900101123X")
        choose(form, R.id.et_position, 2)
        choose(form, R.id.et_industry, 3)
        // Position tag 2 and industry tag 3 show these names; the server stores them as level_code
        // 103 and industry 4.
        assertEquals(listOf("理事", "信息技术"), listOf(text(form, R.id.et_position), text(form, R.id.et_industry)))
        val phone = "13900001901"
        form.v<EditText>(R.id.et_phone).setText(phone)
        form.v<View>(R.id.tv_code).performClick()
        // The code request runs in the background, so the test waits for the server to have sent
        // it.
        assertTrue(AppHost.settle { AppHost.server.lastCode(phone) != null })
        form.v<EditText>(R.id.et_code).setText(AppHost.server.lastCode(phone))
        form.v<View>(R.id.b_register).performClick()

        assertTrue(AppHost.settle { form.isFinishing })
        assertEquals(phone, MyApplication.globalUserBean!!.getString("mobile_phone"))
        // The member found by this phone also carries the WeChat open id. That shows the phone was
        // added to the WeChat member, with no new member made.
        val held = AppHost.member(phone)
        assertEquals(listOf("赵敏", "11010519900101123X", "103", "4", "wx-open-j19"),
            listOf("user_name", "doc_no", "level_code", "industry", "open_id").map { held.getString(it) })
    }

    @Test
    fun completeProfileChecksToastInOrder() {
        // Every submit below stops at a form check, so this user never needs to exist on the
        // server.
        MyApplication.globalUserBean = JSONObject().put("id", 1902).put("mobile_phone", "")
        val form = host(UpdateUserInfoFragment.newInstance()).get()
        val toasts = mutableListOf<String>()
        // One toast per submit records which check stopped it.
        fun submit() {
            form.v<View>(R.id.b_register).performClick()
            toasts.add(ShadowToast.getTextOfLatestToast().toString())
        }
        submit()
        form.v<EditText>(R.id.et_name).setText("赵敏")
        submit()
        // Four malformed ID numbers: a lower-case x, 16 digits, 19 digits, and a letter in the
        // middle. Each gives the format toast.
        for (bad in listOf("11010519900101123x", "1101051990010112", "1101051990010112345", "11010519900101A234")) {
            form.v<EditText>(R.id.et_id_card).setText(bad)
            submit()
        }
        // Eighteen digits pass the format check, so the missing level is the next check to fail.
        form.v<EditText>(R.id.et_id_card).setText("110105199001011234")
        submit()
        // Posting these events fills in level and industry without opening a chooser.
        RxBus.getDefault().post(MemberLevelEvent(JSONObject("{level_id:4,level_code:104,level_name:'会员'}")))
        submit()
        RxBus.getDefault().post(IndustryEvent(JSONObject("{code:1,description:'批发零售'}")))
        submit()
        form.v<EditText>(R.id.et_phone).setText("13900001902")
        submit()
        val badId = "身份证格式不正确"
        // The toasts come in the order of the checks: name, ID, ID format four times, level,
        // industry, phone, code.
        assertEquals(listOf("姓名不能为空", "身份证不能为空", badId, badId, badId, badId, "请选择会员级别", "请选择工商行业", "手机号不能为空", "验证码不能为空"), toasts)
        assertFalse(form.isFinishing)

        // A code request that fails closes its loading dialog and lets the user ask again.
        AppHost.offline {
            // Inside offline() the code request fails. The failure has to dismiss the loading
            // dialog and reset the button to 重新获取.
            form.v<View>(R.id.tv_code).performClick()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertTrue(AppHost.settle { text(form, R.id.tv_code) == "重新获取" })
        }
        // Checked after offline() returns; the failure already dismissed the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
