/*
 * Adapts a title and two icon resource ids to FlycoTabLayout's CustomTabEntity, which the tab bar
 * reads through the three getters.
 */
package com.velvorio.commercialunion.bean

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * 底部导航的一个 tab: 标题, 选中与未选中图标
 */
class TabEntity(var title: String, var selectedIcon: Int, var unSelectedIcon: Int) : CustomTabEntity {

    override fun getTabTitle(): String = title

    override fun getTabSelectedIcon(): Int = selectedIcon

    override fun getTabUnselectedIcon(): Int = unSelectedIcon
}
