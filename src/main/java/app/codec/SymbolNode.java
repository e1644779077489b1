package app.codec;

import java.util.Objects;

import symbols.CodeSymbol;
import symbols.SymbolPattern;

/**
 * A left symbol and an optional right symbol, together with a pattern.
 * <p>
 * Call {@link #isRightAbsent()} to check if the right symbol is absent
 * ({@code null}).
 */
final class SymbolNode {

    /**
     * The pattern of this node, may be {@code null}.
     */
    private final SymbolPattern payload;

    /**
     * The left symbol.
     */
    private final CodeSymbol left;

    /**
     * The right symbol, {@code null} if it is absent.
     */
    private final CodeSymbol right;

    /**
     * No argument is checked, so left, right and payload may all be null.
     */
    SymbolNode(CodeSymbol left, CodeSymbol right, SymbolPattern payload) {
        this.left = left;
        this.right = right;
        this.payload = payload;
    }

    SymbolPattern getPayload() {
        return payload;
    }

    CodeSymbol getLeft() {
        return left;
    }

    CodeSymbol getRight() {
        return right;
    }

    boolean isRightAbsent() {
        return this.right == null;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for null and for any other type.
        if (!(o instanceof SymbolNode)) return false;
        SymbolNode that = (SymbolNode) o;
        return Objects.equals(this.left, that.left) &&
                Objects.equals(this.right, that.right) &&
                Objects.equals(this.payload, that.payload);
    }

    @Override
    public int hashCode() {
        // Swapping left and right gives the same hash, but equals still tells the two nodes apart.
        return Objects.hashCode(left) ^
                Objects.hashCode(right) ^
                Objects.hashCode(payload);
    }

    @Override
    public String toString() {
        // An absent left or right prints as "null" through string concatenation.
        return "[ " + left + " , " + right + " : " +
                (payload == null ? "null" : payload.getValue()) + " ]";
    }
}
