package app.codec;

import java.util.ArrayList;
import java.util.List;

final class Sequence {

    /**
     * The ordered list of nodes this sequence holds (a copy of the given list).
     */
    private final List<SymbolNode> nodes;

    /**
     * Not part of equals, hashCode or toString.
     */
    private final int height;

    /**
     * Takes part in equals and hashCode, not in toString.
     */
    private final boolean marked;

    Sequence(List<SymbolNode> list, int heightHint, boolean marked) {
        this.nodes = new ArrayList<>(list);
        this.height = heightHint;
        this.marked = marked;
    }

    List<SymbolNode> getItems() {
        // Returns the internal copy itself, so changes made through it alter equals and hashCode.
        return nodes;
    }

    int getCount() {
        return height;
    }

    /**
     * Compares only the nodes and ignores marked and height.
     */
    boolean sameItems(List<SymbolNode> nodes) {
        return this.nodes.equals(nodes);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Sequence)) return false;
        Sequence that = (Sequence) o;
        return this.nodes.equals(that.nodes) &&
                this.marked == that.marked;
    }

    @Override
    public int hashCode() {
        return this.nodes.hashCode() ^
                Boolean.valueOf(this.marked).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + nodes + " }";
    }
}
