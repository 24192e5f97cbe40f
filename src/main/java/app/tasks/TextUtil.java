package app.tasks;

import android.graphics.Paint;
import android.webkit.MimeTypeMap;

import app.circuit.editor.CircuitState;
import app.expr.EvalException;
import app.expr.ExpressionParser;
import app.expr.ParseException;

import app.util.PaintUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TextUtil {

	public static final int ZERO=0;

	/**
	 * Index 8 is the space, meaning no prefix, and each step is a factor of 1000. For example,
	 * 4.7e-6 gives exponent group -2, index 6, 'μ'.
	 */
	private static final String PREFIXES="yzafpn\u03BCm kMGTPEZY";

	/**
	 * The input stream is closed, and an IOException surfaces as AssertionError.
	 */
	public static byte[] readAllBytes(InputStream stream) {
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		copyStream(stream,output);
		return output.toByteArray();
	}

	/** Breaks the text into lines whose rendered width with the given paint does not exceed maxWidth. */
	public static String[] wrapToWidth(Paint paint, String s, float maxWidth) {
		// A word wider than maxWidth stays unbroken on its own line. If it comes first, an empty
		// line is emitted before it.
		final String[] breaks=s.split("\n");
		final List<String> lines=new ArrayList<String>();
		for (final String line : breaks) {
			final String[] words=line.split(" ");
			String current="";
			for (final String word : words) {
				final String more=current.equals("") ? word : PaintUtil.concat(current," ",word);
				if (paint.measureText(more)>maxWidth) {
					lines.add(current);
					current=word;
				} else
					current=more;
			}
			lines.add(current);
		}
		return lines.toArray(new String[0]);
	}

	/** Breaks the text into lines of at most maxWidth characters. */
	public static String[] wrapToLength(String s, int maxWidth) {
		final String[] breaks=s.split("\n");
		final List<String> lines=new ArrayList<String>();
		for (final String line : breaks) {
			final String[] words=line.split(" ");
			String current="";
			for (final String word : words) {
				final String more=current.equals("") ? word : PaintUtil.concat(current," ",word);
				if (more.length()>maxWidth) {
					lines.add(current);
					current=word;
				} else
					current=more;
			}
			lines.add(current);
		}
		return lines.toArray(new String[0]);
	}

	public static void check(boolean b) {
		if (!b) throw new AssertionError();
	}

	/**
	 * Formats a double value in engineering format.
	 */
	public static String formatEngineering(double value, int significantDigits, String unit,
										   String prefixes, int prefixZeroIdx) {
		// Only NaNs carrying MARKER_PAYLOAD print as empty; other NaNs print "NaN".
		if (Double.isNaN(value) && (Double.doubleToRawLongBits(value)&0x000fffffffffffffL)==MARKER_PAYLOAD)
			return "";
		final double input=value;
		boolean negative=value<0;
		if (negative)
			value=-value;
		String prefix=negative ? "-" : "";
		if (value==Double.POSITIVE_INFINITY) {
			String s="Inf ";
			return PaintUtil.concat(prefix,s,unit);
		} else if (Double.isNaN(value)) {
			String s="NaN ";
			return PaintUtil.concat(prefix,s,unit);
		}
		int exponent=0;
		// Splits into a mantissa in [1,10) and a decimal exponent. For example, 4700 gives log10
		// 3.672, exponent 3 and mantissa 4.7.
		if (value>ZERO) {
			double d1Leg=(Math.log10(value));
			int flDLeg=(int)Math.floor(d1Leg);
			double pow=Math.pow(10,d1Leg-flDLeg);
			check(pow>=1);
			if (pow<1)
				pow=1;
			value=pow;
			exponent=flDLeg;
		}
		// Adds half a unit in the last significant digit, 0.005 for 3 digits. The digit loop below
		// then truncates, so the result is rounded.
		double inc=0.5;
		for (int i=(1);i<significantDigits;i=(i+1)) {
			inc/=10;
		}
		value+=inc;
		// Rounding can carry to 10; for example, 9.996 with 3 digits becomes 1.0001 with the
		// exponent raised by one.
		if (value>=10) {
			value/=10;
			exponent++;
		}
		// Floor division keeps the remainder in 0..2 for negative exponents too. For example,
		// exponent -4 gives group -2 and remainder 2, so 100 μ.
		int prefZSF=(int)Math.floor(((double)exponent)/3);
		int offsetIdx=prefZSF+prefixZeroIdx;
		int nonMultipleExp=exponent-(int)Math.floor(((double)exponent)/3)*3;

		check(input==ZERO || value>=1 && value<10);
		check(nonMultipleExp>=0 && nonMultipleExp<3);
		// Zero digits are held in zeroCount and written only when a nonzero digit follows, so
		// trailing fractional zeros are dropped. For example, 4700 with 3 digits prints "4.7", not
		// "4.70".
		if (offsetIdx>=ZERO && value!=ZERO) {
			int zeroCount=ZERO;
			boolean seenDecimal=false;
			for (int i=(ZERO);i<significantDigits;i=(i+1)) {
				if (nonMultipleExp--==-1) {
					for (; zeroCount>0; zeroCount--)
						prefix=prefix+"0";
					seenDecimal=true;
				}
				int adjDigit=((int)value);
				value=(value-adjDigit)*10;
				if (adjDigit!=0) {
					if (seenDecimal) {
						prefix=prefix+".";
						seenDecimal=false;
					}
					for (; zeroCount>0; zeroCount--)
						prefix=PaintUtil.newBuilder(prefix)
								.append('0')
								.toString();
					prefix=PaintUtil.newBuilder(prefix)
							.append("0123456789".charAt(adjDigit))
							.toString();
				} else
					zeroCount++;
			}
			// Pads the integer part when the digits ran out before the point. For example, 1e5
			// with 1 digit prints "100" before " k".
			if (nonMultipleExp>=-1) {
				while (zeroCount-->0)
					prefix=prefix+"0";
				while (nonMultipleExp-->-1)
					prefix=prefix+"0";
			}
		} else {
			// Values below the smallest prefix, such as 1e-30 with formatSi, print as "0".
			prefix="0";
			offsetIdx=prefixZeroIdx;
		}
		StringBuilder sb=null;
		// For example, formatSpice(1e15) reaches index 10 and prints "1E15".
		if (offsetIdx>=prefixes.length()) {
			// Exponent too large to express as a letter.
			sb=PaintUtil.builderOf(prefix,"E");
			sb.append((offsetIdx-prefixZeroIdx)*3);
			sb.append(" ");
		} else {
			sb=PaintUtil.newBuilder(prefix);
			char c=' ';
			// With no prefix, c stays a space that separates the unit; trim drops it when the unit
			// is empty.
			if (offsetIdx!=prefixZeroIdx) {
				sb.append(" ");
				c=prefixes.charAt(offsetIdx);
			}
			sb.append(c);
		}
		String s=sb.toString();
		String unitSep=unit==null ? "" : unit;
		String completion=(s)+(unitSep);
		String completed=completion;
		return completed.trim();
	}

	// NaN payload marking a value that is formatted as an empty string.
	private static final long MARKER_PAYLOAD=0x1333EL;

	static {
		Double.longBitsToDouble((Double.doubleToRawLongBits(Double.NaN)&~0x000fffffffffffffL)|MARKER_PAYLOAD);
	}

	/**
	 * Formats a double value in engineering/SI format.
	 * @param value        The value to format
	 * @param precision    The number of significant digits
	 * @param unitString	If not null, append this suffix
	 * @return A string that shows the formatted value
	 */
	public static String formatSi(double value, int precision, String unitString) {
		return formatEngineering(value, precision, unitString, PREFIXES, 8);
	}

	/** Formats the given value in SPICE format. */
	public static String formatSpice(double value, int precision) {
		// '$' holds the place of the three-letter MEG, since the table holds one char per prefix.
		// Spaces are then removed, so 4700 gives "4.7K".
		return formatEngineering(value, precision, "", "FPNUM K$GT", 5)
				.replace("$", "MEG")
				.replace(" ", "");
	}

	public static String currentDate() {
		// Uses the default locale, so the month abbreviation follows the device language.
		SimpleDateFormat localDateFormat = new SimpleDateFormat("MMM dd, yyyy");
		return localDateFormat.format(Calendar.getInstance().getTime());
	}

	/**
	 * Returns the document's MIME type, based on the file extension.
	 * @param fileName The document's filename
	 * @returns The MIME type
	 */
	public static String mimeTypeOf(String fileName) {
		// The extension includes its dot. A name with no extension, or only a leading dot such as
		// ".wav", maps to text/plain.
		String name = stripExtension(fileName);
		String extension = fileName.substring(name.length());
		String extLower = extension.toLowerCase(Locale.ENGLISH);
		String mimeTypeFromExtension = null;
		if (extLower.equals(".lcs") || extLower.equals(".lca")) {
			return "application/vnd.taldavan.circuit"+"+zip";
		} else if (extLower.equals(".sch") || extLower.equals(".lib") || extLower.equals(".net") || extLower.equals(".cir")) {
			return "text/plain";
		} else if (extLower.equals(".kicad_pcb")) {
			return "application/x-kicad-pcb";
		} else if (extLower.equals(".xml")) {
			return "application/xml";
		} else if (extLower.equals(".zip")) {
			return "application/zip";
		} else if (extLower.equals(".wav")) {
			return "audio/wav";
		} else if (extLower.equals(".csv")) {
			return "text/csv";
		} else if (extLower.equals(".pdf")) {
			return "application/pdf";
		} else if (extLower.length()==0) {
			return "text/plain";
		} else {
			String string = extLower.substring(1);
			// Any other extension is looked up without its dot, falling back to text/plain.
			mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(string);
			boolean z = false;
			if (mimeTypeFromExtension != null) {
				z = true;
			}
			if (z) {
				return mimeTypeFromExtension;
			}
			return "text/plain";
		}
	}

	/** Reads all the data from one stream, writes them to another stream, and closes both streams. */
	public static void copyStream(InputStream input, OutputStream output) {
		try {
			copyStreamFully(input,output);
		} catch (IOException e) {
			throw new AssertionError();
		}
	}

	/** Reads all the data from one stream, writes them to another stream, and closes both streams. */
	public static void copyStreamFully(InputStream input, OutputStream output) throws IOException {
		try {
			byte[] buffer=new byte[1024];
			while (true) {
				int r=input.read(buffer);
				if (r==-1)
					break;
				output.write(buffer,ZERO,r);
			}
		} finally {
			// Both streams are closed on success and on failure.
			input.close();
			output.close();
		}

	}

	/**
	 * Converts the first character of an UpperCamelCase string to lowercase.
	 *
	 * @param text The string to convert.
	 * @return A lowerCamelCase string.
	 */
	public static String decapitalize(String text) {
		// All-caps names are lowercased entirely; for example, "URL" becomes "url".
		if (isAllUpperOrNonLetter(text)) {
			return text.toLowerCase(Locale.ENGLISH);
		}
		return text.substring(ZERO, 1).toLowerCase(Locale.ENGLISH)+text.substring(1);
	}

	/**
	 * Returns true if the string contains no lowercase letter a-z.
	 *
	 * @param text The string to check
	 */
	public static boolean isAllUpperOrNonLetter(String text) {
		for (int i=ZERO; i<text.length(); i=(i+1)) {
			char c=text.charAt(i);
			if (c>='a' && c<='z')
				return false;
		}
		return true;
	}

	/** Swaps the bytes of each consecutive pair and returns the result as a new stream. */
	public static InputStream swapBytePairs(InputStream input) throws IOException {
		byte[] bytes=readAllBytes(input);
		// An odd trailing byte stays in place.
		for (int i=(ZERO); i<bytes.length-1; i+=2) {
			byte temp=bytes[i];
			bytes[i]=bytes[i+1];
			bytes[i+1]=temp;
		}
		input.close();
		return new ByteArrayInputStream(bytes);
	}

	/** Lowercases every character that is not inside double quotes. */
	public static String lowercaseOutsideQuotes(String text) {
		StringBuilder out=new StringBuilder();
		boolean inQuotes=false;
		for (int i=ZERO; i<text.length(); i=(i+1)) {
			char c=text.charAt(i);
			// The quote character toggles the state before the check, and quote characters
			// themselves are kept unchanged.
			if (c=='"')
				inQuotes=!inQuotes;
			if (!inQuotes)
				c=Character.toLowerCase(c);
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * Replaces Java-style escape sequences (octal, \\u and single-character escapes)
	 * with the characters they stand for.
	 *
	 * @param string The string to unescape.
	 * @return A Java string containing the equivalent characters.
	 */
	public static String unescapeJava(String string) {
		StringBuilder out=new StringBuilder(string.length());
		for (int i=(ZERO); i<string.length(); i=(i+1)) {
			char c=string.charAt(i);
			if (c=='\\') {
				// A trailing backslash is read as an escaped backslash and outputs one backslash.
				char nextChar=(i==string.length()-1) ? '\\' : string.charAt(i+1);
				// Reads up to three octal digits; for example, "\101" gives 'A'.
				if (nextChar>='0' && nextChar<='7') {
					String code=""+nextChar;
					i++;
					if (i<string.length()-1 && string.charAt(i+1)>='0' && string.charAt(i+1)<='7') {
						code=PaintUtil.newBuilder(code)
								.append(string.charAt(i+1))
								.toString();
						i++;
						if (i<string.length()-1 && string.charAt(i+1)>='0' && string.charAt(i+1)<='7') {
							code=PaintUtil.newBuilder(code)
									.append(string.charAt(i+1))
									.toString();
							i++;
						}
					}
					c=(char) Integer.parseInt(code,8);
				} else {
					switch (nextChar) {
						case 't':
							c='\t';
							break;
						case 'b':
							c='\b';
							break;
						case 'n':
							c='\n';
							break;
						case 'r':
							c='\r';
							break;
						case 'f':
							c='\f';
							break;
						case '\\':
							c='\\';
							break;
						case '\'':
							c='\'';
							break;
						case '"':
							c='"';
							break;
						case 'u':
							// Needs four more characters after 'u', otherwise a plain 'u' is
							// emitted.
							if (!(i<string.length()-5)) {
								c='u';
								break;
							}
							StringBuilder codeStringBuilder=PaintUtil.newBuilder("")
									.append(string.charAt(i+2))
									.append(string.charAt(i+3))
									.append(string.charAt(i+4))
									.append(string.charAt(i+5));
							i=i+5;
							int codeInt=Integer.parseInt(codeStringBuilder.toString(),16);
							char[] chars=Character.toChars(codeInt);
							out.append(chars);
							// Skips the shared i++ and append, because i has already moved past
							// the four digits.
							continue;
					}
					i++;
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	/** Turns a camelCase name into capitalized words separated by spaces. */
	public static String humanize(String s) {
		// For example, "maxVoltage" becomes "Max Voltage"; all-caps input is returned unchanged.
		if (isAllUpperOrNonLetter(s))
			return s;
		String[] sa=splitCamelCase(s);
		StringBuilder result=new StringBuilder();
		result.append(capitalize(sa[ZERO]));
		for (int i=(1); i<sa.length; i=(i+1)) {
			result.append(" ");
			result.append(capitalize(sa[i]));
		}
		return result.toString();
	}

	/**
	 * Converts the first character of an lowerCamelCase string to uppercase.
	 *
	 * @param str The string to convert.
	 * @return An UpperCamelCase string.
	 */
	public static String capitalize(String str) {
		// All-caps input is lowercased, not capitalized.
		if (isAllUpperOrNonLetter(str)) {
			return str.toLowerCase(Locale.ENGLISH);
		}
		return str.substring(ZERO, ZERO+1).toUpperCase(Locale.ENGLISH)+str.substring(1);
	}

	/**
	 * Splits a camel case string into several lowercase words.
	 *
	 * @param str The string to split.
	 * @return An array of words in the input string (without spaces or capital letters)
	 */
	public static String[] splitCamelCase(String str) {
		List<String> list=new ArrayList<String>();
		int j=0;
		// Starting at 1 keeps a leading capital in the first word. Each later capital starts a new
		// word, so "getURL" gives get, u, r, l.
		for (int i=(1); i<str.length(); i=(i+1)) {
			char c=str.charAt(i);
			if (c>='A' && c<='Z') {
				list.add(str.substring(j, i).toLowerCase(Locale.ENGLISH));
				j=i;
			}
		}
		list.add(str.substring(j, str.length()).toLowerCase(Locale.ENGLISH));
		return list.toArray(new String[0]);
	}

	/**
	 * Removes a filename extension from the given path name.
	 *
	 * @param fileName The filename to process.
	 * @return The same filename, with the final extension removed.
	 */
	public static String stripExtension(String fileName) {
		int i=fileName.lastIndexOf('.');
		// A dot at index 0 or before a '/' is not an extension; ".profile" and "a.d/file" are
		// returned unchanged.
		return (i<=0 || fileName.substring(i).contains("/")) ? fileName : fileName.substring(ZERO, i);
	}

	/** Appends the object as a parenthesized, indented S-expression; nested lists become nested parentheses. */
	public static void appendSExpression(Object expression, StringBuilder out, int indent) {
		String change;
		if (expression instanceof List) {
			// Items after the first go on new lines indented by indent+1 spaces; for example,
			// [a,[b,c]] gives "(a\n (b\n  c))".
			out.append("(");
			boolean first=true;
			for (Object o : ((List<?>) expression)) {
				if (!first) {
					out.append("\n");
					for (int j=ZERO; j<indent+1; j=(j+1))
						out.append(' ');
				}
				appendSExpression(o,out,indent+1);
				first=false;
			}
			change=")";
		} else
			change=expression.toString();
		out.append(change);
	}

	/** Reads a text line from the given stream, converting the bytes directly to the String data type. */
	public static String readLine(InputStream in) {
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try {
			while (true) {
				int c=in.read();
				if (c=='\n' || c<0)
					break;
				out.write(c);
			}
		} catch (IOException e) {
			throw new AssertionError();
		}
		// Decodes with the platform charset. A '\r' before '\n' is kept, and end of stream returns
		// whatever was read, possibly empty.
		return new String(out.toByteArray());
	}

	/** Reads the following data from the input stream, interpreting the bytes as characters in the given encoding. */
	public static String readText(InputStream in, String encoding) {
		StringBuilder out=new StringBuilder();
		InputStreamReader reader;
		try {
			reader=new InputStreamReader(in,encoding);
			char[] buffer=new char[1024];
			while (true) {
				int r=reader.read(buffer);
				if (r==-1)
					break;
				out.append(buffer,ZERO,r);
			}
			reader.close();
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError();
		} catch (IOException e) {
			throw new AssertionError();
		}
		String result=out.toString();
		// CRLF is normalized to LF; the reader is closed before returning.
		return result.replaceAll("\r\n","\n");
	}

	/**
	 * Compares two alphanumeric strings according to human sorting rules (e.g. "a10" sorts after "a9").
	 *
	 * @param v1 First string to check.
	 * @param v2 Second string to check.
	 * @return -1, 0 or 1 depending on the sort order.
	 */
	public static int compareNatural(String v1, String v2) {
		int i=ZERO, j=ZERO, result=0;
		while (result==0 && i<v1.length() && j<v2.length()) {
			// Digit runs are compared by length after skipping leading zeros, then digit by digit.
			// So "a10" sorts after "a9", and "a007" equals "a7".
			if (Character.isDigit(v1.charAt(i)) && Character.isDigit(v2.charAt(j))) {
				while (i<v1.length() && v1.charAt(i)=='0') i++;
				while (j<v2.length() && v2.charAt(j)=='0') j++;
				int i1=i, j1=j;
				while (i1<v1.length() && Character.isDigit(v1.charAt(i1))) i1++;
				while (j1<v2.length() && Character.isDigit(v2.charAt(j1))) j1++;
				result=Integer.compare(i1-i,j1-j);
				while (result==0 && i<i1) {
					if (v1.charAt(i)<v2.charAt(j))
						result=-1;
					else if (v1.charAt(i)>v2.charAt(j))
						result=1;
					else {
						i++;
						j++;
					}
				}
			} else {
				if (v1.charAt(i)<v2.charAt(j))
					result=-1;
				else if (v1.charAt(i)>v2.charAt(j))
					result=1;
				else {
					i++;
					j++;
				}
			}
		}
		// When all compared parts are equal, the string with fewer remaining characters sorts
		// first.
		return result!=ZERO ? result : Integer.compare(v1.length()-i,v2.length()-j);
	}

	/**
	 * Formats a number with comma thousands separators.
	 * @param n The number to format.
	 * @return A formatted string.
	 */
	public static final String formatThousands(long n) {
		// Negative values are returned without separators. %03d pads inner groups, so 1005 gives
		// "1,005".
		if (n<1000)
			return Long.toString(n);
		else
			return formatThousands(n/1000)+","+String.format("%03d", n%1000);
	}

	public static double evaluateExpression(String expression) {
		final double result;
		try {
			// Both error types are rethrown as NumberFormatException, so callers handle one type.
			result=new ExpressionParser(ExpressionParser.Dialect.NGSPICE).parse(expression)
					.evaluate(CircuitState.defaultState);
		} catch (ParseException pe) {
			throw new NumberFormatException("Syntax error - "+pe.getMessage());
		} catch (EvalException ee) {
			throw new NumberFormatException("SpiceExpressionEvaluationException - "+ee.getMessage());
		}
		return result;
	}

}
