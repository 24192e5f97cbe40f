/*
 * Supplies AbstractSource with a voltage-source element whose defaults are already applied, and
 * reports false from isCurrentSource() so the battery and function-generator shapes can apply. For
 * each of the four source modes it returns a matching caption and encyclopedia article link.
 */
package app.circuit.parts;

/**
 * Models a voltage source.
 */
public class VoltageSourceComponent extends AbstractSource
  {

  /**
   * Creates a new voltage source.
   */
  public VoltageSourceComponent()
    {
    super(createSource());
    }

  /**
   * Static because it runs before the superclass constructor; defaults are applied before the
   * element is handed over.
   */
  private static circuit.element.Part createSource()
    {
    circuit.element.Part source = new circuit.element.VoltageSource2();
    source.applyDefaults();
    return source;
    }

  @Override
  public String getComponentName()
    {
    return "VoltageSource";
    }

  @Override
  public boolean isCurrentSource()
    {
    // Returns a constant, which is needed because AbstractSource's constructor calls it before
    // this class is initialised.
    return false;
    }

  @Override
  public String getDisplayValue()
    {
    // The caption and the link cover the same four modes; any other mode throws AssertionError.
    switch (((circuit.element.IndependentSource)elementData).mode)
      {
      case INDEPENDENT_SOURCE :
        return "Independent source on Wikipedia";
      case FUNCTION_GENERATOR :
        return "Function generator on Wikipedia";
      case SWEEP_GENERATOR :
        return "Sweep generator on Wikipedia";
      case BEHAVIORAL_SOURCE :
        return "Behaviorial source on Wikipedia";
      default :
        throw new AssertionError();
      }
    }

  @Override
  public String getWikiUrl()
    {
    switch (((circuit.element.IndependentSource)elementData).mode)
      {
      case INDEPENDENT_SOURCE :
        return "https://en.wikipedia.org/wiki/Voltage_source";
      case FUNCTION_GENERATOR :
        return "https://en.wikipedia.org/wiki/Function_generator";
      case SWEEP_GENERATOR :
        return "https://en.wikipedia.org/wiki/Sweep_generator";
      case BEHAVIORAL_SOURCE :
        return "https://en.wikipedia.org/wiki/Dependent_source";
      default :
        throw new AssertionError();
      }
    }
  }
