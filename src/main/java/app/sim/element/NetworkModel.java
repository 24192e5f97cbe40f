/*
 * Acts as a 25-pin element that swaps eight channel values with an HTTP host. Pins 1 to 8 are
 * measured against pin 25. Pins 9 to 16 and 24 down to 17 form eight pairs whose matrix value is a
 * stored level, positive on one side and negated on the other, with zero resistance. start
 * launches one upload, and each event that finds pendingValues set copies them into the levels,
 * gathers the pin energies and launches the next. UploadClient writes the values as a bracketed
 * list and parses the reply with a character state machine.
 */
package app.sim.element;

import app.automaton.Element2;
import app.automaton.EventElement;
import app.automaton.SimulationError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class NetworkModel extends Element2 implements EventElement {
	public NetworkModel() {
	}
	
	/**
	 * Indexed by pin number; pins 9 to 16 map to lastValues slots 7 down to 0, and every other pin
	 * maps to -1.
	 */
	public static final int positiveSlots[] = new int[] {
			-1, -1, -1, -1, -1, -1, -1, -1, -1, 7, 6, 5, 4, 3, 2, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
	};
	/**
	 * Pins 17 to 24 map to slots 0 to 7, so pin 9 pairs with pin 24 on slot 7 and pin 16 with pin
	 * 17 on slot 0.
	 */
	public static final int negativeSlots[] = new int[] {
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, -1, 
	};
	/**
	 * Pin numbers measured for values[0] to values[7], each against pin 25.
	 */
	public static final int channelIds[] = new int[] {
			1, 2, 3, 4, 5, 6, 7, 8
	};
	/**
	 * Each pinNLinks holds the one pin that shares pin N's slot; pin9Links holds 24 because both
	 * map to slot 7.
	 */
	public static final int pin9Links[] = new int[] { 24 };
	public static final int pin10Links[] = new int[] { 23 };
	public static final int pin11Links[] = new int[] { 22 };
	public static final int pin12Links[] = new int[] { 21 };
	public static final int pin13Links[] = new int[] { 20 };
	public static final int pin14Links[] = new int[] { 19 };
	public static final int pin15Links[] = new int[] { 18 };
	public static final int pin16Links[] = new int[] { 17 };
	public static final int pin17Links[] = new int[] { 16 };
	public static final int pin18Links[] = new int[] { 15 };
	public static final int pin19Links[] = new int[] { 14 };
	public static final int pin20Links[] = new int[] { 13 };
	public static final int pin21Links[] = new int[] { 12 };
	public static final int pin22Links[] = new int[] { 11 };
	public static final int pin23Links[] = new int[] { 10 };
	public static final int pin24Links[] = new int[] { 9 };
	/**
	 * Indexed by pin number 0 to 25 and filled in the static block; entry 0 stays null.
	 */
	public static final int idsByCode[][] = new int[26][];
	/**
	 * Map of a pin with no source partner (the measured pins 1 to 8 and their reference 25).
	 */
	public static final int DEFAULT_PINS[] = NO_PINS;
	public static final int allIds[] = new int[] {
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
	};
	
	/**
	 * DONE and INVALID_FORMAT end the loop in parseResponse; each of the other four states says
	 * which characters may come next.
	 */
	public enum ParseState {
		NOT_STARTED, LOOKING_FOR_LITERAL, PARSING_LITERAL, LOOKING_FOR_COMMA, DONE, INVALID_FORMAT,
	}

	/**
	 * Energies gathered in onEvent and written out by upload; a null entry is sent as null.
	 */
	public Double values[];
	/**
	 * Levels of the eight source pairs, zeroed in setRange.
	 */
	public double lastValues[] = new double[8];
	/**
	 * Volatile, so onEvent sees an array when it is assigned; its non-null entries overwrite
	 * lastValues, and null entries keep the previous level.
	 */
	public volatile Double pendingValues[];
	public String host = "";
	/**
	 * Set by ButtonModel; a false entry is uploaded as null whatever the value.
	 */
	public volatile boolean validFlags[];
	
	static {
		idsByCode[0] = null;
		idsByCode[1] = DEFAULT_PINS;
		idsByCode[2] = DEFAULT_PINS;
		idsByCode[3] = DEFAULT_PINS;
		idsByCode[4] = DEFAULT_PINS;
		idsByCode[5] = DEFAULT_PINS;
		idsByCode[6] = DEFAULT_PINS;
		idsByCode[7] = DEFAULT_PINS;
		idsByCode[8] = DEFAULT_PINS;
		idsByCode[9] = pin9Links;
		idsByCode[10] = pin10Links;
		idsByCode[11] = pin11Links;
		idsByCode[12] = pin12Links;
		idsByCode[13] = pin13Links;
		idsByCode[14] = pin14Links;
		idsByCode[15] = pin15Links;
		idsByCode[16] = pin16Links;
		idsByCode[17] = pin17Links;
		idsByCode[18] = pin18Links;
		idsByCode[19] = pin19Links;
		idsByCode[20] = pin20Links;
		idsByCode[21] = pin21Links;
		idsByCode[22] = pin22Links;
		idsByCode[23] = pin23Links;
		idsByCode[24] = pin24Links;
		idsByCode[25] = DEFAULT_PINS;
	}

	@Override
	public int[] getPinMap(int code) {
		// Pins 1 to 8 and 25 give DEFAULT_PINS and pins 9 to 24 their single partner; code 0 gives
		// null, and codes outside 0 to 25 throw ArrayIndexOutOfBoundsException.
		return idsByCode[code];
	}

	@Override
	public double getMatrixValue(int pinId, int orderFixedPinId) {
		// Pin 10 has positive slot 6, so it returns lastValues[6]; pin 23 has negative slot 6, so
		// it returns -lastValues[6]; pins 1 to 8 and 25 reach the AssertionError.
		if (positiveSlots[pinId] != -1)
			return lastValues[positiveSlots[pinId]];
		if (negativeSlots[pinId] == -1)
			throw new AssertionError();
		return -lastValues[negativeSlots[pinId]];
	}

	@Override public double getResistance(int pinId, int orderFixedPinId) { return 0; }

	@Override
	public boolean isConnected(int pinId1, int pinId2) {
		// True only for a positive pin and the negative pin on its slot, in either order: (9, 24)
		// and (24, 9) are true, while (9, 17) is false.
		return positiveSlots[pinId1] != -1 && positiveSlots[pinId1] == negativeSlots[pinId2] || positiveSlots[pinId2] != -1 && positiveSlots[pinId2] == negativeSlots[pinId1];
	}
	
	@Override public int[] getPinIndexes() { return allIds; }
	@Override public String getType() { return "U"; }

	@Override
	public void setRange(double stepSize, double time) {
		// A run starts with all levels at zero and a new values array whose entries are all null.
		for (int i = 0; i < 8; i++)
			lastValues[i] = 0;
		values = new Double[8];
	}

	@Override
	public void onEvent() {
		if (pendingValues != null) {
			for (int i = 0; i < 8; i++)
				if (pendingValues[i] != null)
					lastValues[i] = pendingValues[i];
			pendingValues = null;
			
			for (int i = 0; i < 8; i++)
				values[i] = getPinEnergy(channelIds[i], 25);
			// Each upload gets its own thread and client, with the URL built from the current
			// host.
			new Thread(new DownloadTask(new UploadClient(), new String[] { "http://" + host })).start();
		}
	}

	@Override
	public void start(boolean isLocalHandler) throws SimulationError {
		if (!isLocalHandler)
			throw new SimulationError(getLabel() + ": The Network model must run in the local simulator");
		
		// The first upload starts here; later ones are started from onEvent.
		new Thread(new DownloadTask(new UploadClient(), new String[] { "http://" + host })).start();
	}
	
	@Override
	public void stop() {
	}
	
	@Override
	public Object clone() {
		NetworkModel elm = (NetworkModel) super.clone();
		// The copy gets its own lastValues, so the two instances never write levels into one
		// array.
		elm.lastValues = new double[8];
		return elm;
	}

	public class ResponseFormatException extends Exception {
	}

	public class UploadClient {
		/**
		 * The model this client uploads for; the tasks reach its fields through it.
		 */
		public final NetworkModel outer = NetworkModel.this;

		// posts the current values as a bracketed list and reads the reply in the same format
		public final Double[] upload(String path) throws ResponseFormatException, IOException {
			// Holds the reply; entries the reply leaves out or sends as null stay null.
			Double values[] = new Double[8];
			HttpURLConnection urlConnection = null;
			OutputStream os = null;
			PrintStream out = null;
			InputStream is = null;
			
			try {
				urlConnection = (HttpURLConnection) new URL(path).openConnection();
				// A silent host ends the upload with an IOException once a timeout passes, instead
				// of blocking the thread.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("POST");
				// The values go out as the request body.
				urlConnection.setDoOutput(true);
				
				urlConnection.connect();
				os = urlConnection.getOutputStream();
				out  = new PrintStream(os);
				
				out.print("[");
				// Flags all true with values 1.5 and null give "[1.500000, null, ...". Locale.US
				// keeps the decimal point a dot.
				for (int i = 0; i < NetworkModel.this.values.length; i++) {
					if (i != 0)
						out.print(", ");
					// validFlags must be set, as ButtonModel does in setRange, before any upload
					// starts.
					if (!validFlags[i] || NetworkModel.this.values[i] == null)
						out.print("null");
					else
						out.printf(Locale.US, "%.6f", NetworkModel.this.values[i]);
				}
				out.println("]");
				out.flush();
				
				urlConnection.getResponseCode();
				is = urlConnection.getInputStream();
				parseResponse(is, values);
			} finally {
				// These closes run even when parsing throws.
				if (is != null)
					is.close();
				if (os != null)
					os.close();
				if (out != null)
					out.close();
			}
			return values;
		}
		
		public final boolean isWhitespace(char c) {
			// Tab is not whitespace here, so a tab before the opening bracket makes the reply
			// invalid.
			return c == ' ' || c == '\r' || c == '\n';
		}
		
		/**
		 * Reads one byte at a time until the closing bracket; "[1.5, null ,2]" fills values with
		 * 1.5, null and 2.0. Literals past values.length are read but dropped, and input that ends
		 * before ']' throws ResponseFormatException.
		 */
		public void parseResponse(InputStream is, Double values[]) throws ResponseFormatException, IOException {
			ParseState state = ParseState.NOT_STARTED;
			StringBuilder sb = null;
			int index = 0;
			while (state != ParseState.DONE && state != ParseState.INVALID_FORMAT) {
				int read = is.read();
				if (read == -1) {
					state = ParseState.INVALID_FORMAT;
					break;
				}
				char c = (char) read;
				
				switch (state) {
				case NOT_STARTED:
					if (c == '[')
						state = ParseState.LOOKING_FOR_LITERAL;
					else if (!isWhitespace(c))
						state = ParseState.INVALID_FORMAT;
					break;
					
				case LOOKING_FOR_LITERAL:
					if (c == ']')
						state = ParseState.DONE;
					else if (c == ',')
						state = ParseState.INVALID_FORMAT;
					else if (!isWhitespace(c)) {
						sb = new StringBuilder();
						sb.append(c);
						state = ParseState.PARSING_LITERAL;
					}
					break;
					
				case PARSING_LITERAL:
					if (c != ',' && c != ']' && !isWhitespace(c))
						sb.append(c);
					else {
						String value = sb.toString();
						// The index also advances for null, so literal i always lands in
						// values[i].
						if (index < values.length) {
							if (!"null".equals(value)) {
								try {
									values[index] = Double.parseDouble(value);
								} catch (NumberFormatException e) {
									state = ParseState.INVALID_FORMAT;
								}
							}
							index++;
						}
						// break leaves only the switch; the while condition then ends the loop.
						if (state == ParseState.INVALID_FORMAT)
							break;
						
						if (c == ',')
							state = ParseState.LOOKING_FOR_LITERAL;
						else if (c == ']')
							state = ParseState.DONE;
						else
							state = ParseState.LOOKING_FOR_COMMA;
					}
					break;
					
				case LOOKING_FOR_COMMA:
					if (c == ']')
						state = ParseState.DONE;
					else if (c == ',')
						state = ParseState.LOOKING_FOR_LITERAL;
					else if (!isWhitespace(c))
						state = ParseState.INVALID_FORMAT;
					break;
				}
			}
			
			if (state == ParseState.INVALID_FORMAT)
				throw new ResponseFormatException();
		}
	}
}
