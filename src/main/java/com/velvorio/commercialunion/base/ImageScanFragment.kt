/*
 * Shows a list of image URLs as full-screen pages that can be swiped and zoomed, and lets the user
 * save the page being viewed. newInstance stores the URLs and a start index as arguments, and
 * initData reads them back; initView needs mImgUrls already set. initView builds one PhotoView per
 * URL up front and starts a Glide load for each one, then gives the finished list to a
 * PagerAdapter that only attaches and detaches those same views. A long press opens a bottom popup
 * whose save action requests storage permission and hands the displayed bitmap to saveImg, which
 * writes a JPEG to external storage and asks the media scanner to index it.
 */
package com.velvorio.commercialunion.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.luck.picture.lib.photoview.PhotoView
import com.velvorio.commercialunion.GlideApp
import com.velvorio.commercialunion.R
import com.velvorio.commercialunion.utils.MyPermissionUtils
import com.velvorio.commercialunion.utils.ToastUtils
import com.velvorio.commercialunion.widget.AlphaImageButton

import java.io.File
import java.io.FileOutputStream

import razerdp.basepopup.QuickPopupBuilder
import razerdp.basepopup.QuickPopupConfig

class ImageScanFragment : BaseFragment() {

    /**
     * Null until initData runs; initView and getCount dereference it with !!.
     */
    internal var mImgUrls: List<String>? = null
    /**
     * Not range-checked here; the ViewPager clamps it when it is applied as currentItem.
     */
    internal var currPosition = 0

    override fun getLayoutId() = R.layout.fragment_image_scan

    override fun initData() {
        // Reads back the ArrayList that newInstance stored under "urls".
        mImgUrls = arguments!!.getStringArrayList("urls")
        currPosition = arguments!!.getInt("position", 0)
    }

    override fun initView() {
        val viewList = mutableListOf<PhotoView>()
        view!!.findViewById<AlphaImageButton>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mActivity.finish()
            }
        })

        // Every view is built and every image load starts here, not when a page first appears;
        // view i belongs to URL i, which instantiateItem relies on.
        for (s in mImgUrls!!) {
            val view = PhotoView(mActivity)
            //显示动画
            val showAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_PARENT, 1F, Animation.RELATIVE_TO_PARENT, 0F)
            // The show animation slides the popup up from one parent height below to its place,
            // and the hide animation slides it back down by one parent height, each over 300 ms.
            val hideAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_SELF, 0F, Animation.RELATIVE_TO_PARENT, 1F)
            showAnimation.duration = 300
            hideAnimation.duration = 300
            // Returning true marks the long press as handled.
            view.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    QuickPopupBuilder.with(mActivity)
                            .contentView(R.layout.dlg_save_pc)
                            .config(
                                    QuickPopupConfig()
                                            .withShowAnimation(showAnimation)
                                            .withDismissAnimation(hideAnimation)
                                            .gravity(Gravity.BOTTOM)
                                            .withClick(R.id.tv_save, object : View.OnClickListener {
                                                override fun onClick(v: View?) {
                                                    // Permission is requested on each save tap, and
                                                    // saving only runs inside onGranted.
                                                    MyPermissionUtils.requestSDPermission(mActivity, object : MyPermissionUtils.OnGrantedListener() {
                                                        override fun onGranted(permissionsGranted: MutableList<String>?) {
                                                            // Only a loaded picture is saved, not the placeholder or an animation.
                                                            val drawable = view.drawable
                                                            if (drawable is BitmapDrawable) saveImg(drawable.bitmap, s) else ToastUtils.showShort("保存失败!")
                                                        }
                                                    })
                                                }
                                            }, true)
                                            .withClick(R.id.tv_cancel, object : View.OnClickListener {
                                                override fun onClick(v: View?) {

                                                }
                                            }, true)
                            ).show()
                    return true
                }
            })
            view.setBackgroundColor(Color.parseColor("#000000"))
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            view.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The loading drawable is centered without upscaling until Glide answers, and both
            // callbacks then switch to FIT_CENTER.
            view.setImageDrawable(resources.getDrawable(R.drawable.drawable_loading))
            // A custom target is used so the scale type can change together with the drawable.
            GlideApp.with(mActivity)
                    .asDrawable()
                    .load(s)
                    .error(R.mipmap.icon_img_load_error)
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            view.scaleType = ImageView.ScaleType.FIT_CENTER
                            view.setImageDrawable(resource)
                        }

                        // errorDrawable is the one set through error(), so the error icon replaces
                        // the loading drawable.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            super.onLoadFailed(errorDrawable)
                            view.scaleType = ImageView.ScaleType.FIT_CENTER
                            view.setImageDrawable(errorDrawable)
                        }
                    })
            viewList.add(view)
        }
        // instantiateItem returns the view itself as the page key, so isViewFromObject compares by
        // identity. destroyItem only detaches the view, which stays in viewList with its image and
        // is re-added when the page comes back.
        val adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                // Equals viewList.size, because one view was built per URL.
                return mImgUrls!!.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(viewList[position])
                return viewList[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View?)
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view === `object`
            }
        }
        view!!.findViewById<ViewPager>(R.id.view_pager).adapter = adapter
        view!!.findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Pages are zero-based, so selecting index 2 of 5 shows "3/5".
                view!!.findViewById<TextView>(R.id.tv_menu_title).text = String.format("%d/%d", position + 1, viewList.size)
            }
        })
        view!!.findViewById<ViewPager>(R.id.view_pager).currentItem = currPosition
        // Set directly because the pager only reports onPageSelected when the item changes, so
        // opening at page 0 would otherwise leave the title empty.
        view!!.findViewById<TextView>(R.id.tv_menu_title).text = String.format("%d/%d", currPosition + 1, viewList.size)
    }

    /**
     * Names the file from the URL's last path segment plus the current millis plus the extension,
     * so ".../pic.png" becomes "pic", then the millis, then ".png". If the URL has no dot, or its
     * last dot comes before its last slash, substring throws, the exception is caught, and the
     * name stays the bare millis.
     */
    private fun saveImg(bitmap: Bitmap, url: String) {
        var name = "" + System.currentTimeMillis()
        try {
            name = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")) + System.currentTimeMillis()
            if (url.lastIndexOf(".") != -1) {
                name += url.substring(url.lastIndexOf("."), url.length)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The folder and any missing parents are created under the external storage root.
        val file = File("${Environment.getExternalStorageDirectory()}/GSL download/img")
        if (!file.exists()) {
            file.mkdirs()
        }
        val f = File(file, name)
        try {
            val out = FileOutputStream(f)
            // Always encoded as JPEG at quality 100, matching the "image/jpeg" type passed to the
            // scanner.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.close()
            // Scanning makes the new file visible to gallery apps; nothing happens when it
            // completes.
            MediaScannerConnection.scanFile(mActivity, arrayOf(f.absolutePath), arrayOf("image/jpeg"), object : MediaScannerConnection.OnScanCompletedListener {
                override fun onScanCompleted(path: String?, uri: Uri?) {

                }
            })
            ToastUtils.showShort("图片已保存至${f.absolutePath}")
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while opening, writing or closing the file ends here with a failure
            // toast.
            ToastUtils.showShort("保存失败!")
        }
    }

    companion object {
        /**
         * Packs the URLs and start index into the arguments that initData reads back.
         */
        fun newInstance(context: Context, urls: List<String>, position: Int): ImageScanFragment {
            val bundle = Bundle()
            // Copied into an ArrayList, whatever list the caller has, so that initData's
            // getStringArrayList reads it back.
            bundle.putStringArrayList("urls", ArrayList(urls))
            bundle.putInt("position", position)
            val fragment = ImageScanFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
