// Stand-in for the relocated OkHttp route (okhttp3.Route): c = proxy.
package d

import java.net.Proxy

class Jh internal constructor(private val route: okhttp3.Route) {
    fun c(): Proxy = route.proxy
}
