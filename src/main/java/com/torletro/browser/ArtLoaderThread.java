package com.torletro.browser;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.torletro.ads.RequestQueue;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapUtil;

/**
 * Decodes the music list's album art one at a time, off the UI thread, into the adapter's cache.
 * Art queued with updateUi is shown on its row, if the row still shows that group. The newest
 * request goes first; interrupt() ends the thread.
 */
final class ArtLoaderThread extends Thread {
    private static final String TAG = "ArtLoaderThread";

    /** An album's art to decode, for the group at groupIndex. */
    private static final class Art {
        String path;
        int groupIndex;
        boolean updateUi;
    }

    final MusicListAdapter adapter;
    private volatile boolean running = true;
    private final RequestQueue queue = new RequestQueue();

    ArtLoaderThread(MusicListAdapter adapter) {
        this.adapter = adapter;
    }

    final void queueArt(String path, int groupIndex, boolean updateUi) {
        if (path == null || path.length() <= 0)
            return;
        Art art = new Art();
        art.path = path;
        art.groupIndex = groupIndex;
        art.updateUi = updateUi;
        synchronized (queue) {
            queue.put(path, art);
            queue.notify();
        }
    }

    @Override
    public final void run() {
        Thread.currentThread().setName("ArtLoaderThread for ListView");
        while (running) {
            Art art;
            synchronized (queue) {
                while (queue.size() <= 0 && running) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                art = (Art) queue.poll();
            }
            if (!running || art == null)
                continue;

            int size = adapter.host.getResources().getInteger(R.integer.browser_music_list_decode_size);
            final Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(adapter.host, art.path, size, size);
            if (bitmap == null)
                continue;
            if (!running) {
                bitmap.recycle();
                break;
            }
            adapter.imageCache.put(art.path, bitmap);
            Log.d(TAG, "art: " + art.path + " group " + art.groupIndex);

            if (art.updateUi) {
                final int group = art.groupIndex;
                adapter.host.runOnUiThread(new Runnable() {
                    public void run() {
                        int child = adapter.getChildIndex(group);
                        View row = child < 0 ? null : adapter.listView.getChildAt(child);
                        Object tag = row == null ? null : row.getTag();
                        if (!(tag instanceof RowHolder) || ((RowHolder) tag).position != group || bitmap.isRecycled())
                            return;
                        RowHolder holder = (RowHolder) tag;
                        holder.bitmap = bitmap;
                        holder.artwork.setImageBitmap(bitmap);
                        holder.artworkDefault.setVisibility(View.INVISIBLE);
                        holder.artwork.setVisibility(View.VISIBLE);
                        AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
                        anim.setDuration(400);
                        holder.artwork.startAnimation(anim);
                    }
                });
            }
        }
    }

    @Override
    public final void interrupt() {
        running = false;
        synchronized (queue) {
            queue.clear();
            queue.notifyAll();
        }
        super.interrupt();
    }
}
