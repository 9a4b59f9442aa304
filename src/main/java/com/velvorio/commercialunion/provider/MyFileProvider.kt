/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.velvorio.commercialunion.provider

import android.support.v4.content.FileProvider

class MyFileProvider:FileProvider()
