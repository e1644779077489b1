/*
 * Packs a list of symbol nodes into one bit buffer of consecutive 12-bit fields. The first node
 * contributes only its right symbol, written as zero when it is absent. Each later node adds its
 * left symbol and, when present, its right symbol.
 */
package app.codec;

import java.util.List;

import bits.BitBuffer;

final class FrameEncoder {

    static BitBuffer encode(List<SymbolNode> symbolNodes) {
        // Sized for 2n−1 symbols, minus one when the last node has no right. For 3 nodes with no
        // right on the last, that gives 5−1=4 symbols, or 48 bits. The count assumes that only the
        // last node can lack a right symbol, and an empty list throws.
        int bitSize = (symbolNodes.size() << 1) - 1;
        if (symbolNodes.get(symbolNodes.size() - 1).getRight() == null) {
            bitSize -= 1;
        }
        // Every symbol value takes 12 bits, most significant bit first
        final int bitLength = bitSize * 12;
        BitBuffer u = new BitBuffer(bitLength);
        int index, mask, num;
        SymbolNode t;

        // Encode first node (only its right symbol)
        index = 0;
        mask = 1 << 11;
        num = symbolNodes.get(0).getRight() == null ? 0 : symbolNodes.get(0).getRight().getValue();
        // Only bits 11 down to 0 are tested, so any value above 4095 loses its higher bits.
        while (mask > 0) {
            if ((mask & num) != 0) {
                u.set(index);
            }
            index += 1;
            mask >>= 1;
        }

        // Encode all remaining nodes
        for (int nodeIndex = 1; nodeIndex < symbolNodes.size(); nodeIndex++) {
            t = symbolNodes.get(nodeIndex);

            mask = 1 << 11;
            num = t.getLeft().getValue();
            while (mask > 0) {
                if ((mask & num) != 0) {
                    u.set(index);
                }
                index += 1;
                mask >>= 1;
            }

            if (!t.isRightAbsent()) {
                mask = 1 << 11;
                num = t.getRight().getValue();
                while (mask > 0) {
                    if ((mask & num) != 0) {
                        u.set(index);
                    }
                    index += 1;
                    mask >>= 1;
                }
            }
        }

        return u;
    }
}
