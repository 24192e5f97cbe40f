/*
 * VoltageSource that also acts as an AC element and value sink.
 */
package app.automaton;

public class TerminalNode extends VoltageSource implements AcElement,ValueSink
{

public TerminalNode(boolean showNodeName)
{
super(showNodeName);
}


}
