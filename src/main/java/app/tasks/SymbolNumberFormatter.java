/*
 * Label source that gives each index its decimal text, so 12 becomes "12", and always reports that
 * it is ready.
 */
package app.tasks;

import app.drawing.layout.LabelSource;

import com.taldavan.circuitsafari.SymbolPickerActivity;

public class SymbolNumberFormatter implements LabelSource {
  @Override
  public String labelFor(int i) {
    return Integer.toString(i);
  }

  @Override
  public boolean isReady() {
    return true;
  }

  public SymbolNumberFormatter(SymbolPickerActivity a) {

  }
}
