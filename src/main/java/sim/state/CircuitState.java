/*
 * Holds a parsed netlist's analysis commands, parameters, functions, measurement records and
 * per-analysis result tables, along with the subcircuit instances it defines, and carries part of
 * that across an Android Parcel. writeToParcel and the Parcel constructor walk the same sequence:
 * file name, loaded flag, title, thirteen result maps in a fixed order, then each instance's name,
 * label style and comment. Only result text crosses the parcel, so reading parses each value
 * again. When a load is pending, loadExample reads a bundled example circuit into the instance
 * named by the upper-cased file name and recompiles it.
 */
package sim.state;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.PreconditionUtils;
import app.automaton.SubcircuitModel;
import app.circuit.editor.CircuitParser;
import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.SubcircuitElement;
import app.expr.Expression;
import app.expr.Expression2;
import app.expr.Lambda;
import app.expr.NumberLiteral;
import app.expr.NumericSyntaxError;
import app.expr.ParseException;
import app.expr.ExpressionParser;
import app.expr.Tokenizer;
import circuit.element.Quantity;

import com.taldavan.circuitsafari.FullscreenActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CircuitState implements Parcelable {
   public static class AcCommand {
      public SweepScale logKind;
      public NumberLiteral points;
      public NumberLiteral start;
      public NumberLiteral stop;

      @Override
      public String toString() {
         String str;
         // Example: DECADE with start "1", stop "1k" and points "10" gives ".ac DEC 1 1k 10"; each
         // literal's text is copied as written.
         switch(logKind) {
            case LINEAR -> str="LIN";
            case DECADE -> str="DEC";
            case OCTAVE -> str="OCT";
            default -> throw new AssertionError();
         }
         return ".ac " + str + " " + this.start.text + " " + this.stop.text + " " + this.points.text;
      }
   }

   public static class TranCommand {
      /**
       * Each literal starts as empty text with value NaN; toString treats empty text as unset.
       */
      public NumberLiteral step = new NumberLiteral("", Double.NaN);
      public NumberLiteral stop = new NumberLiteral("", Double.NaN);
      public NumberLiteral start = new NumberLiteral("", Double.NaN);
      public NumberLiteral maxStep = new NumberLiteral("", Double.NaN);
      public boolean useInitialConditions;

      @Override
      public String toString() {
         String str = this.start.text;
         double value = this.start.value;
         // An empty start is written as "0" and counts as 0 in the step bound below.
         if (str.equals("")) {
            str = "0";
            value = 0.0d;
         }
         String str2 = this.maxStep.text;
         if (str2.equals("")) {
            // With no maxStep, uses step when it is at most a fiftieth of the span, else that
            // fiftieth: stop 0.01, start 0 and step 0.001 give 0.0002, and since 0.001 > 0.0002
            // "2.0E-4" is written. A NaN step fails the test, so the fiftieth is written.
            double d2 = (this.stop.value - value) / 50.0d;
            NumberLiteral stepValue = this.step;
            double stepVal = stepValue.value;
                  if (stepVal <= d2) str2 = stepValue.text;
                  else str2 = Double.toString(d2);
               }
         return ".tran " + this.step.text + " " + this.stop.text + " " + str + " " + str2 + (this.useInitialConditions ? " UIC" : "");
      }
   }

   public static class SweepSpec {
      public String parameterName;
      public String type;
      public NumberLiteral start;
      public NumberLiteral stop;
      public NumberLiteral increment;
      /** The swept part's reference designator when no parameter is swept. */
      public String referenceDesignator;
      public List<NumberLiteral> values = new ArrayList();
   }

   public boolean pendingLoad;
   public String fileName;
   public boolean loaded;
   public String title;
   public TranCommand tranCommand;
   public AcCommand acCommand;
   public SweepSpec sweepSpec;
   public SweepSpec measureSpec;
   public Map<String, Expression> params=new HashMap<>();
   /**
    * formals and stringFormals keep insertion order; params and stringParams do not.
    */
   public Map<String, Quantity> formals=new LinkedHashMap<>();
   public Map<String, Expression2> stringParams=new HashMap<>();
   public Map<String, Expression2> stringFormals=new LinkedHashMap<>();
   public Map<String, StringListPair> stringLists=new HashMap<>();
   public Map<String, Object> options=new HashMap<>();
   /**
    * Each map goes from a name to a table of named quantities; the thirteen maps from here to
    * fourierResults are the ones written to and read from the parcel.
    */
   public Map<String, Map<String, Quantity>> dcSweeps=new HashMap<>();
   public Map<String, Map<String, Quantity>> acSweeps=new HashMap<>();
   public Map<String, Map<String, Quantity>> tranSweeps=new HashMap<>();
   public Map<String, Map<String, Quantity>> noiseSweeps=new HashMap<>();
   public Map<String, Map<String, Quantity>> distortionSweeps=new HashMap<>();
   public Map<String, Map<String, Quantity>> opResults=new HashMap<>();
   public Map<String, Map<String, Quantity>> transientResults=new HashMap<>();
   public Map<String, Map<String, Quantity>> measureResults=new HashMap<>();
   public Map<String, Map<String, Quantity>> dcResults=new HashMap<>();
   public Map<String, Map<String, Quantity>> acResults=new HashMap<>();
   public Map<String, Map<String, Quantity>> noiseResults=new HashMap<>();
   public Map<String, Map<String, Quantity>> distortionResults=new HashMap<>();
   public Map<String, Map<String, Quantity>> fourierResults=new HashMap<>();
   public List<ElementRecord> opRecords=new ArrayList<>();
   public List<ElementRecord> dcRecords=new ArrayList<>();
   public List<ElementRecord> acRecords=new ArrayList<>();
   public List<ElementRecord> tranRecords=new ArrayList<>();
   public List<ElementRecord> allRecords=new ArrayList<>();
   public boolean dumpFlag;
   public boolean printFlag;
   /** True when the netlist holds an .op command. */
   public boolean hasOp;
   /** True when the netlist holds a .tune command. */
   public boolean hasTune;
   /** The .func definitions, by upper-case name. */
   public Map<String, Lambda> functions = new HashMap<>();
   /** Messages for the lines that could not be read, each naming its file and line. */
   public List<String> errors = new ArrayList<>();
   /**
    * Insertion order fixes the order in which instances are parcelled. get throws AssertionError
    * for any key that is not a String instead of returning null.
    */
   public Map<String, AbstractSimulatedPart> instances = new LinkedHashMap<String, AbstractSimulatedPart>() {
      @Override
      public AbstractSimulatedPart get(Object key) {
         if (!(key instanceof String)) {
            throw new AssertionError();
         }
         else return super.get(key);
      }
   };
   public void addInstance(String name, AbstractSimulatedPart subcircuitElement) {
      // Replaces any instance already held under the same name.
      instances.put(name, subcircuitElement);
   }
   public enum EdgeType {
      CROSS, CROSS_LAST, FALL, FALL_LAST, RISE, RISE_LAST;
   }
   public enum MeasureCondition {
      AT, WHEN;
   }
   public enum MeasureTarget {
      END, TO_VALUE, TRIGGER2;
   }
   public static class MeasureTrigger {
      public Expression lhs;
      public Expression rhs;
      public EdgeType edge;
      public int count;
      public Expression value;
      public Expression delay;
   }
   public enum AnalysisType {
      OP, DC,AC,TRAN,ALL;
   }
   public enum MeasureFrom {
      BEGINNING, FROM_VALUE, TRIGGER;
   }
   public enum SweepScale {
      LINEAR, OCTAVE, DECADE;
   }
   public enum MeasureFunction {
      ABSCISSA_VALUE, ORDINATE_VALUE, ABSCISSA_DISTANCE, DERIV, EVALUATE_AFTER_SIMULATION, AVG, MAX, MIN, PP, RMS, INTEG;
   }
   /**
    * One measurement entry: the analysis it reads, the function applied, its expression and name,
    * and its trigger and target conditions.
    */
   public static class ElementRecord {
      public AnalysisType analysis;
      public MeasureFunction function;
      public Expression expression;
      public String name;
      public MeasureTrigger trigger;
      public MeasureTrigger target;
   }
   /**
    * Reads in exactly the order writeToParcel writes; pendingLoad and the maps and lists that are
    * not parcelled keep their defaults.
    */
   public CircuitState(Parcel parcel) {
      String readString = parcel.readString();
      this.fileName = readString;
      this.loaded = parcel.readInt() != 0;

      this.title = parcel.readString();
      readResultMap(parcel, this.dcSweeps);
      readResultMap(parcel, this.acSweeps);
      readResultMap(parcel, this.tranSweeps);
      readResultMap(parcel, this.noiseSweeps);
      readResultMap(parcel, this.distortionSweeps);
      readResultMap(parcel, this.opResults);
      readResultMap(parcel, this.transientResults);
      readResultMap(parcel, this.measureResults);
      readResultMap(parcel, this.dcResults);
      readResultMap(parcel, this.acResults);
      readResultMap(parcel, this.noiseResults);
      readResultMap(parcel, this.distortionResults);
      readResultMap(parcel, this.fourierResults);
      Map<String, AbstractSimulatedPart> instances = this.instances;
      int c = parcel.readInt();
      for(int c2=0; c2<c; ++c2) {

         String readString5 = parcel.readString();
         // Each instance comes back as a new SubcircuitElement with its label style and comment
         // restored; its label text is set to this state's file name, not to the instance key.
         SubcircuitElement element = new SubcircuitElement();
         app.circuit.editor.CircuitState parse = app.circuit.editor.CircuitState.CREATOR.createFromParcel(parcel);
         element.setLabelStyle(parse);
         element.getModel2().comment = parcel.readString();
         element.setLabelText(this.fileName);
        instances.put(readString5, element);
      }
   }

   public final void readResultMap(Parcel parcel, Map<String, Map<String, Quantity>> map) {
      // Layout: table count, then for each table its key, its variable count and name/text pairs,
      // matching writeResultMap.
      int c = parcel.readInt();
      for(int c2=0; c2<c; ++c2) {

        String readString = parcel.readString();
         Map<String, Quantity> map2 = new HashMap<>();
         int variableCount = parcel.readInt();
         for (int c3=0; c3<variableCount; ++c3) {
           String readString2 = parcel.readString();
           String readString3 = parcel.readString();
            try {
              // Each value's text is parsed again as an NGSPICE value; the Quantity gets NaN and
              // an empty string as its last two arguments.
              Tokenizer tokenizer = new Tokenizer(readString3, Tokenizer.ParseMode.NOT_IN_EXPRESSION);
              ParsedValue parseValue = SpiceNetlistParser.parseValue(tokenizer, ExpressionParser.Dialect.NGSPICE, false);
              Expression expression = parseValue.expression;
              map2.put(readString2, new Quantity(parseValue.getText(), expression.toString(), expression, Double.NaN,""));
            } catch (ParseException parseException) {
              // Text that fails to parse is kept with a NumericSyntaxError carrying the parse
              // message, so one bad value does not stop the read.
              map2.put(readString2, new Quantity(readString3, readString3, new NumericSyntaxError(parseException.getMessage(), readString3), Double.NaN, ""));
            }
         }
         map.put(readString, map2);
      }
   }

   public SweepSpec getSweepSpec() {
      return this.sweepSpec;
   }

   public SweepSpec getMeasureSpec() {
      return this.measureSpec;
   }

   public Map<String, Map<String, Quantity>> getDistortionResults() {
      return this.distortionResults;
   }

   public Map<String, Map<String, Quantity>> getFourierResults() {
      return this.fourierResults;
   }

   public Map<String, Map<String, Quantity>> getDcSweeps() {
      return this.dcSweeps;
   }

   public Map<String, Map<String, Quantity>> getOpResults() {
      return this.opResults;
   }

   public Map<String, Map<String, Quantity>> getNoiseSweeps() {
      return this.noiseSweeps;
   }

   public Map<String, Map<String, Quantity>> getAcSweeps() {
      return this.acSweeps;
   }

   public Map<String, Map<String, Quantity>> getTransientResults() {
      return this.transientResults;
   }

   public Map<String, Map<String, Quantity>> getDistortionSweeps() {
      return this.distortionSweeps;
   }

   public Map<String, Map<String, Quantity>> getTranSweeps() {
      return this.tranSweeps;
   }

   public Map<String, Map<String, Quantity>> getMeasureResults() {
      return this.measureResults;
   }

   public Map<String, Map<String, Quantity>> getDcResults() {
      return this.dcResults;
   }
   public CircuitState() {
   }

   public void loadExample(FullscreenActivity simulatorActivity) {
      // Does nothing unless pendingLoad is set; the flags change before the asset is opened, so a
      // second call does not load again.
      if (this.pendingLoad) {
         this.loaded = true;
         this.pendingLoad = false;
         InputStream inputStream;
         try {
            // A missing asset raises AssertionError instead of an IOException.
            inputStream = simulatorActivity.getAssets().open("example subcircuits/" + this.fileName);
         } catch (IOException exception) {
            throw new AssertionError();
         }
         app.circuit.editor.CircuitState parse = new CircuitParser().parse(inputStream);
         // Instances are keyed by upper-case name; the English locale keeps the case mapping the
         // same whatever the device locale is.
         AbstractSimulatedPart subcircuitElement = this.instances.get(this.fileName.toUpperCase(Locale.ENGLISH));
         // The instance's node count before loading must equal the count after compile;
         // PreconditionUtils.check enforces this at the end.
         int length = subcircuitElement.getModel2().nodeIds.length;
         List<String> arrayList = new ArrayList<>();
         arrayList.add(this.fileName.toUpperCase(Locale.ENGLISH));


         SubcircuitModel.incrementCount();

         // The parsed circuit is loaded, then stored as the instance's solverState, then compiled,
         // in that order.
         simulatorActivity.loadCircuit(parse, null, null, false, true);

         subcircuitElement.getModel2().solverState = parse;
         ((circuit.element.SubcircuitElement) subcircuitElement.elementData).compile(false);
         PreconditionUtils.check(length == subcircuitElement.getModel2().nodeIds.length);
      }
   }

   public final void writeResultMap(Parcel parcel, Map<String, Map<String, Quantity>> map) {
      // Only each Quantity's text is written; the expressions are rebuilt from it when read.
      parcel.writeInt(map.size());
      for (Map.Entry<String, Map<String, Quantity>> entry : map.entrySet()) {
         parcel.writeString(entry.getKey());
         parcel.writeInt(entry.getValue().size());
         for (Map.Entry<String, Quantity> entry2 : entry.getValue().entrySet()) {
           parcel.writeString(entry2.getKey());
           parcel.writeString(entry2.getValue().text);
         }
      }
   }

 @Override
 public int describeContents() {
      // 0 means the parcel carries no file descriptors.
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int i) {
      // This order is the parcel layout and must change together with the Parcel constructor.
      parcel.writeString(this.fileName);
      parcel.writeInt(this.loaded ? 1 : 0);
      parcel.writeString(this.title);
      writeResultMap(parcel, this.dcSweeps);
      writeResultMap(parcel, this.acSweeps);
      writeResultMap(parcel, this.tranSweeps);
      writeResultMap(parcel, this.noiseSweeps);
      writeResultMap(parcel, this.distortionSweeps);
      writeResultMap(parcel, this.opResults);
      writeResultMap(parcel, this.transientResults);
      writeResultMap(parcel, this.measureResults);
      writeResultMap(parcel, this.dcResults);
      writeResultMap(parcel, this.acResults);
      writeResultMap(parcel, this.noiseResults);
      writeResultMap(parcel, this.distortionResults);
      writeResultMap(parcel, this.fourierResults);
      Map<String, AbstractSimulatedPart> instances = this.instances;
      parcel.writeInt(instances.size());
      for (Map.Entry<String, AbstractSimulatedPart> entry : instances.entrySet()) {
           parcel.writeString(entry.getKey());
           entry.getValue().getLabelStyle().writeToParcel(parcel, 0);
           parcel.writeString(entry.getValue().getModel2().comment);
        }
      }

  /**
   * Lets Android rebuild a state and its arrays through the Parcel constructor.
   */
  public static final Parcelable.Creator<CircuitState> CREATOR = new Parcelable.Creator<CircuitState>() {
         @Override
         public CircuitState createFromParcel(Parcel parcel) {
            return new CircuitState(parcel);
         }

         @Override
         public CircuitState[] newArray(int size) {
            return new CircuitState[size];
         }
      };
      public void setPrintFlag(boolean printFlag) {
         this.printFlag = printFlag;
      }

      public void setDumpFlag(boolean dumpFlag) {
         this.dumpFlag = dumpFlag;
      }
}
