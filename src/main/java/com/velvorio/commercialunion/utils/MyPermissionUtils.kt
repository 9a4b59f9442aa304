/*
 * Requests runtime permissions. Permissions that are all granted already are reported at once.
 * Otherwise a view-less PermissionFragment is added, asks only for the missing ones, then reports
 * every originally requested permission that is now granted and removes itself. Callers receive
 * the granted list, not a pass/fail flag, and must check it themselves.
 */
package com.velvorio.commercialunion.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat

/**
 * 运行时权限: 已授予的直接回调, 否则先申请, 结果回来后以已授予的权限回调
 */
object MyPermissionUtils {

    /**
     * Receives the granted subset of what was requested, which may be empty.
     */
    abstract class OnGrantedListener {
        abstract fun onGranted(permissionsGranted: MutableList<String>?)
    }

    /**
     * 申请 AndroidManifest 里声明的全部权限
     */
    fun requestAllAppPermission(activity: FragmentActivity, listener: OnGrantedListener) {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
        // With no declared permissions the array is empty, so the listener is called immediately
        // with an empty list.
        request(activity, packageInfo.requestedPermissions ?: arrayOf(), listener)
    }

    /**
     * 申请读写存储卡权限
     */
    fun requestSDPermission(activity: FragmentActivity, listener: OnGrantedListener) {
        request(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), listener)
    }

    private fun request(activity: FragmentActivity, permissions: Array<String>, listener: OnGrantedListener) {
        // Only permissions not yet granted are asked for again.
        val denied = permissions.filter { !isGranted(activity, it) }
        if (denied.isEmpty()) {
            // Here the callback is synchronous and receives every requested permission.
            listener.onGranted(permissions.toMutableList())
            return
        }
        // The answer comes back to a fragment without a view added for this one request.
        val fragment = PermissionFragment()
        // Both fields are set before the fragment is added, so they are in place when the result
        // arrives.
        fragment.permissions = permissions
        fragment.listener = listener
        // commitNow attaches the fragment synchronously; requestPermissions on an unattached
        // fragment would throw.
        activity.supportFragmentManager.beginTransaction().add(fragment, PermissionFragment.TAG).commitNow()
        // The request code lets the fragment ignore results that belong to other requests.
        fragment.requestPermissions(denied.toTypedArray(), PermissionFragment.REQUEST_CODE)
    }

    private fun isGranted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    class PermissionFragment : Fragment() {
        var permissions: Array<String> = arrayOf()
        var listener: OnGrantedListener? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            // Re-checks every permission first requested, not grantResults, so ones granted
            // earlier are included. Asking for A and B with A granted and B denied reports [A].
            val granted = this.permissions.filter { isGranted(requireContext(), it) }.toMutableList()
            // Allowing state loss lets removal succeed even when the result arrives after the
            // activity saved its state.
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            listener?.onGranted(granted)
        }

        companion object {
            const val TAG = "MyPermissionUtils"
            /**
             * Checked in onRequestPermissionsResult to recognise this fragment's own request.
             */
            const val REQUEST_CODE = 0x51
        }
    }
}
