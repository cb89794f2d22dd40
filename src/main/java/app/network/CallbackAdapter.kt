package app.network

import com.quabeno.clarii.net.body.ClariiResponseBody
import logging.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands a ClariiResponseBody's data to an ApiCallback: status 200 goes to onSuccess; a network error, a
 * non-2xx answer or another status goes to onFail. With successOnFail (logout) a failure reaches
 * onSuccess(null) instead, so the local logout goes on whatever the server answers.
 */
class CallbackAdapter<T>(
    private val callback: ApiCallback<T>,
    private val successOnFail: Boolean = false
) : Callback<ClariiResponseBody<T>> {

    override fun onResponse(call: Call<ClariiResponseBody<T>>, response: Response<ClariiResponseBody<T>>) {
        val body = response.body()
        if (response.isSuccessful && body?.status == 200) {
            callback.onSuccess(body.data)
        } else {
            Logger.log("request ${call.request().url} failed: ${response.code()} ${body?.status} ${body?.message}", 3)
            fail()
        }
    }

    override fun onFailure(call: Call<ClariiResponseBody<T>>, t: Throwable) {
        Logger.log("request ${call.request().url} failed: $t", 3)
        fail()
    }

    private fun fail() = if (successOnFail) callback.onSuccess(null) else callback.onFail()
}
