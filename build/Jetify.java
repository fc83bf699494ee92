/*
 * Walks a folder for .class files and rewrites support-library names in each constant pool,
 * writing back only the files whose pool changed. rewrite parses the pool entry by entry and
 * passes each matching UTF-8 constant to map. map looks names up in CLASSES, then in PACKAGES, and
 * adds any unmapped name to the shared MISSING set. main checks MISSING only after every file is
 * processed, so a failing run still leaves the earlier files rewritten.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Rewrites old Android support-library class names to their AndroidX names in the constant pool
 * of every class file under a folder (what Gradle's Jetifier does for libraries built against the
 * support library). Fails on a support name missing from the table.
 */
public class Jetify {
    /**
     * Exact class-name table; an exact hit wins over any package prefix.
     */
    private static final Map<String, String> CLASSES = new HashMap<>();
    /**
     * Insertion order is kept, and map does not stop at the first match, so a later matching
     * prefix would win.
     */
    private static final Map<String, String> PACKAGES = new LinkedHashMap<>();
    static {
        PACKAGES.put("android/support/annotation/", "androidx/annotation/");
        String[][] table = {
            {"android/support/v4/view/NestedScrollingParent", "androidx/core/view/NestedScrollingParent"},
            {"android/support/v4/view/NestedScrollingParent2", "androidx/core/view/NestedScrollingParent2"},
            {"android/support/v4/view/NestedScrollingChild", "androidx/core/view/NestedScrollingChild"},
            {"android/support/v4/view/NestedScrollingChild2", "androidx/core/view/NestedScrollingChild2"},
            {"android/support/v4/view/NestedScrollingParentHelper", "androidx/core/view/NestedScrollingParentHelper"},
            {"android/support/v4/view/NestedScrollingChildHelper", "androidx/core/view/NestedScrollingChildHelper"},
            {"android/support/v4/view/ScrollingView", "androidx/core/view/ScrollingView"},
            {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
            {"android/support/v4/view/MotionEventCompat", "androidx/core/view/MotionEventCompat"},
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
            {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
            {"android/support/v4/view/animation/PathInterpolatorCompat", "androidx/core/view/animation/PathInterpolatorCompat"},
            {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
            {"android/support/v4/widget/ListViewCompat", "androidx/core/widget/ListViewCompat"},
            {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
            {"android/support/v4/widget/SwipeRefreshLayout", "androidx/swiperefreshlayout/widget/SwipeRefreshLayout"},
            {"android/support/v4/widget/DrawerLayout", "androidx/drawerlayout/widget/DrawerLayout"},
            {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
            {"android/support/v4/graphics/ColorUtils", "androidx/core/graphics/ColorUtils"},
            {"android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"},
            {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
            {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
            {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
            {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
            {"android/support/v7/widget/AppCompatTextView", "androidx/appcompat/widget/AppCompatTextView"},
            {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
            {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        };
        // Each row is old name, new name; a repeated old name keeps its last row.
        for (String[] row : table) CLASSES.put(row[0], row[1]);
    }
    /**
     * Sorted and deduplicated, so the error names each unmapped class once, alphabetically.
     */
    private static final Set<String> MISSING = new TreeSet<>();
    /**
     * Greedy over letters, digits, '_' and '/', so a match covers the whole name and stops at ';',
     * '$', '.', '<' or '('; dotted names such as android.support.v4.app.Fragment are not matched.
     */
    private static final Pattern NAME = Pattern.compile("android/support/[A-Za-z0-9_/]+");

    public static void main(String[] args) throws IOException {
        List<Path> files;
        // The walk is collected and its stream closed before any file is written; args[0] is the
        // root folder.
        try (Stream<Path> s = Files.walk(Paths.get(args[0]))) {
            files = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path f : files) rewrite(f);
        if (!MISSING.isEmpty()) {
            System.err.println("Jetify: no AndroidX name for " + MISSING + " under " + args[0]);
            System.exit(1);
        }
    }

    static String map(String s, Path file) {
        Matcher m = NAME.matcher(s);
        StringBuffer out = new StringBuffer();
        // Example: in android/support/v7/widget/RecyclerView$Adapter the match is the outer name,
        // so the inner suffix is kept, and NestedScrollingParent2 is never looked up as
        // NestedScrollingParent.
        while (m.find()) {
            String name = m.group();
            String to = CLASSES.get(name);
            if (to == null) {
                for (Map.Entry<String, String> e : PACKAGES.entrySet()) {
                    // Example: android/support/annotation/NonNull becomes
                    // androidx/annotation/NonNull.
                    if (name.startsWith(e.getKey())) to = e.getValue() + name.substring(e.getKey().length());
                }
            }
            if (to == null) {
                MISSING.add(name);
                // Kept unchanged so the rest of the string is still rewritten.
                to = name;
            }
            // quoteReplacement makes '$' and '\' in the target literal, not group references.
            m.appendReplacement(out, Matcher.quoteReplacement(to));
        }
        m.appendTail(out);
        return out.toString();
    }

    static void rewrite(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // Magic number, minor and major version; the constant pool follows directly.
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        // Pool indices run from 1 to count-1, hence the loop start.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        boolean changed = false;
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {
                    // readUTF and writeUTF use the class format's two-byte length and modified
                    // UTF-8, so a renamed constant just changes its own length.
                    String s = in.readUTF();
                    String t = s.contains("android/support/") ? map(s, file) : s;
                    changed |= !t.equals(s);
                    out.writeUTF(t);
                    break;
                }
                // Integer, Float, the three ref kinds, NameAndType, Dynamic and InvokeDynamic:
                // four bytes each.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 5: case 6:
                    out.writeLong(in.readLong());
                    // Long and Double take two pool slots, so one index is skipped.
                    i++;
                    break;
                // Class, String, MethodType, Module and Package: one two-byte index.
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                // MethodHandle: one-byte kind, then a two-byte index.
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                default:
                    throw new IllegalStateException("Jetify: unknown constant tag " + tag + " in " + file);
            }
        }
        if (!changed) return;
        // Everything after the pool refers to entries by index, not by file offset, so it is
        // copied byte for byte.
        in.transferTo(out);
        out.flush();
        Files.write(file, buf.toByteArray());
    }
}
