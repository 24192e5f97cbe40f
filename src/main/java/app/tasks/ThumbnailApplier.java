/*
 * Delivers a loaded icon to a cache entry. It stores the icon, applies it to every view queued
 * while loading, and then empties the queue.
 */
package app.tasks;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.taldavan.circuitsafari.DriveFilePickerActivity;

import java.util.HashSet;

public final class ThumbnailApplier implements Runnable {
  public final DriveFilePickerActivity.ItemCache holder;
  public final Drawable drawable;

  @Override
  public void run() {
    final Drawable currentDrawable = holder.icon = drawable;
    for (View view : holder.views) {
      view.setBackground(currentDrawable);
    }
    // A fresh set replaces the queue, and later rows find the stored icon, so they no longer
    // queue.
    holder.views = new HashSet();
  }

  public ThumbnailApplier(DriveFilePickerActivity.ItemCache holder, Drawable drawable) {
    this.holder = holder;
    this.drawable = drawable;
  }
}
