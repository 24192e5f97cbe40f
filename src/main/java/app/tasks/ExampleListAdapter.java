/*
 * List adapter for the example picker. DriveFilePickerActivity.createFileRow builds each row,
 * which is then filled with a file name, that file's description from the activity and an icon
 * chosen by file extension. Selecting a row writes the chosen name into the activity and enables
 * its OK button.
 */
package app.tasks;

import android.content.Context;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import app.circuit.view.SingleChoiceAdapter;
import com.taldavan.circuitsafari.DriveFilePickerActivity;
import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SelectExampleActivity;
import com.taldavan.circuitsafari.SymbolPickerActivity;

import java.util.Locale;

public class ExampleListAdapter extends SingleChoiceAdapter {
    public final SelectExampleActivity activity;

    @Override
    public void bindView(View view, Object obj) {
        String str = (String) obj;

        // In the row, the root's child 0 holds an icon container (child 0) and a text column
        // (child 1) with name and description views.
        SymbolPickerActivity.CheckableLayout checkableLayout = (SymbolPickerActivity.CheckableLayout) ((SymbolPickerActivity.CheckableLayout) view).getChildAt(0);
        // Matching ignores case, so "Adder.LCS" counts as a circuit and gets the launcher icon;
        // any other name gets more40.
        boolean isCircuit = str.toLowerCase(Locale.ENGLISH).endsWith(".lcs") || str.toLowerCase(Locale.ENGLISH).endsWith(".lca");
        ((SymbolPickerActivity.CheckableLayout) checkableLayout.getChildAt(0)).getChildAt(0).setBackgroundResource(isCircuit ? R.mipmap.ic_circuitsafari_launcher_round : R.drawable.more40);

        LinearLayout linearLayout = (SymbolPickerActivity.CheckableLayout) checkableLayout.getChildAt(1);
        ((CheckedTextView) linearLayout.getChildAt(0)).setText(str);

        String str2 = this.activity.descriptions.get(str);
        // A missing or empty description is shown as an empty second line, so a reused row never
        // keeps the previous item's text.
        if (str2 == null || str2.isEmpty()) {
            str2 = "";
        }
        ((CheckedTextView) linearLayout.getChildAt(1)).setText(str2);
    }

    @Override
    public View createView() {
        return DriveFilePickerActivity.createFileRow(this.activity);
    }

    public ExampleListAdapter(SelectExampleActivity selectExampleActivity, Context context, String[] strArr) {
        super(context, strArr);
        this.activity = selectExampleActivity;
    }

    @Override
    public void onItemSelected(int i) {
        // -1 means no row is selected, and then the earlier choice and the OK button's state are
        // left as they are. Position i indexes the activity's filteredFiles, so that list must
        // stay in the same order as this adapter's items.
        if (i != -1) {
            SelectExampleActivity selectExampleActivity = this.activity;
            selectExampleActivity.selectedFileName = selectExampleActivity.filteredFiles.get(i);
            selectExampleActivity.findViewById(R.id.ok_button).setEnabled(true);
        }
    }
}
