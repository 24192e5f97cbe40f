/*
 * AC element that exposes its admittance, branch current and comment.
 */
package app.automaton;

import app.matrix.Complex;

public interface ElementModel extends AcElement
{
@Override Complex getAdmittance();
@Override double getBranchCurrent();

@Override String getComment();

}
