/*
 * The base for TextBanner adapters. A subclass inflates a row in onCreateView with mInflater and
 * fills it in onBindViewData for a position between 0 and getCount() - 1.
 */
package com.velvorio.commercialunion.widget.textbanner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Supplies the rows of a TextBanner: one view per item, made by onCreateView and filled by
 * onBindViewData.
 */
abstract class BaseAdapter<T>(context: Context?, data: List<T>?) {

    /**
     * A null list becomes empty, so getCount returns 0.
     */
    var mData: List<T> = data ?: emptyList()
    val mInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * An out-of-range position throws IndexOutOfBoundsException.
     */
    fun getItem(position: Int): T = mData[position]

    fun getCount(): Int = mData.size

    abstract fun onCreateView(parent: ViewGroup): View

    abstract fun onBindViewData(convertView: View, position: Int)
}
