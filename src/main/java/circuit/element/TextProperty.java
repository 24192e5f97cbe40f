/*
 * ChoiceParam for free text with an empty default and no preset options. The constructor passes
 * name and prompt to the parent with that empty default.
 */
package circuit.element;

import java.util.ArrayList;
import java.util.List;

public abstract class TextProperty extends ChoiceParam {
  public TextProperty(final String name, final String prompt, final String placeHolder) {
    super(name, "", prompt);
  }
  public List<String> getOptions(final Part c) {
    return new ArrayList<>();
  }
}
