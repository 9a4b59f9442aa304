/*
 * Extends the default error handling with a per-page hook.
 */
package com.velvorio.commercialunion.api

/**
 * 列表等页面的错误处理: 先回调 error (关闭弹窗, 显示错误页等), 再做默认处理
 */
open class DefaultListErrorConsumer : DefaultErrorConsumer() {

    override fun accept(t: Throwable) {
        error(t)
        super.accept(t)
    }

    /**
     * Empty by default, so a subclass overrides only what its page needs. It runs before any toast
     * or re-login screen appears.
     */
    open fun error(throwable: Throwable) {
    }
}
