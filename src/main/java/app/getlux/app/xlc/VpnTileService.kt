/*
 * Keeps a Quick Settings tile in step with HikariVpnService.status. updateTile asks Android to
 * bind the tile again, and onStartListening then marks it active only while the status reads
 * "Started".
 */
package app.getlux.app.xlc

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** The Quick Settings tile: it shows whether the VPN is connected. */
class VpnTileService : TileService() {

    companion object {
        /** Asks Android to refresh the tile, which then calls onStartListening. */
        fun updateTile(context: Context) {
            requestListeningState(context, ComponentName(context, VpnTileService::class.java))
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        // With no tile bound there is nothing to draw, so the call ends here.
        val tile = qsTile ?: return
        // Any other status, including "Starting" and "Stopping", shows the tile as inactive.
        tile.state = if (HikariVpnService.status == "Started") Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
