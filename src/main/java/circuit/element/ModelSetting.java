/*
 * Exposes a BJT model's capacitance potential as a double-valued part property, reading and
 * writing the field on whatever model BjtModel.modelOf returns for the part.
 */
package circuit.element;

public final class ModelSetting extends DoubleDefaultProperty{
  public ModelSetting(String name,String fileName,double _defaultValue,String text){ super(name,fileName,_defaultValue,text); }
  @Override
  public Quantity getValue(Part part){
      BjtModel model=BjtModel.modelOf(part);
      return model.capacitancePotential;
  }
  @Override
  public void setValue(Part part,Quantity amt){
      BjtModel model=BjtModel.modelOf(part);
      model.capacitancePotential=amt;
  }
}
