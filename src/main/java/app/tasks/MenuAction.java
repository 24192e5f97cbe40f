/*
 * A toolbar item for the text editor. After the base item's handling, it opens a popup menu built
 * from text_editor_menu and anchored to the image view of the activity's menuAction item. The
 * activity's OverflowMenuListener handles the menu clicks.
 */
package app.tasks;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.R;

import java.util.Objects;

public class MenuAction extends FullscreenActivity.ToolbarItem {
    public final EditTextFileActivity activity;

    public MenuAction(EditTextFileActivity editTextFileActivity, Activity activity, int id, String title) {
        super(activity, id, title);
        this.activity = editTextFileActivity;
    }

    @Override
    public void onSelected() {
        // The base handling runs before the popup is built.
        super.onSelected();
        EditTextFileActivity editTextFileActivity = this.activity;
        ImageView imageView = editTextFileActivity.menuAction.imageView;
        Objects.requireNonNull(editTextFileActivity);
        PopupMenu popupMenu = new PopupMenu(editTextFileActivity, imageView);
        popupMenu.getMenuInflater().inflate(R.menu.text_editor_menu, popupMenu.getMenu());
        // The listener is an inner class of the activity, so it is bound to this activity
        // instance.
        popupMenu.setOnMenuItemClickListener(editTextFileActivity.new OverflowMenuListener());
        popupMenu.show();
    }
}
