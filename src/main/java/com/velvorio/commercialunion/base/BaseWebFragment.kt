package com.velvorio.commercialunion.base

import android.content.DialogInterface
import android.graphics.Bitmap
import android.support.v7.app.AlertDialog
import android.view.ViewTreeObserver
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.activity.RoadActivity
import com.velvorio.commercialunion.widget.AlphaImageButton
import com.velvorio.commercialunion.widget.ScrollWebView

import java.net.URLDecoder

abstract class BaseWebFragment : BaseFragment() {
    /**
     * Text set by subclasses, shown in tv_menu_title once the page is scrolled below the title
     * bar.
     */
    var title: String = ""

    override fun initView() {
        // The listener is never removed, so this check runs again on every layout pass.
        mRootView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // 标题最大展示区域：控件宽度-左右图标宽度乘以2，取较大值
                var titleWidth = view!!.findViewById<RelativeLayout>(R.id.title_bar).width
                var ivWidth = Math.max(view!!.findViewById<AlphaImageButton>(R.id.iv_back).width, view!!.findViewById<LinearLayout>(R.id.ll_img).width)
                // 当标题不足以显示时，增加padding值
                val interval = titleWidth - ivWidth * 2
                // Example: a 1080 px bar with icons of at most 150 px leaves 780 px; a 900 px
                // title then gets padded by the real widths of the back button and the right icon
                // group.
                if (view!!.findViewById<TextView>(R.id.tv_menu_title).width > interval) {
                    view!!.findViewById<TextView>(R.id.tv_menu_title).setPadding(view!!.findViewById<AlphaImageButton>(R.id.iv_back).width, 0, view!!.findViewById<LinearLayout>(R.id.ll_img).width, 0)
                }
            }
        })

        view!!.findViewById<ScrollWebView>(R.id.web_view)?.setOnScrollChangedListener(object : ScrollWebView.OnScrollChangedListener {
            override fun OnScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                val scrollY = view!!.findViewById<ScrollWebView>(R.id.web_view).scrollY
                // Until the page scrolls past one title-bar height, the title stays blank.
                if (scrollY > view!!.findViewById<RelativeLayout>(R.id.title_bar).height) {
                    view!!.findViewById<TextView>(R.id.tv_menu_title).setText(title)
                } else {
                    view!!.findViewById<TextView>(R.id.tv_menu_title).setText("")
                }
            }
        })

        val webSettings: WebSettings = view!!.findViewById<ScrollWebView>(R.id.web_view)!!.settings
        // 设置自适应屏幕，两者合用
        webSettings.useWideViewPort = true    // 将图片调整到适合webview的大小
        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小

        webSettings.javaScriptEnabled = true                                           // js可用
        webSettings.setAppCacheEnabled(true)                                             // 使用应用缓存
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL  // 不缩放
        // 不支持缩放
        webSettings.setSupportZoom(false)
        webSettings.defaultTextEncodingName = "utf-8"//设置编码格式

        view!!.findViewById<ScrollWebView>(R.id.web_view)?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Both checks are separate ifs, so a URL matching the detail prefix still reaches
                // the preview check.
                if (url.indexOf("app://detail?id=") == 0) {
                    val id = url.substring("app://detail?id=".length, url.length)
                    onDetailClick(id)
                }
                if (url.indexOf("app://preview?urls=") == 0) {
                    // The URL list ends at the last ampersand, so the URL must contain one and the
                    // list itself must not contain an unencoded ampersand.
                    var urlArrayStr = url.substring("app://preview?urls=".length, url.lastIndexOf("&"))
                    var urls = urlArrayStr.split(",")
                    val cells: MutableList<String> = arrayListOf<String>()
                    for (url in urls) {
                        // Each entry is URL-decoded on its own after splitting, so commas inside
                        // an image URL must be percent-encoded.
                        cells.add(URLDecoder.decode(url))
                    }
                    // The start position is read from nine characters past the last ampersand to
                    // the end, and it must be all digits or toInt throws.
                    var initPositionStr = url.substring(url.lastIndexOf("&") + 8 + 1, url.length)
                    var initPosition = initPositionStr.toInt()

                    RoadActivity.startActivity(mActivity, ImageScanFragment.newInstance(mActivity, cells, initPosition));
                }
                // Only the app's own links are handled here; any other link loads in the WebView.
                return url.indexOf("app://") == 0
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }
        })

        view!!.findViewById<ScrollWebView>(R.id.web_view)?.setWebChromeClient(MyWebChromeClient())
    }

    open fun onDetailClick(detailId: String) {

    }

    /**
     * Inner class so it can use the fragment's mActivity as the dialog context.
     */
    inner class MyWebChromeClient : WebChromeClient() {

        /**
         * Loading progress is ignored.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {

        }

        /**
         * Returning true stops the WebView from showing its own dialog, so the JsResult must be
         * answered here or the page's script stays blocked.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val alertDialog = AlertDialog.Builder(mActivity)
            alertDialog.setMessage(message)
            alertDialog.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> result.confirm() })
            // Not cancelable, so OK is the only way to answer the alert.
            alertDialog.setCancelable(false)
            alertDialog.create().show()
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val alertDialog = AlertDialog.Builder(mActivity)
            alertDialog.setMessage(message)
            alertDialog.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> result.confirm() })
            alertDialog.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, which -> result.cancel() })
            // Back or a tap outside answers as cancel, so the page's JavaScript goes on.
            alertDialog.setOnCancelListener { result.cancel() }
            alertDialog.create().show()
            return true
        }

        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            val alertDialog = AlertDialog.Builder(mActivity)
            val input = EditText(mActivity)
            input.setText(defaultValue)
            alertDialog.setMessage(message)
            alertDialog.setView(input)
            // The typed text is read when OK is tapped and handed back to the page as the prompt's
            // result.
            alertDialog.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> result.confirm(input.text.toString()) })
            alertDialog.setNegativeButton(android.R.string.cancel, DialogInterface.OnClickListener { dialog, which -> result.cancel() })
            // Back or a tap outside cancels the prompt, as for confirm.
            alertDialog.setOnCancelListener { result.cancel() }
            alertDialog.create().show()
            return true
        }
    }
}
