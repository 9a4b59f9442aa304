/*
 * Tests of what happens when the server ends a member's log-in, of the app's default crash
 * handler, and of how MyApplication stores the current user. Members come from AppHost.member
 * against the local server. Screens are started through RoadActivity's intent and opened with
 * AppHost.open so that @After closes them.
 */
package com.velvorio.commercialunion.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.velvorio.commercialunion.AppHost
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.activity.TransparentActivity
import com.velvorio.commercialunion.api.Api
import com.velvorio.commercialunion.api.ConstantValues
import com.velvorio.commercialunion.ui.login.LoginActivity
import com.velvorio.commercialunion.ui.my.ImportantNotifyListFragment
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowLog

/** J20 session end, J23 crash log, and MyApplication's stored user. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppHost.start()
    }

    @After
    fun tearDown() = AppHost.closeAll()

    private fun <A : Activity> open(cls: Class<A>, intent: Intent?): A = AppHost.open(cls, intent).get()

    @Test
    fun sessionEndOpensLogInAgain() {
        val phone = "13900002001"
        val user = AppHost.member(phone)
        MyApplication.globalUserBean = user
        // The member's log-in ends on the server (logged out elsewhere).
        Api.instance.loginOut(user.getInt("id")).blockingFirst()

        // Robolectric only records this start. The next line pops the intent and builds the
        // activity from it.
        RoadActivity.startActivityNewTask(app, ImportantNotifyListFragment.newInstance())
        open(RoadActivity::class.java, shadowOf(app).nextStartedActivity)
        var prompt: Intent? = null
        // Polls until the app starts another activity and keeps its intent. The refused call leads
        // to TransparentActivity, not straight to log-in.
        assertTrue(AppHost.settle { shadowOf(app).nextStartedActivity?.also { prompt = it } != null })
        assertEquals(TransparentActivity::class.java.name, prompt!!.component!!.className)

        val transparent = open(TransparentActivity::class.java, prompt)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("登录已失效，请重新登录", dialog.findViewById<TextView>(R.id.tv_text).text.toString())
        // With cancel hidden, the only way out of the prompt is to log in again.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tv_cancel).visibility)
        dialog.findViewById<View>(R.id.tv_login).performClick()

        // Tapping log-in clears the stored user, closes the prompt's activity and opens
        // LoginActivity with backToMain set.
        assertNull(MyApplication.globalUserBean)
        assertTrue(transparent.isFinishing)
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("backToMain", false))
    }

    @Test
    fun crashReachesTheListener() {
        ShadowLog.clear()
        val thread = Thread("worker-j23")
        // Calls the installed default handler directly, as the JVM would for an exception nothing
        // caught on that thread. The !! fails the test if no handler is set.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(thread, IllegalStateException("boom-j23"))
        // The report is looked for under log tag crash. Besides the message, it has to name the
        // thread and the version 1.0.0.
        val report = ShadowLog.getLogsForTag("crash").map { it.msg }.first { it.contains("boom-j23") }
        assertTrue(report, report.contains("Thread: worker-j23") && report.contains("1.0.0"))
    }

    @Test
    fun storedUserIsEncryptedAndUserJsonObjectFollowsIt() {
        // With no stored user, userJsonObject is an empty object.
        assertEquals("{}", MyApplication.userJsonObject.toString())
        val user = JSONObject().put("id", 7).put("user_name", "李雷").put("mobile_phone", "13900002301").put("industry", 2)
        MyApplication.globalUserBean = user

        // Reads the raw value the setter wrote under key user in the app's preferences file.
        val stored = app.getSharedPreferences(ConstantValues.SP_FILE_NAME, Context.MODE_PRIVATE).getString("user", "")!!
        // Fails if the stored text is empty, starts like a JSON object, or contains the name or
        // phone as plain text. The stored text is shown on failure.
        assertFalse(stored, stored.isEmpty() || stored.contains("李雷") || stored.contains("13900002301") || stored.startsWith("{"))
        // Reading it back gives the same JSON that was set.
        assertEquals(user.toString(), MyApplication.globalUserBean.toString())

        // userJsonObject is derived from the stored user: id becomes member_id, numbers become
        // strings and mobile_phone is left out. For example id 7 and industry 2 give member_id "7"
        // and industry "2".
        val obj = MyApplication.userJsonObject
        assertEquals("7", obj.get("member_id"))
        assertEquals("李雷", obj.getString("user_name"))
        assertEquals("2", obj.getString("industry"))
        assertFalse(obj.has("mobile_phone"))

        // Setting null clears the stored user, and the derived object goes back to {}.
        MyApplication.globalUserBean = null
        assertNull(MyApplication.globalUserBean)
        assertEquals("{}", MyApplication.userJsonObject.toString())
    }
}
