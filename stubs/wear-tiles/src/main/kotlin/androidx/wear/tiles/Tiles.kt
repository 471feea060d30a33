// Stand-in for androidx.wear.tiles:tiles (not served): the tile service, its requests and the built tile.
// The tile host that binds to the service and renders tiles is not rebuilt.
package androidx.wear.tiles

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.protolayout.ResourceBuilders
import androidx.wear.protolayout.TimelineBuilders
import com.google.common.util.concurrent.ListenableFuture

abstract class TileService : Service() {
    abstract fun onTileRequest(request: RequestBuilders.TileRequest): ListenableFuture<TileBuilders.Tile>

    abstract fun onTileResourcesRequest(request: RequestBuilders.ResourcesRequest): ListenableFuture<ResourceBuilders.Resources>

    /** The tile host's binding is not rebuilt. */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_BIND_TILE_PROVIDER = "androidx.wear.tiles.action.BIND_TILE_PROVIDER"
        const val ACTION_REQUEST_UPDATE = "androidx.wear.tiles.action.REQUEST_UPDATE"

        fun getUpdater(context: Context): TileUpdater = TileUpdater(context)
    }
}

/** Asks the tile host to request a tile again: a broadcast naming the tile's service. */
class TileUpdater(private val context: Context) {
    fun requestUpdate(tileService: Class<out TileService>) {
        context.sendBroadcast(Intent(TileService.ACTION_REQUEST_UPDATE)
            .putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(context, tileService)))
    }
}

object RequestBuilders {
    class TileRequest
    class ResourcesRequest(val version: String)
}

object TileBuilders {
    class Tile(val resourcesVersion: String, val freshnessIntervalMillis: Long, val tileTimeline: TimelineBuilders.Timeline?) {
        class Builder {
            private var version = ""
            private var freshness = 0L
            private var timeline: TimelineBuilders.Timeline? = null
            fun setResourcesVersion(version: String) = apply { this.version = version }
            fun setFreshnessIntervalMillis(millis: Long) = apply { freshness = millis }
            fun setTileTimeline(timeline: TimelineBuilders.Timeline) = apply { this.timeline = timeline }
            fun build() = Tile(version, freshness, timeline)
        }
    }
}
