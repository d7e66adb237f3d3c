/*
 * Plays audio from file paths or Flutter assets with MediaPlayer, keeping at most one player per
 * path in players. Each play method first stops and releases any player already held under that
 * path, then builds and prepares a new one and stores it. The completion listener reports success
 * through the callback and releases that entry. Asset playback needs an attached activity to open
 * the asset descriptor. stop and a full activity detach release every player, while a
 * config-change detach leaves them in place.
 */
package app.plugin.handler

import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import app.asset.file.AssetFileOpener
import app.plugin.ActivityAwarePlugin
import app.plugin.api.AudioApi
import app.plugin.api.AudioCallback
import io.flutter.FlutterInjector
import timber.log.Timber

class AudioPlayerHandler : ActivityAwarePlugin(),AudioApi {
    /**
     * Keyed by the path string as passed in, so a file and an asset with the same text share one
     * slot.
     */
    private val players = hashMapOf<String, MediaPlayer>()

    override fun playFile(path: String, callback: AudioCallback<Void>?) {
        // Replaying the same path stops the earlier player first, so one path never holds two
        // players.
        stopAndReleasePlayer(path)
        val player = MediaPlayer()
        try {
            player.setDataSource(path)
            // A failed data source or prepare releases the new player and rethrows, so nothing is
            // stored.
            player.prepare()
        } catch (e: Exception) {
            player.release()
            throw e
        }
        player.setOnPreparedListener {
            player.start()
        }
        player.setOnCompletionListener {
            callback?.onSuccess(null)
            releasePlayer(path)
        }
        players[path] = player
    }

    /**
     * This player is never stored in players. A bad path or a failed prepare releases it and goes
     * to onError instead of throwing.
     */
    override fun getFileDuration(path: String, callback: AudioCallback<Long>?) {
        val player = MediaPlayer()
        try {
            player.setDataSource(path)
            player.prepare()
            player.setOnPreparedListener {
                callback?.onSuccess(it.duration.toLong())
                it.release()
            }
        } catch (e: Exception) {
            player.release()
            callback?.onError(e)
        }
    }

    override fun playFileAtPosition(path: String, at: Long, callback: AudioCallback<Void>?) {
        playFileAt(path, at, callback)
    }

    override fun playAsset(path: String, callback: AudioCallback<Void>?) {
        // Without an attached activity the call returns without touching any player or the
        // callback.
        val activity = getActivityOrNull() ?: return
        stopAndReleasePlayer(path)
        Timber.d("nativelog AudioPigeonImpl playAssets $path,  ${FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(path)}")
        val afd: AssetFileDescriptor = AssetFileOpener.openAssetFd(activity, path)
        val player = MediaPlayer()
        player.setDataSource(
            afd.fileDescriptor,
            afd.startOffset,
            afd.length
        )
        // The player holds its own copy of the descriptor.
        afd.close()
        player.prepare()
        player.setOnPreparedListener {
            it.start()
        }
        player.setOnCompletionListener {
            callback?.onSuccess(null)
            releasePlayer(path)
        }
        players[path] = player
    }

    override fun playAssetAtPosition(path: String, at: Long, callback: AudioCallback<Void>?) {
        playAssetAt(path, at, callback)
    }

    override fun onDetachedFromActivity() {
        super.onDetachedFromActivity()
        stop()
    }

    private fun playAssetAt(path: String, at: Long, callback: AudioCallback<Void>?) {
        stopAndReleasePlayer(path)
        // Unlike playAsset, any earlier player for path is already stopped before the
        // missing-activity return.
        val afd: AssetFileDescriptor = AssetFileOpener.openAssetFd(
            getActivityOrNull() ?: return,
            path
        )
        val player = MediaPlayer()
        player.setDataSource(
            afd.fileDescriptor,
            afd.startOffset,
            afd.length
        )
        // The player holds its own copy of the descriptor.
        afd.close()
        player.prepare()
        // API 26 and up seek with SEEK_CLOSEST on the Long position. Older versions take an Int,
        // so at is narrowed with toInt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            player.seekTo(at, MediaPlayer.SEEK_CLOSEST) //毫秒
        } else {
            player.seekTo(at.toInt()) //毫秒
        }
        // Playback here is started by the seek-complete listener rather than on prepare.
        player.setOnSeekCompleteListener {
            it.start()
        }
        player.setOnCompletionListener {
            callback?.onSuccess(null)
            releasePlayer(path)
        }
        players[path] = player
    }

    private fun playFileAt(path: String, at: Long, callback: AudioCallback<Void>?) {
        stopAndReleasePlayer(path)
        val player = MediaPlayer()
        try {
            player.setDataSource(path)
            player.prepare()
        } catch (e: Exception) {
            player.release()
            throw e
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            player.seekTo(at, MediaPlayer.SEEK_CLOSEST) //毫秒
        } else {
            player.seekTo(at.toInt()) //毫秒
        }
        player.setOnSeekCompleteListener {
            it.start()
        }
        player.setOnCompletionListener {
            callback?.onSuccess(null)
            releasePlayer(path)
        }
        players[path] = player
    }

    override fun stop() {
        players.entries.forEach {
            it.value.let { p ->
                p.stop()
                p.release()
            }
        }
        players.clear()
    }

    private fun stopAndReleasePlayer(path: String) {
        players[path]?.let {
            it.stop()
            it.release()
            players.remove(path)
        }
    }

    /**
     * Used after natural completion, so only release is called, not stop.
     */
    private fun releasePlayer(path: String) {
        players[path]?.let {
            it.release()
            players.remove(path)
        }
    }

    override fun playPackageAsset(path: String, packageName: String, callback: AudioCallback<Void>?) {
        // For example, packageName ui and path sounds/a.mp3 give packages/ui/sounds/a.mp3, which
        // is then played and keyed as an asset.
        val packagePath = "packages/$packageName/$path"
        playAsset(packagePath, callback)
    }
}
