/*
 * Implements SingleChoiceAdapter.SelectionCallback but only stores the SelectExampleActivity it
 * was created for; it overrides no methods here.
 */
package app.tasks;

import app.circuit.view.SingleChoiceAdapter;
import com.taldavan.circuitsafari.SelectExampleActivity;

public class ExampleSelectionListener implements SingleChoiceAdapter.SelectionCallback {
    public final SelectExampleActivity activity;

    public ExampleSelectionListener(SelectExampleActivity selectExampleActivity) {
        this.activity = selectExampleActivity;
    }
}
