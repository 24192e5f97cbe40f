package circuit.element2;

/**
 * 
 * Компонент, который состоит из нескольких Branch и сам является Branch.
 * 
 */
public abstract class CompositeBranch extends CompositeElement implements Branch {
    
}
