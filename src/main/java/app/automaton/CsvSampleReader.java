/*
 * Reads comma-separated samples line by line from an input stream, with one channel per field.
 * hasNext reads ahead lazily and skips lines that begin with '#'. next only marks that another
 * line is wanted, so callers must alternate hasNext and next. sample parses the requested field as
 * a double on every call.
 */
package app.automaton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CsvSampleReader implements SignalStream
{

public BufferedReader reader;
public String[] fields;
public boolean needsRead=true;
public boolean endOfStream;

public CsvSampleReader(InputStream source)
{
this.reader=new BufferedReader(new InputStreamReader(source));
}

@Override public double sample(int pin)
{
return Double.parseDouble(fields[pin]);
}

@Override public int channelCount()
{
return fields.length;
}

@Override public void close() throws IOException
{
reader.close();
reader=null;
fields=null;
}

@Override public boolean hasNext() throws IOException
{
if(endOfStream) return false;
if(needsRead)
{
needsRead=false;
while(true)
{
String line=reader.readLine();
if(line==null)
{
endOfStream=true;
return (false);
}
// Lines starting with '#' are comments
if(line.startsWith("#")) continue;
fields=line.split(",");
break;
}
}
return true;
}

@Override public void next()
{
this.needsRead=true;
}


}
