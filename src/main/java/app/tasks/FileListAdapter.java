/*
 * Builds and fills the rows of a single-choice list of Drive file items. createView wraps a file
 * row in a NoCheckSymbolItem frame. bindView walks that row's fixed child layout to set the check
 * mark, a touch handler, an icon, the name and a summary line. activity.thumbnailCache shares
 * remote icons by URL, so each URL gets at most one loader thread.
 */
package app.tasks;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SymbolPickerActivity;

import app.util.PreconditionUtils;
import app.circuit.view.SingleChoiceAdapter;

import java.util.Date;
import java.util.Locale;

public class FileListAdapter extends SingleChoiceAdapter {
  public final DriveFilePickerActivity activity;
  @Override
  public View createView() {
    // bindView later reads this row back as child 0 of the frame.
    SymbolPickerActivity.CheckableLayout view = DriveFilePickerActivity.createFileRow(activity);

    LinearLayout touchFrame = new NoCheckSymbolItem(this, activity);
    touchFrame.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    touchFrame.addView(view);

    return touchFrame;
  }

  @Override
  public void onItemSelected(int position) {
    // Only -1 is accepted, and any real position fails with an AssertionError.
    if (position != -1) {
      throw new AssertionError();
    }
  }

  @Override
  public void bindView(View view, Object item) {
    SymbolPickerActivity.CheckableLayout touchFrame = (SymbolPickerActivity.CheckableLayout) view;

    final DriveFilePickerActivity.DriveFileItem file = (DriveFilePickerActivity.DriveFileItem) item;
    // Folders never get the app icon, and the extension test ignores case, so "Amp.LCS" counts.
    boolean fileBasedIcon = !file.mimeType.equals("application/vnd.google-apps.folder")
        && (file.name.toLowerCase(Locale.ENGLISH).endsWith(".lcs") || file.name.
        toLowerCase(Locale.ENGLISH).endsWith(".lca"));
    PreconditionUtils.checkRow(touchFrame != null);
    file.checkView = (SymbolPickerActivity.CheckableLayout) touchFrame.getChildAt(0);
    PreconditionUtils.checkCheckView(file.checkView != null);
    file.checkView.setChecked(file.selected);
    // Each bind gets a new handler, so a reused row answers for the item it currently shows.
    DriveFilePickerActivity.TouchHandler touchHandler = activity.new TouchHandler();
    touchHandler.item = file;
    file.checkView.setOnTouchListener(touchHandler);

    PreconditionUtils.checkContent(file.checkView.getChildAt(0) != null);
    PreconditionUtils.checkIconRow(
        ((SymbolPickerActivity.CheckableLayout) file.checkView.getChildAt(0)).getChildAt(0) != null);

    // The thumbnail sits three levels down: row, then content, then icon row, then thumbnail.
    View thumbnailBox =
        ((SymbolPickerActivity.CheckableLayout) ((SymbolPickerActivity.CheckableLayout) file.checkView.getChildAt(
            0)).getChildAt(0)).getChildAt(0);
    PreconditionUtils.checkThumbnail(thumbnailBox != null);
    if (fileBasedIcon) {
      thumbnailBox.setBackgroundResource(R.mipmap.ic_circuitsafari_launcher_round);
    } else if (!file.mimeType.equals("application/vnd.google-apps.folder")) {
      String url = file.iconLink;
      PreconditionUtils.check(activity.thumbnailCache != null);

      DriveFilePickerActivity.ItemCache holder = activity.thumbnailCache.get(url);
      // This is the first row for the URL. It shows a placeholder, records the view and starts one
      // loader. The cache entry is stored before the thread starts, so later rows with the same
      // URL queue up and do not load again.
      if (holder == null) {
        thumbnailBox.setBackgroundResource(R.drawable.more40);
        holder = activity.new ItemCache();
        holder.views.add(thumbnailBox);
        PreconditionUtils.checkCondition(activity.thumbnailCache != null);
        activity.thumbnailCache.put(url, holder);
        ImageLoadTask loader = new ImageLoadTask(this, url, holder);
        new Thread(loader).start();
      } else if (holder.icon != null) {
        thumbnailBox.setBackground(holder.icon);
      } else {
        thumbnailBox.setBackgroundResource(R.drawable.more40);
        PreconditionUtils.assertState(holder.views != null);
        holder.views.add(thumbnailBox);
      }
    } else {
      thumbnailBox.setBackgroundResource(R.drawable.folder);
    }

    // The text column is child 1 of the content, beside the icon row, and holds the name and then
    // the summary.
    LinearLayout layout = (SymbolPickerActivity.CheckableLayout)
        ((SymbolPickerActivity.CheckableLayout) file.checkView.getChildAt(0)).getChildAt(1);
    PreconditionUtils.checkTrue(layout != null);

    TextUtil.check(layout.getChildAt(0) != null);

    CheckedTextView nameView = (CheckedTextView) layout.getChildAt(0);
    nameView.setText(file.name);

    PreconditionUtils.checkSummaryView(layout.getChildAt(1) != null);

    CheckedTextView descriptionSummaryView = (CheckedTextView) layout.getChildAt(1);

    PreconditionUtils.checkDescription(file.description != null);
    // today's files show only the time, older ones the date
    String stateBaseCheckpoint = (file.description.isEmpty() ? "" : file.description + "\n") +
        (DriveFilePickerActivity.dayFormat.format(file.modifiedTime)
            .equals(DriveFilePickerActivity.dayFormat.format(new Date().getTime()))
            ? DriveFilePickerActivity.timeFormat : DriveFilePickerActivity.dateFormat).format(file.modifiedTime);
    // With description "RC filter" the text is "RC filter", a line break, then the time or date.
    // An empty description gives only the time or date, with no blank line.
    descriptionSummaryView.setText(stateBaseCheckpoint);
  }

  public FileListAdapter(DriveFilePickerActivity activity, Context context,
      DriveFilePickerActivity.DriveFileItem[] files) {
    super(context, files);
    this.activity = activity;
  }
}
