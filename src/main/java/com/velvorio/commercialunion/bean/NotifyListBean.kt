/*
 * Models a notification list entry whose isHeader flag picks the item type: 0x101 for a section
 * header, 0x102 for a message row.
 */
package com.velvorio.commercialunion.bean

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.velvorio.commercialunion.base.BaseBean

class NotifyListBean : BaseBean(){

     lateinit var list: Notify

     class Notify :MultiItemEntity{
        override fun getItemType(): Int = if (isHeader) 0x101 else 0x102

         var isHeader=false
        lateinit var title: String
        lateinit var time: String
        var isRead=false

        constructor(title: String, time: String,isRead:Boolean) {
            this.title = title
            this.isRead=isRead
            this.time=time
        }

        /**
         * Leaves title and time unset, so reading either before assignment throws.
         */
        constructor(){
        }
        constructor(title: String,isHeader:Boolean){
            this.title=title
            this.isHeader=isHeader
            this.time=""
        }
     }
}
