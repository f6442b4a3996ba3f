/*
 * Shows one row per Sonos device and keeps each row live: every bind subscribes to the
 * repository's transport-state, position-info and volume streams and updates the row's views on
 * the main thread. Play, pause, skip and volume-drag events go back to the same repository for the
 * bound device. Each holder owns a CompositeDisposable of its row's subscriptions, nested inside
 * an adapter-wide one. Rebinding a holder disposes only that row's old streams, while detach or
 * clear() disposes every row's. Stream errors go to small logger objects, some of which use this
 * class's log tag.
 */
package com.renrilin.advantage.launcher.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.sonos.Sonos
import com.renrilin.advantage.sonos.SonosRepository
import com.renrilin.advantage.sonos.TransportState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.java.KoinJavaComponent
import timber.log.Timber
import java.util.ArrayList

/**
 * RecyclerView adapter that shows Sonos devices with playback controls,
 * track info, album art and volume.
 */
class SonosDeviceAdapter(context: Context?, private val layoutResId: Int) :
    RecyclerView.Adapter<SonosDeviceAdapter.SonosViewHolder>() {
    /**
     * Null until setDevices runs; a null list and an empty list both give zero rows.
     */
    private var devices: MutableList<Sonos>? = null
    /**
     * Resolved from Koin once at construction; every stream and command below goes through this
     * repository.
     */
    private val sonosManager: SonosRepository = KoinJavaComponent.get<SonosRepository>(SonosRepository::class.java)
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Parent of every holder's bindDisposables; clear() disposes them but leaves this container
     * usable, so later binds can still add to it.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Subscriptions are grouped per holder under the adapter, so they last until the holder is
     * bound again, the adapter detaches or clear() runs.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Detaching disposes every row's streams; a row gets new subscriptions only when it is
        // bound again.
        super.onDetachedFromRecyclerView(recyclerView)
        Timber.d("detached from recycler view")

        // Clean up all Rx subscriptions
        disposables.clear()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SonosViewHolder {
        val view = inflater.inflate(layoutResId, parent, false)
        return SonosViewHolder(view)
    }

    /** Replace the device list and refresh the UI. */
    fun setDevices(list: MutableList<Sonos>?) {
        this.devices =
            list?.let { ArrayList(it) } // defensive copy
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = devices?.size ?: 0

    /** Clear & disconnect everything. */
    fun clear() {
        disposables.clear()
        devices = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Looks up each row view once when the holder is created; onBindViewHolder reuses these
     * references for whichever device the holder is bound to.
     */
    inner class SonosViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = itemView.findViewById(R.id.tvSonosName)
        val categoryView: TextView = itemView.findViewById(R.id.tvCategory)
        val artistView: TextView = itemView.findViewById(R.id.tvSonosArtist)
        val playButton: Button = itemView.findViewById(R.id.btnPlay)
        val stopButton: Button = itemView.findViewById(R.id.btnStop)
        val nextButton: Button = itemView.findViewById(R.id.btnNext)
        val rewindButton: Button = itemView.findViewById(R.id.btnRewind)
        val playImage: ImageView = itemView.findViewById(R.id.btnPlayImage)
        val pauseImage: ImageView = itemView.findViewById(R.id.btnPauseImage)


        val appIconView: ImageView = itemView.findViewById(R.id.imgAppIcon)
        val volumeBar: SeekBar = itemView.findViewById(R.id.sbVolume)
        /**
         * Replaced on every bind, because a disposed CompositeDisposable disposes anything added
         * to it afterwards.
         */
        var bindDisposables: CompositeDisposable = CompositeDisposable()

        init {
            volumeBar.progress = 0
            // incrementProgressBy adds 2 to the current progress, so with the default maximum of
            // 100 the bar shows 2 until the first volume value or drag.
            volumeBar.incrementProgressBy(2)
            volumeBar.max = 100
        }
    }

    /**
     * Playing state: the stop button and pause image are shown; INVISIBLE rather than GONE keeps
     * the hidden views' layout space.
     */
    private fun showStopButtons(holder: SonosViewHolder) {
        holder.playButton.visibility = View.INVISIBLE
        holder.playImage.visibility = View.INVISIBLE
        holder.stopButton.visibility = View.VISIBLE
        holder.pauseImage.visibility = View.VISIBLE
    }

    private fun showPlayButtons(holder: SonosViewHolder) {
        holder.playButton.visibility = View.VISIBLE
        holder.playImage.visibility = View.VISIBLE
        holder.stopButton.visibility = View.INVISIBLE
        holder.pauseImage.visibility = View.INVISIBLE
    }

    override fun onBindViewHolder(holder: SonosViewHolder, position: Int) {

        // CompositeDisposable.remove disposes what it removes, so a recycled holder stops
        // receiving the previous device's updates before the new composite is registered for
        // adapter-wide clearing.
        disposables.remove(holder.bindDisposables)
        holder.bindDisposables = CompositeDisposable()
        disposables.add(holder.bindDisposables)
        // With a null list this yields null and the row falls to the Empty branch.
        val device: Sonos? = devices?.get(position)
        if (device != null) {
            val title = device.roomName
            holder.titleView.text = title

            val playbackStateObservable = sonosManager.observeTransportState(device)
            // distinctUntilChanged drops repeated states, and observeOn moves emissions to the
            // main thread before the logger and the views see them.
            val playback = playbackStateObservable
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext{ state -> PlaybackStatusLogger.logStatus(state) }

            // Only PLAYING, STOPPED and PAUSED_PLAYBACK change the buttons; any other state leaves
            // them as they are. An error ends this stream, so after logging, the buttons follow
            // only clicks until the next bind.
            val playbackDisposable =
                playback.subscribe(
                    { status ->
                        if (status == TransportState.PLAYING) {
                            showStopButtons(holder)
                        } else if ((status == TransportState.STOPPED) || (status == TransportState.PAUSED_PLAYBACK)) {
                            showPlayButtons(holder)
                        }
                    },
                    { error ->
                        PlaybackStatusErrorLogger.invoke(error)
                    }
                )
            holder.bindDisposables.add(playbackDisposable)

            // Buttons flip at once without waiting for the state stream; a later distinct state
            // from the stream overrides them.
            holder.playButton.setOnClickListener {
                sonosManager.play(device)
                showStopButtons(holder)
            }
            holder.stopButton.setOnClickListener {
                sonosManager.pause(device)
                showPlayButtons(holder)
            }
            // Skips change no views here; the new title, artist and art arrive through the
            // position-info streams.
            holder.nextButton.setOnClickListener {
                sonosManager.skipToNext(device)
            }
            holder.rewindButton.setOnClickListener {
                sonosManager.skipToPrevious(device)
            }

            // Title, artist and album art all come from the position info
            val positionInfoObservable = sonosManager.observePositionInfo(device)
            val titleDisposable =
                positionInfoObservable.map{ p -> p.title }
                    .distinctUntilChanged()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { title ->
                            if (title.isEmpty()) {
                                // An empty title shows a placeholder instead of a blank line.
                                holder.categoryView.text = "No music selected"
                            } else {
                                holder.categoryView.text = title
                            }
                        },
                        { error ->
                            TitleErrorLogger.invoke(error)
                        }
                    )
            holder.bindDisposables.add(titleDisposable)

            // Unlike the title, an empty creator is shown as it is, leaving the artist line blank.
            val artistDisposable =
                positionInfoObservable.map{ p -> p.creator }
                    .distinctUntilChanged()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { info ->
                            holder.artistView.text = info
                        },
                        { error ->
                            CreatorErrorLogger.invoke(error)
                        }
                    )
            holder.bindDisposables.add(artistDisposable)

            // observeOn(io) before switchMap keeps the art fetch off the main thread. switchMap
            // drops a fetch still running when a new URI arrives, so an older picture cannot
            // replace a newer one. Any error ends this stream for the current bind.
            val imageDisposable =
                positionInfoObservable.map{ p -> p.albumArtUri }
                    .distinctUntilChanged()
                    .observeOn(Schedulers.io())
                    .switchMap { url -> sonosManager.getAlbumArt(device, url!!) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { bitmap -> holder.appIconView.setImageBitmap(bitmap) },
                        { error ->
                            ArtworkErrorLogger.invoke(error)
                        }
                    )
            holder.bindDisposables.add(imageDisposable)

            val volumeObservable = sonosManager.observeVolume(device)
            // Updates written here reach the seek listener as non-user changes, which only update
            // its stored value.
            val progressDisplay = volumeObservable
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { progress -> holder.volumeBar.progress = progress!! },
                    { error -> ProgressErrorLogger.invoke(error) }
                )
            holder.bindDisposables.add(progressDisplay)

            val seekListener =
                object : SeekBar.OnSeekBarChangeListener {
                    private var progressValue = 0
                    fun getProgress(): Int {
                        return progressValue
                    }

                    fun setProgress(value: Int) {
                        progressValue = value
                    }

                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean,
                    ) {
                        // round down to an even volume step; a change the speaker reported is not sent back
                        progressValue = progress / 2 * 2
                        // Dragging to 37 sends 36, and dragging to 1 sends 0. Each user move sends
                        // its own setVolume call, with no throttling here.
                        if (fromUser) sonosManager.setVolume(device, progressValue)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                }
            // Replacing the listener on each bind, like the click listeners above, makes a
            // recycled row control the newly bound device.
            holder.volumeBar.setOnSeekBarChangeListener(seekListener)
        } else {
            // Only the title is set; the other views keep what an earlier bind left, while that
            // bind's streams were already disposed at the start.
            holder.titleView.text = "Empty"
        }
    }


    companion object {
        private val TAG = SonosDeviceAdapter::class.java.simpleName

        /**
         * Exposes the private tag so logger objects can tag their output with this class's simple
         * name.
         */
        fun getLogTag(): String {
            return TAG
        }
    }


}
