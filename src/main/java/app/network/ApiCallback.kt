/*
 * onSuccess may receive a null payload, and implementers may leave onFail as a no-op.
 */
package app.network

/**
 * 接口回调
 */
interface ApiCallback<in T> {

    fun onSuccess(data: T?)

    // 默认不处理失败
    fun onFail() {}
}
