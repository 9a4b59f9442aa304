package com.velvorio.commercialunion.event

import com.lzy.okgo.model.Response

import java.io.File

/**下载完毕回调事件
 */
class DownloadEvent(var response: Response<File>)
