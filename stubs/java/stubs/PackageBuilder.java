package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.tartarus.snowball.ext.porterStemmer;

/**
 * Stand-in for the vendor's package publisher (part of the server stand-in): builds the files of a
 * code package, code_version.sqlite and code_version.title, from a readable outline (see
 * stubs/data/packages/civil.txt). The sqlite holds NODES, FULLTEXT, ANCESTRIES and SEARCHINDEX.
 */
public class PackageBuilder {
    /** Bits of a genealogy that number a child under its parent. */
    private static final int CHILD_BITS = 4;

    private static class Node {
        final int id;
        final Node parent;
        final String keycode, title, subtitle;
        final List<Node> children = new ArrayList<Node>();
        final StringBuilder content = new StringBuilder();
        final StringBuilder comments = new StringBuilder();
        long genealogy;

        Node(int id, Node parent, String keycode, String title, String subtitle) {
            this.id = id;
            this.parent = parent;
            this.keycode = keycode;
            this.title = title;
            this.subtitle = subtitle;
        }

        String type() {
            return parent == null ? "codeRoot" : children.isEmpty() ? "codeLeaf" : "codeBranch";
        }
    }

    private final JSONObject mTitle = new JSONObject();
    private final List<Node> mNodes = new ArrayList<Node>();

    public PackageBuilder(String outline) throws JSONException {
        Node root = null;
        Node last = null;
        for (String line : outline.split("\n")) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            if (line.startsWith("@")) {
                String[] pair = line.substring(1).split(" ", 2);
                mTitle.put(pair[0], pair[1].trim());
            } else if (line.startsWith("+")) {
                if (root == null) root = add(null, "root", mTitle.getString("title"), mTitle.optString("subtitle"));
                int depth = line.indexOf(' ');
                String[] fields = line.substring(depth).split("\\|");
                Node parent = last == null ? root : last;
                while (parent != root && depth(parent) >= depth) parent = parent.parent;
                last = add(parent, fields[0].trim(), fields[1].trim(), fields[2].trim());
            } else if (line.startsWith("!")) {
                last.comments.append(line.substring(1).trim());
            } else {
                last.content.append(line).append('\n');
            }
        }
        setGenealogy(root, 1L << 62);
    }

    private Node add(Node parent, String keycode, String title, String subtitle) {
        Node node = new Node(mNodes.size() + 1, parent, keycode, title, subtitle);
        if (parent != null) parent.children.add(node);
        mNodes.add(node);
        return node;
    }

    private static int depth(Node node) {
        int depth = 0;
        for (Node n = node; n.parent != null; n = n.parent) depth++;
        return depth;
    }

    /**
     * A node's genealogy is its path bits, then a single 1, then zeros. A child keeps its parent's
     * bits above the parent's lowest set bit and numbers itself in the CHILD_BITS bits below them.
     */
    private static void setGenealogy(Node node, long genealogy) {
        node.genealogy = genealogy;
        int lowest = Long.numberOfTrailingZeros(genealogy);
        long prefix = genealogy >> (lowest + 1) << (lowest + 1);
        for (int i = 0; i < node.children.size(); i++) {
            setGenealogy(node.children.get(i),
                    prefix | ((long) i << (lowest + 1 - CHILD_BITS)) | (1L << (lowest - CHILD_BITS)));
        }
    }

    /** The package zip as the download answers it: code_version.sqlite and code_version.title. */
    public byte[] zip(String code, String version) throws IOException, SQLException, JSONException {
        File dir = Files.createTempDirectory("package").toFile();
        File sqlite = new File(dir, code + "_" + version + ".sqlite");
        writeSqlite(sqlite, code, version);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(sqlite.getName()));
            zip.write(Files.readAllBytes(sqlite.toPath()));
            zip.putNextEntry(new ZipEntry(code + "_" + version + ".title"));
            zip.write(mTitle.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        sqlite.delete();
        dir.delete();
        return bytes.toByteArray();
    }

    private void writeSqlite(File file, String code, String version) throws SQLException {
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
            db.setAutoCommit(false);
            try (Statement s = db.createStatement()) {
                s.execute("CREATE TABLE NODES (_id INTEGER PRIMARY KEY, TITLE TEXT, SUBTITLE TEXT, TYPE TEXT,"
                        + " KEYCODE TEXT, PACKAGE TEXT, VERSION TEXT, OWNER TEXT, PARENT INTEGER,"
                        + " EXPANSION INTEGER DEFAULT 0, IS_BOOKMARKED TEXT DEFAULT '0', GENEALOGY INTEGER)");
                s.execute("CREATE TABLE FULLTEXT (_id INTEGER PRIMARY KEY, NODE INTEGER, CONTENT TEXT, COMMENTS TEXT)");
                s.execute("CREATE TABLE ANCESTRIES (_id INTEGER PRIMARY KEY, ANCESTOR INTEGER, DESCENDANT INTEGER)");
                s.execute("CREATE TABLE SEARCHINDEX (_id INTEGER PRIMARY KEY, WORD TEXT, GENEALOGIES BLOB)");
            }
            try (PreparedStatement nodes = db.prepareStatement("INSERT INTO NODES (_id, TITLE, SUBTITLE, TYPE,"
                    + " KEYCODE, PACKAGE, VERSION, OWNER, PARENT, GENEALOGY) VALUES (?,?,?,?,?,?,?,?,?,?)");
                 PreparedStatement fulltext = db.prepareStatement(
                         "INSERT INTO FULLTEXT (NODE, CONTENT, COMMENTS) VALUES (?,?,?)");
                 PreparedStatement ancestries = db.prepareStatement(
                         "INSERT INTO ANCESTRIES (ANCESTOR, DESCENDANT) VALUES (?,?)")) {
                for (Node node : mNodes) {
                    nodes.setInt(1, node.id);
                    nodes.setString(2, node.title);
                    nodes.setString(3, node.subtitle);
                    nodes.setString(4, node.type());
                    nodes.setString(5, node.keycode);
                    nodes.setString(6, code);
                    nodes.setString(7, version);
                    nodes.setString(8, mTitle.optString("owner"));
                    if (node.parent == null) nodes.setNull(9, java.sql.Types.INTEGER);
                    else nodes.setInt(9, node.parent.id);
                    nodes.setLong(10, node.genealogy);
                    nodes.executeUpdate();
                    if (node.type().equals("codeLeaf")) {
                        fulltext.setInt(1, node.id);
                        fulltext.setString(2, node.content.toString().trim());
                        fulltext.setString(3, node.comments.length() == 0 ? null : node.comments.toString());
                        fulltext.executeUpdate();
                    }
                    for (Node ancestor = node.parent; ancestor != null; ancestor = ancestor.parent) {
                        ancestries.setInt(1, ancestor.id);
                        ancestries.setInt(2, node.id);
                        ancestries.executeUpdate();
                    }
                }
            }
            try (PreparedStatement words = db.prepareStatement(
                    "INSERT INTO SEARCHINDEX (WORD, GENEALOGIES) VALUES (?,?)")) {
                for (Map.Entry<String, TreeSet<Long>> entry : searchIndex().entrySet()) {
                    words.setString(1, entry.getKey());
                    words.setBytes(2, longs(entry.getValue()));
                    words.executeUpdate();
                }
            }
            db.commit();
        }
    }

    /**
     * Each stem with the genealogies of the leaves that hold it, ascending. Bit 0 is set where
     * the stem is found only in the leaf's comments.
     */
    private TreeMap<String, TreeSet<Long>> searchIndex() {
        TreeMap<String, TreeSet<Long>> index = new TreeMap<String, TreeSet<Long>>();
        porterStemmer stemmer = new porterStemmer();
        for (Node node : mNodes) {
            if (!node.type().equals("codeLeaf")) continue;
            TreeSet<String> main = stems(stemmer, node.title + " " + node.subtitle + " " + node.content);
            for (String stem : main) add(index, stem, node.genealogy);
            for (String stem : stems(stemmer, node.comments.toString())) {
                if (!main.contains(stem)) add(index, stem, node.genealogy | 1);
            }
        }
        return index;
    }

    private static void add(TreeMap<String, TreeSet<Long>> index, String stem, long genealogy) {
        if (!index.containsKey(stem)) index.put(stem, new TreeSet<Long>());
        index.get(stem).add(genealogy);
    }

    private static TreeSet<String> stems(porterStemmer stemmer, String text) {
        TreeSet<String> stems = new TreeSet<String>();
        for (String word : text.replaceAll("<[^>]*>", " ").toLowerCase(Locale.US).split("\\W+")) {
            if (word.isEmpty()) continue;
            stemmer.setCurrent(word);
            stemmer.stem();
            stems.add(stemmer.getCurrent());
        }
        return stems;
    }

    private static byte[] longs(TreeSet<Long> values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (long value : values) out.writeLong(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
