/*
 * Reports constant terminal nodes 1 and 3 and the type tag "Q" for a stateful element.
 */
package app.signal.chain;

import circuit.element2.StatefulElement;

public abstract class AbstractChainStage extends StatefulElement {
    @Override
    public int getNodeA() {
        return 1;
    }

    @Override
    public int getNodeB() {
        return 3;
    }

    @Override
    public String getType() {
        return "Q";
    }
}
