/*
 * Build helper (JDK only), run by exec-maven-plugin before compilation.
 * Maven can't use AARs: this puts each AAR's classes on the class path, gathers their resources,
 * runs Debian's aapt to make R and the resource apk that Robolectric loads, and makes Glide 3's
 * jar usable with androidx (renames the support-library Fragment classes it names).
 * Usage: java tools/AarPrep.java <basedir>
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
    /**
     * Set by main before anything else runs; the other methods resolve their paths against these.
     */
    static Path base, target, classes;

    public static void main(String[] args) throws Exception {
        // No argument means the working directory; the absolute path keeps every path given to
        // aapt and the properties file absolute.
        base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath();
        target = base.resolve("target");
        classes = target.resolve("classes");
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>();
        Set<String> extraPackages = new TreeSet<>();
        Path aarDir = target.resolve("aar");
        List<Path> aars;
        // Files.list fails if target/aar is missing; sorting fixes the unpack order, so a class in
        // two AARs always ends up as the later one's copy.
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // An archive lib.aar unpacks to target/aar-x/lib, which is emptied first so files from
            // an earlier run don't linger.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = target.resolve("aar-x").resolve(name);
            deleteTree(out);
            Files.createDirectories(out);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) {
                        continue;
                    }
                    // Class jars go straight into target/classes without jetifying; entries other
                    // than these and the resource files below are skipped.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, classes, false);
                        }
                    } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt")
                            || n.equals("AndroidManifest.xml")) {
                        Path dest = out.resolve(n);
                        Files.createDirectories(dest.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            Path res = out.resolve("res");
            if (Files.isDirectory(res)) {
                fixValues(res);
                resDirs.add(res.toString());
            }
            Path rtxt = out.resolve("R.txt");
            Path manifest = out.resolve("AndroidManifest.xml");
            // An AAR with a non-empty R.txt and a manifest adds the manifest's first package
            // attribute to --extra-packages, so aapt writes an R class for that package too.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) {
                    extraPackages.add(m.group(1));
                }
            }
        }
        Path glide = target.resolve("glide");
        // Unpacked after the AARs, Glide's classes overwrite same-named ones, and only these jars
        // are jetified.
        if (Files.isDirectory(glide)) {
            try (Stream<Path> s = Files.list(glide)) {
                for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                    try (InputStream in = Files.newInputStream(jar)) {
                        unjar(in, classes, true);
                    }
                }
            }
        }
        // The properties file names the apk aapt wrote; under test-classes it is found on the test
        // class path.
        runAapt(resDirs, extraPackages);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("app.ap_") + "\n");
    }

    static void runAapt(List<String> resDirs, Set<String> extraPackages) throws Exception {
        Path rOut = target.resolve("generated-sources/r");
        deleteTree(rOut);
        Files.createDirectories(rOut);
        // -m puts R.java in package folders under -J; --auto-add-overlay lets AAR dirs add
        // resources the app lacks, and the first -S, the app's own, wins on a clash.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // -I links against framework resources where Debian installs them; -F writes
        // target/app.ap_.
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rOut.toString(), "-F", target.resolve("app.ap_").toString()));
        if (!extraPackages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extraPackages));
        }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit aborts before R.java is patched or the properties file is written.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // core's ColorStateListInflaterCompat must take its below-31 path: give the android:lStar index
        // (dropped for aapt) the value of the app:lStar one.
        try (Stream<Path> s = Files.walk(rOut)) {
            for (Path r : s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String text = Files.readString(r);
                // "public static final int ColorStateListItem_lStar = 3;" gains "public static
                // final int ColorStateListItem_android_lStar = 3;", with final only if the match
                // had it.
                Matcher m = Pattern.compile("public static( final)? int ColorStateListItem_lStar\\s*=\\s*(\\d+);").matcher(text);
                if (m.find() && !text.contains("ColorStateListItem_android_lStar")) {
                    text = text.replace(m.group(), m.group() + "\n        public static" + (m.group(1) == null ? "" : " final")
                            + " int ColorStateListItem_android_lStar = " + m.group(2) + ";");
                    Files.writeString(r, text);
                }
            }
        }
    }

    /** aapt1 reads neither AAPT2's short id form nor android:lStar (API 31). */
    static void fixValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only .xml files directly in a folder whose name starts with values, such as
            // values-v21, are read; a file is rewritten only when a replacement changed it.
            for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values"))
                    .collect(Collectors.toList())) {
                String text = Files.readString(f);
                // <id name="foo"/> becomes <item type="id" name="foo"/>; self-closing
                // android:lStar attrs and android:lStar items are removed.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                        .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
                if (!fixed.equals(text)) {
                    Files.writeString(f, fixed);
                }
            }
        }
    }

    static void unjar(InputStream jar, Path dest, boolean jetify) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // && binds tighter than ||: directories are skipped, and META-INF entries are skipped
            // except META-INF/services, which keeps service registrations.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services")) {
                continue;
            }
            // normalize folds . and .. segments; Files.write replaces any file already at that
            // path.
            Path out = dest.resolve(e.getName()).normalize();
            Files.createDirectories(out.getParent());
            byte[] data = zin.readAllBytes();
            if (jetify && e.getName().endsWith(".class")) {
                data = jetify(data);
            }
            Files.write(out, data);
        }
    }

    /**
     * Matching is by substring, so descriptors like Landroid/support/v4/app/Fragment; and names
     * such as Fragment$SavedState move too.
     */
    static final String[][] RENAMES = {
        {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
        {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
        {"android/support/v4/app/FragmentTransaction", "androidx/fragment/app/FragmentTransaction"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
    };

    /** Rewrites the class file's UTF-8 constants with RENAMES; everything after the constant pool is copied. */
    static byte[] jetify(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 64);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        boolean changed = false;
        // Indices run from 1 to count - 1; an entry's size comes only from its tag, so an unknown
        // tag must abort.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    // readUTF and writeUTF share the class file's modified UTF-8 with a two-byte
                    // length, so a renamed entry is written with its new length.
                    String s = in.readUTF();
                    String t = s;
                    for (String[] r : RENAMES) {
                        t = t.replace(r[0], r[1]);
                    }
                    changed |= !t.equals(s);
                    out.writeUTF(t);
                    break;
                // Integer, Float, the refs, NameAndType, Dynamic and InvokeDynamic carry four
                // bytes.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 5: case 6:
                    out.writeLong(in.readLong());
                    // Long and Double take two pool slots, so the index skips the second.
                    i++;
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                default:
                    throw new IOException("unknown constant tag " + tag);
            }
        }
        // With no rename the original array is returned and the copy discarded.
        if (!changed) {
            return data;
        }
        // What follows the pool refers to it by index, and no index moved, so it is copied byte
        // for byte.
        out.write(in.readAllBytes());
        out.flush();
        return bytes.toByteArray();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order lists each child before its parent folder, so folders are empty when
            // deleted; a missing path is a no-op.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(f);
            }
        }
    }
}
