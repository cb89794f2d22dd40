/*
 * Starts one ApiServer on first access, on a free port, with 7,200,000 ms tokens, no package and
 * version 1.0.0; its address has no trailing slash.
 */
package standin

/**
 * The API stand-in for the speech engines' token. AgreementUrls.AsrEngine builds its addresses from
 * the clarii.api.host setting once, and Robolectric keeps them from one test class to the next, so
 * every test that starts the app's voice actions (the main screen does) uses this one server.
 */
object SharedApi {
    val server: ApiServer = ApiServer(0, 7_200_000, null, "1.0.0").start().also {
        System.setProperty("clarii.api.host", it.url())
    }
}
