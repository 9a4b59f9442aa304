/*
 * Wraps the push and analytics SDKs behind one singleton that sets them up and manages the
 * device's aliases and tags. init must run first, because it creates the shared mPushAgent that
 * every other method dereferences with !!; calling them earlier throws a NullPointerException.
 * Each call hands off to the SDK and returns at once, with results arriving only in callbacks that
 * log them. addToUser and delFromUser build the same tag and alias strings from the current user,
 * so removal undoes registration only while that user data is unchanged.
 */
package com.velvorio.commercialunion.utils.push

import android.content.Context
import android.util.Log
import com.velvorio.commercialunion.MyApplication
import com.velvorio.commercialunion.api.ConstantValues
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.umeng.message.common.inter.ITagManager
import com.umeng.message.tag.TagManager
import java.util.Hashtable
import kotlin.jvm.JvmStatic

object UmengUtils {

    private var UMENG_TAG = "UMENG-PUSH"
    private var DEFAULT_ALIAS_TYPE = "gsl"
    /**
     * Null until init runs; set once there and read by every alias and tag method.
     */
    var mPushAgent: PushAgent? = null

    /**
     * Order matters: the SDK is configured before the push agent is fetched, and the handlers are
     * attached after register is called.
     */
    fun init(context: Context) {
        //初始化友盟的sdk
        UMConfigure.init(
                context, //上下文
                ConstantValues.UMNEG_APP_KEY, //key
                "Umeng",//渠道名
                UMConfigure.DEVICE_TYPE_PHONE,//类型
                ConstantValues.UMNEG_APP_SECRET//加密信息
        )

        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

        mPushAgent = PushAgent.getInstance(context)
        //注册推送服务
        mPushAgent!!.register(object : IUmengRegisterCallback {

            override fun onSuccess(deviceToken: String) {
                Log.i(UMENG_TAG, "注册成功：deviceToken：-------->  $deviceToken")
            }

            override fun onFailure(s: String, s1: String) {
                Log.e(UMENG_TAG, "注册失败：-------->  " + "s:" + s + ",s1:" + s1)
            }
        })
        mPushAgent!!.messageHandler = MyUmengMessageHandler()
        mPushAgent!!.notificationClickHandler = MyUmengNotificationClickHandler()
        mPushAgent!!.setNotificationPlayLights(1)
    }


    /**
     * Neither alias method reports its outcome to the caller; success or failure is only logged.
     */
    fun addAlias(aliasName: String, aliasType: String) {
        mPushAgent!!.addAlias(aliasName, aliasType, object : UTrack.ICallBack {
            override fun onMessage(b: Boolean, s: String) {
                Log.i(UMENG_TAG, "添加alias：-------->  $b$s")
            }
        })
    }

    /**
     * Uses DEFAULT_ALIAS_TYPE, so pass the same type when deleting or the alias will not match.
     */
    fun addAlias(aliasName: String) {
        addAlias(aliasName, DEFAULT_ALIAS_TYPE)
    }

    fun delAlias(aliasName: String, aliasType: String) {
        mPushAgent!!.deleteAlias(aliasName, aliasType, object : UTrack.ICallBack {
            override fun onMessage(b: Boolean, s: String) {
                Log.i(UMENG_TAG, "删除alias：-------->  $b$s")
            }
        })
    }

    fun delAlias(aliasName: String) {
        delAlias(aliasName, DEFAULT_ALIAS_TYPE)
    }

    fun addWeightTag(tables: Hashtable<String, Int>) {
        mPushAgent!!.tagManager.addWeightedTags(object : TagManager.TCallBack {
            override fun onMessage(b: Boolean, result: ITagManager.Result) {
                Log.i(UMENG_TAG, "添加权重tag：-------->  $b$result")
            }
        }, tables)
    }

    @JvmStatic
    fun delWeightTag(vararg tags: String) {
        mPushAgent!!.tagManager.deleteWeightedTags(object : TagManager.TCallBack {
            override fun onMessage(b: Boolean, result: ITagManager.Result) {
                Log.i(UMENG_TAG, "删除权重tag：-------->  $b$result")
            }
        }, *tags)
    }

    @JvmStatic
    fun addTag(vararg tags: String) {
        mPushAgent!!.tagManager.addTags(object : TagManager.TCallBack {
            override fun onMessage(b: Boolean, result: ITagManager.Result) {
                // Logs every requested tag with the same success flag; the per-tag result object
                // is not inspected.
                for (tag in tags) {
                    Log.i(UMENG_TAG, "添加tag：-------->  $b$tag")
                }
            }
        }, *tags)
    }

    /**
     * Returns nothing; the list is only printed to standard output once the callback fires.
     */
    fun getTagList() {
        mPushAgent!!.tagManager.getTags { _, tagList -> println("tagList:$tagList") }
    }

    fun delTag(vararg tags: String) {
        mPushAgent!!.tagManager.deleteTags(object : TagManager.TCallBack {
            override fun onMessage(b: Boolean, result: ITagManager.Result) {
                for (tag in tags) {
                    Log.i(UMENG_TAG, "删除tag：-------->  $b$tag")
                }
            }
        }, *tags)
    }

    /**
     * Does nothing when there is no global user bean. For example, with sys_info_id 3, shop_id 7,
     * level_code 2 and id 15, it adds the tags "y3s7o0l0" and "y3s7o0l2" and the alias
     * "y3s7o0l0m15" of type "gsl".
     */
    fun addToUser() {
        val id = MyApplication.globalUserBean?.optInt("id")
        val levelCode = MyApplication.globalUserBean?.optInt("level_code")
        if (id != null) {
            addTag("y${ConstantValues.sys_info_id}s${ConstantValues.shop_id}o0l0", "y${ConstantValues.sys_info_id}s${ConstantValues.shop_id}o0l$levelCode")
            addAlias("y${ConstantValues.sys_info_id}s${ConstantValues.shop_id}o0l0m$id")
        }
    }

    /**
     * Rebuilds exactly the strings addToUser made, so it must run before the user bean is cleared
     * or replaced.
     */
    fun delFromUser() {
        val id = MyApplication.globalUserBean?.optInt("id")
        val levelCode = MyApplication.globalUserBean?.optInt("level_code")
        if (id != null) {
            delTag("y${ConstantValues.sys_info_id}s${ConstantValues.shop_id}o0l0", "y${ConstantValues.sys_info_id}s${ConstantValues.shop_id}o0l$levelCode")
            delAlias("y${ConstantValues.sys_info_id}s${ConstantValues.shop_id}o0l0m$id")
        }
    }

}
