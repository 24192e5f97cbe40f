/*
 * Supplies toolbar buttons for the text editor. createView builds an ImageButton whose width and
 * height are both the activity's buttonSize, with 10 dp padding. bindView fills that button from a
 * ToolbarItem and links the item to the view, and recycleView breaks the link. Selecting an item
 * has no effect.
 */
package app.tasks;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taldavan.circuitsafari.EditTextFileActivity;
import com.taldavan.circuitsafari.FullscreenActivity;

import app.circuit.view.SingleChoiceAdapter;

public class ImageButtonAdapter extends SingleChoiceAdapter
{

    public ImageButtonAdapter(EditTextFileActivity paramActivity, Context paramContext, FullscreenActivity.ToolbarItem[] paramArrayOfToolbarItem)
    {
        super(paramContext, paramArrayOfToolbarItem);
        activity = paramActivity;
    }

    public void bindView(View paramView, Object paramObject)
    {
        ImageView paramItem = (ImageView)paramView;
        FullscreenActivity.ToolbarItem paramObject1 = (FullscreenActivity.ToolbarItem)paramObject;
        paramItem.setImageBitmap(paramObject1.createBitmap());
        // 0 is View.VISIBLE and 4 is View.INVISIBLE, so a hidden item still takes up its slot in
        // the row.
        paramItem.setVisibility(paramObject1.visible ? 0 : 4);
        paramItem.setOnTouchListener(paramObject1.touchListener);
        // The item keeps a reference to the view now showing it; recycleView sets this back to
        // null when the view is released.
        paramObject1.imageView = paramItem;
    }

    ;

    public View createView()
    {
        // Built with the editor activity as its context, not with the context given to the
        // constructor.
        ImageView localImageView = new ImageButton(activity);
        // Unit 1 is COMPLEX_UNIT_DIP: 10 dp converted to pixels and rounded, e.g. 20 px at density
        // 2.0 or 26 px at 2.625.
        int i = Math.round(TypedValue.applyDimension(1, 10.0F, activity.getResources().getDisplayMetrics()));
        localImageView.setLayoutParams(new LinearLayout.LayoutParams(activity.buttonSize, activity.buttonSize));
        localImageView.setPadding(i, i, i, i);
        localImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        localImageView.setAdjustViewBounds(true);
        return localImageView;
    }

    /**
     * Selection does nothing; a button acts through its item's touch listener, set in bindView.
     */
    public void onItemSelected(int paramInt)
    {
    }

    /**
     * Only clears the item's link to the view; the view itself is not changed.
     */
    public void recycleView(View paramView, Object paramObject)
    {
        ImageView localImageView = (ImageView)paramView;
        ((FullscreenActivity.ToolbarItem)paramObject).imageView = null;
    }

    ;

    public final EditTextFileActivity activity;
}
