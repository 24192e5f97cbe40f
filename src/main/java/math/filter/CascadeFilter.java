/*
 * A cloneable filter whose number of cascaded stages can be changed.
 */
package math.filter;

public interface CascadeFilter extends Filter, Cloneable {
    void setStageCount(int stageCount);
    Object clone();
}
