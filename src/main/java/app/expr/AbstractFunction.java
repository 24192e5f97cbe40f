/*
 * Empty abstract base that tags function types with Expression2.
 */
package app.expr;

public abstract class AbstractFunction implements Expression2
{
}
