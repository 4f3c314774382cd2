/*
 * Holds web views process-wide, using each view's hashCode as its id; get returns null for an
 * unknown id or for a view that is not a T.
 */
package welvavik.sdkdevkit.android.adrenderer.internal

object WebViewRepository {
    @JvmField
    internal val cache = mutableMapOf<Int, BaseWebView>()

    fun put(wv: BaseWebView): Int {
        val id = wv.hashCode()
        cache.put(id, wv)
        return id
    }

    internal inline fun <reified T> get(key: Int): T? = cache.get(key) as? T

    fun remove(id: Int) {
        cache.remove(id)
    }

}
