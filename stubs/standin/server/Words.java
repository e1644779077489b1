package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for the game servers: word lists per dictionary code (Debian word lists, else the app's
 * twl.dat trie) and the dictionary tries served for download, in the format of twl.dat.
 */
public final class Words {
    private static final Map<String, TreeSet<String>> lists = new HashMap<>();

    /** Dictionary code to Debian word list. */
    static String file(String dic) {
        switch (dic == null ? "" : dic.toLowerCase()) {
            case "sow": return "/usr/share/dict/british-english";
            case "fr": return "/usr/share/dict/french";
            case "it": return "/usr/share/dict/italian";
            default: return "/usr/share/dict/american-english";
        }
    }

    /** Lowercase a-z words of 2-15 letters of the dictionary. */
    public static synchronized TreeSet<String> of(String dic) {
        String f = file(dic);
        TreeSet<String> set = lists.get(f);
        if (set == null) {
            set = new TreeSet<>();
            try {
                if (new File(f).isFile()) {
                    for (String w : Files.readAllLines(new File(f).toPath(), StandardCharsets.ISO_8859_1))
                        if (w.trim().matches("[a-z]{2,15}")) set.add(w.trim());
                } else {
                    set.addAll(fromTrie(new File(System.getProperty("standin.twl", "src/main/res/raw/twl.dat")), 134827));
                }
            } catch (IOException e) {
                System.err.println("stand-in server: no word list for " + dic + ": " + e);
            }
            lists.put(f, set);
        }
        return set;
    }

    public static boolean isWord(String dic, String word) {
        return word != null && of(dic).contains(word.toLowerCase());
    }

    /** All words of a trie file of n ints (the app's own format). */
    static List<String> fromTrie(File f, int n) throws IOException {
        int[] a = new int[n];
        try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(f)))) {
            for (int k = 0; k < n; k++) a[k] = in.readInt();
        }
        List<String> out = new ArrayList<>();
        walk(a, a[n - 1] >> 8, new StringBuilder(), out);
        return out;
    }

    private static void walk(int[] a, int idx, StringBuilder prefix, List<String> out) {
        if (idx <= 0) return;
        for (int k = idx; k < a.length; k++) {
            int v = a[k];
            prefix.append((char) ('a' + (v & 31) - 1));
            if ((v & 0x40) != 0) out.add(prefix.toString());
            walk(a, v >> 8, prefix, out);
            prefix.setLength(prefix.length() - 1);
            if ((v & 0x80) != 0) break;
        }
    }

    private static final class Node {
        final TreeMap<Character, Node> next = new TreeMap<>();
        boolean end;
    }

    /** The words as a DAWG of exactly n big-endian ints, root in the last int. */
    static byte[] trie(Iterable<String> words, int n) {
        Node root = new Node();
        for (String w : words) {
            Node x = root;
            for (char c : w.toCharArray()) x = x.next.computeIfAbsent(c, k -> new Node());
            x.end = true;
        }
        Map<String, Integer> reg = new HashMap<>();
        List<int[][]> lists = new ArrayList<>();  // per list: {letter, final, child list id}
        int rid = canon(root, reg, lists);
        int[] pos = new int[lists.size()];
        int p = 1;
        for (int k = 0; k < lists.size(); k++) { pos[k] = p; p += lists.get(k).length; }
        if (p + 1 > n) throw new IllegalStateException("trie needs " + (p + 1) + " ints, more than " + n);
        int[] arr = new int[n];
        for (int k = 0; k < lists.size(); k++) {
            int[][] e = lists.get(k);
            for (int j = 0; j < e.length; j++) {
                int v = e[j][0] | (e[j][1] != 0 ? 0x40 : 0) | (j == e.length - 1 ? 0x80 : 0);
                if (e[j][2] >= 0) v |= pos[e[j][2]] << 8;
                arr[pos[k] + j] = v;
            }
        }
        arr[n - 1] = rid < 0 ? 0 : pos[rid] << 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(n * 4);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (int v : arr) out.writeInt(v);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Id of the node's (shared) sibling list, -1 when it has no children. */
    private static int canon(Node x, Map<String, Integer> reg, List<int[][]> lists) {
        if (x.next.isEmpty()) return -1;
        int[][] edges = new int[x.next.size()][];
        StringBuilder key = new StringBuilder();
        int j = 0;
        for (Map.Entry<Character, Node> e : x.next.entrySet()) {
            int child = canon(e.getValue(), reg, lists);
            edges[j++] = new int[]{e.getKey() - 96, e.getValue().end ? 1 : 0, child};
            key.append(e.getKey()).append(e.getValue().end ? '1' : '0').append(child).append(',');
        }
        Integer id = reg.get(key.toString());
        if (id == null) {
            id = lists.size();
            reg.put(key.toString(), id);
            lists.add(edges);
        }
        return id;
    }
}
