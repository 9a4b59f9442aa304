/*
 * Robolectric tests of phone log-in, WeChat log-in and the log-in screen's checks, run against the
 * local API server that AppHost starts. Each test opens LoginActivity through AppHost.open so
 * @After can close it. Views are driven by id, and settle() waits for answers that come back off
 * the main thread. Success means the screen finishes, MainActivity is the next started activity
 * and MyApplication.globalUserBean holds the member.
 */
package com.velvorio.commercialunion.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.luck.picture.lib.rxbus2.RxBus
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.event.LoginEvent
import com.velvorio.commercialunion.ui.MainActivity
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.utils.SPUtils
import com.velvorio.commercialunion.utils.TimeUtils
import com.velvorio.commercialunion.wxapi.WXEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date
import com.tencent.mm.opensdk.channel.a.a as WeChatChecksum
import com.tencent.mm.opensdk.constants.Build as WeChatSdk

/** J8 phone log-in, J9 WeChat log-in, and the log-in screen's rules. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        AppHost.start()
    }

    @After
    fun tearDown() = AppHost.closeAll()

    private fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): A = AppHost.open(cls, intent).get()

    /**
     * settle waits until the layout holding et_phone is in place, because every later lookup goes
     * through the activity.
     */
    private fun openLogin(): LoginActivity =
        open(LoginActivity::class.java).also { a -> AppHost.settle { a.findViewById<View>(R.id.et_phone) != null } }

    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * nextStartedActivity pops the oldest start the application recorded, so each call uses one
     * up. It returns null when none is left.
     */
    private fun nextStarted(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /** Types the phone and taps 获取验证码; returns the code from the stand-in's SMS outbox. */
    private fun requestCode(a: Activity, phone: String): String {
        a.v<EditText>(R.id.et_phone).setText(phone)
        assertTrue(a.v<TextView>(R.id.tv_code).isEnabled)
        a.v<TextView>(R.id.tv_code).performClick()
        // Waits until the server has sent a code and the button shows its countdown, which opens
        // with a bracket as in (60)重新获取.
        assertTrue(AppHost.settle { AppHost.server.lastCode(phone) != null && a.v<TextView>(R.id.tv_code).text.startsWith("(") })
        return AppHost.server.lastCode(phone)
    }

    @Test
    fun phoneLogIn() {
        // Subscribed before the screen opens so the LoginEvent posted on success is captured.
        val events = RxBus.getDefault().toObservable(LoginEvent::class.java).test()
        val a = openLogin()
        val code = requestCode(a, "13900000801")
        // While the countdown runs, the code button stays disabled.
        assertFalse(a.v<TextView>(R.id.tv_code).isEnabled)
        a.v<EditText>(R.id.et_code).setText(code)
        // Ticks the user agreement. Without it, tapping log-in only shows a toast (see
        // logInChecksToastInOrder).
        a.v<View>(R.id.rl_pro).performClick()
        a.v<View>(R.id.b_login).performClick()

        assertTrue(AppHost.settle { a.isFinishing })
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertEquals("13900000801", MyApplication.globalUserBean!!.getString("mobile_phone"))
        assertEquals("13900000801", events.values().last().user!!.getString("mobile_phone"))
        events.dispose()
    }

    @Test
    fun weChatLogIn() {
        val a = openLogin()
        // The real SDK finds no WeChat app here, so the auth request opens nothing.
        a.v<View>(R.id.iv_wx).performClick()
        assertNull(nextStarted())
        // A result cancelled with no data changes nothing.
        a.loginFragment.onActivityResult(1, Activity.RESULT_CANCELED, null)

        // WeChat's answer: a SendAuth.Resp delivered to wxapi.WXEntryActivity as WeChat sends it.
        val resp = SendAuth.Resp().apply { code = AppHost.server.newWeChatCode("wx-open-j9"); state = "wechat_sdk_微信登录" }
        val sdk = WeChatSdk.SDK_INT
        // The response travels in the bundle written by toBundle. The other extras give the token
        // key, SDK version, sending package and checksum that api.handleIntent reads before
        // calling onResp.
        val answer = Intent(a, WXEntryActivity::class.java)
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WeChatChecksum.a(null, sdk, "com.tencent.mm"))
        // The activity is already finishing once setup() returns, because onResp always calls
        // finish().
        assertTrue(open(WXEntryActivity::class.java, answer).isFinishing)

        // The posted code makes the log-in screen call the server, so the test has to wait for the
        // screen to finish.
        assertTrue(AppHost.settle { a.isFinishing })
        assertEquals(MainActivity::class.java.name, nextStarted())
        assertEquals("wx-open-j9", MyApplication.globalUserBean!!.getString("open_id"))
    }

    @Test
    fun logInChecksToastInOrder() {
        val a = openLogin()
        // One toast is read after each tap, so the list records which check stopped each attempt,
        // in order.
        val toasts = mutableListOf<String>()
        fun tap() {
            a.v<View>(R.id.b_login).performClick()
            toasts.add(ShadowToast.getTextOfLatestToast().toString())
        }
        tap()
        // Ten digits, so this attempt fails the length check.
        a.v<EditText>(R.id.et_phone).setText("1390000080")
        tap()
        a.v<EditText>(R.id.et_phone).setText("13900000803")
        tap()
        // With a code present, the agreement is the next check to fail.
        a.v<EditText>(R.id.et_code).setText("123456")
        tap()
        // Ticking twice leaves the agreement unticked.
        a.v<View>(R.id.rl_pro).performClick()
        a.v<View>(R.id.tv_pro_0).performClick()
        tap()
        assertEquals(listOf("请输入手机号", "请输入11位的手机号码", "请输入验证码", "请先阅读并同意用户协议", "请先阅读并同意用户协议"), toasts)
        assertFalse(a.isFinishing)
        // No attempt reached a log-in, so no user was stored.
        assertNull(MyApplication.globalUserBean)
    }

    @Test
    fun failedCodeRequestClosesItsDialogAndEndsTheCountdown() {
        val a = openLogin()
        a.v<EditText>(R.id.et_phone).setText("13900000805")
        // Inside offline() the code request fails. The failure has to dismiss the loading dialog
        // and reset the button to 重新获取.
        AppHost.offline {
            a.v<TextView>(R.id.tv_code).performClick()
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertTrue(AppHost.settle { a.v<TextView>(R.id.tv_code).text.toString() == "重新获取" })
        }
        // Checked after offline() has restored the address; the failure had already dismissed the
        // dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(a.v<TextView>(R.id.tv_code).isEnabled)
    }

    @Test
    fun codeCountdownKeptAcrossScreens() {
        val first = openLogin()
        requestCode(first, "13900000804")
        // Closing the screen shows the countdown comes from stored state, not from the activity
        // that sent the code.
        AppHost.closeAll()

        // Reopened within 60 s: still counting down, and a full number does not enable the button.
        val again = openLogin()
        val label = again.v<TextView>(R.id.tv_code)
        // The pattern accepts (50) through (60), allowing for the seconds that passed since
        // sending. On failure the message shows the real label.
        assertTrue(label.text.toString(), Regex("\\((5\\d|60)\\)重新获取").matches(label.text))
        again.v<EditText>(R.id.et_phone).setText("13900000804")
        assertFalse(label.isEnabled)

        // Sent more than 60 s ago: no countdown, the button is enabled by a full number.
        SPUtils.getInstance().put(ConstantValues.SP_CODE_TIME_KEY, TimeUtils.date2String(Date(System.currentTimeMillis() - 61_000)))
        val later = openLogin()
        assertEquals("获取验证码", later.v<TextView>(R.id.tv_code).text.toString())
        later.v<EditText>(R.id.et_phone).setText("13900000804")
        assertTrue(later.v<TextView>(R.id.tv_code).isEnabled)
    }
}
