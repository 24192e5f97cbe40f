package app.circuit.element;

/**
 * No members. Implementing it only tags a class as a meter.
 */
public interface MeterMarker
{
  // Marker interface for meter elements
  //----------------------------------------------------------------------------
}
