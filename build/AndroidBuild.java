/*
 * Turns the AAR dependencies into class files and aapt v1 input, then runs aapt and adds what it
 * cannot produce. main keeps a fixed order. First every AAR is exploded, cached by a .done stamp,
 * so its res has been rewritten before the one app aapt call reads it as an -S directory. That
 * call writes the app's R.txt, which writeLibraryRs needs for every library R. Test APKs come last
 * and share only FRAMEWORK and AAPT with the rest. Both aapt calls go through run, so any aapt
 * failure stops the build with an exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android resource step of the Maven build, run as a single-file Java program:
 * java build/AndroidBuild.java BASEDIR
 *
 * Reads the AARs that maven-dependency-plugin copied to target/aars/{compile,runtime,test};
 * unzips them to target/aar/NAME, puts their classes.jar and libs/*.jar into target/classes
 * (test-only AARs into target/test-classes), rewrites what aapt v1 rejects in their res,
 * runs aapt once for the app (R.java into target/generated-sources/r, target/resources.ap_),
 * writes every library's R from its R.txt names with the app's values, writes Robolectric's
 * test_config.properties and builds test APKs from src/test/apk/NAME/AndroidManifest.xml.
 */
public class AndroidBuild {
    /**
     * Both paths can be overridden with -Dframework.res and -Daapt; aapt gets the framework APK
     * through -I to link android: resources.
     */
    static final String FRAMEWORK = System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk");
    static final String AAPT = System.getProperty("aapt", "aapt");
    static final String INSTALL = "apt-get install -y aapt android-framework-res";

    public static void main(String[] args) throws Exception {
        // Checked before any work, so a missing framework APK fails at once with the install hint
        // instead of inside aapt.
        if (!Files.isRegularFile(Paths.get(FRAMEWORK))) throw new IllegalStateException(FRAMEWORK + " missing: " + INSTALL);
        // Made absolute and normalized because unzip compares normalized entry paths against dest
        // with startsWith.
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path exploded = target.resolve("aar");

        List<Path> mainAars = aarsIn(aars.resolve("compile"), aars.resolve("runtime"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // An AAR whose file name is also among the compile or runtime AARs is skipped, so it is
        // extracted once, into target/classes only.
        List<Path> testAars = aarsIn(aars.resolve("test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        List<Path> libs = new ArrayList<>();
        // Only main AARs go into libs; test AARs are extracted for their classes, but their res
        // never reaches aapt or writeLibraryRs.
        for (Path aar : mainAars) libs.add(explode(aar, exploded, target.resolve("classes")));
        for (Path aar : testAars) explode(aar, exploded, target.resolve("test-classes"));

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        Path apk = target.resolve("resources.ap_");
        // Cleared each run so R.java files of libraries dropped since the last build don't linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // -m makes aapt create package directories under -J; --auto-add-overlay lets later -S
        // directories add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay",
                "-J", gen.toString(), "-M", manifest.toString()));
        // The app's res is listed before every library res; addDir leaves out any directory that
        // doesn't exist.
        addDir(cmd, "-S", base.resolve("src/main/res"));
        for (Path lib : libs) addDir(cmd, "-S", lib.resolve("res"));
        cmd.addAll(List.of("-I", FRAMEWORK));
        addDir(cmd, "-A", base.resolve("src/main/assets"));
        // aapt writes R.txt into symbols, which is read below as the source of every resource
        // value.
        cmd.addAll(List.of("--output-text-symbols", symbols.toString(), "-F", apk.toString()));
        run(cmd);

        String appPackage = manifestPackage(manifest);
        // Must follow run, because the library R classes take their values from the R.txt aapt
        // just wrote.
        writeLibraryRs(libs, appPackage, symbols.resolve("R.txt"), gen);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Points Robolectric at the source manifest, the packaged resources and the app package;
        // test-classes is on the test classpath, where it looks this file up.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");

        Path apkSources = base.resolve("src/test/apk");
        if (Files.isDirectory(apkSources)) {
            Path out = target.resolve("test-apks");
            Files.createDirectories(out);
            // Each subdirectory with a manifest becomes one APK named after it, e.g.
            // src/test/apk/foo gives target/test-apks/foo.apk; no R is generated for these.
            for (Path dir : sorted(apkSources)) {
                Path m = dir.resolve("AndroidManifest.xml");
                if (!Files.isRegularFile(m)) continue;
                List<String> c = new ArrayList<>(List.of(AAPT, "package", "-f", "-M", m.toString()));
                addDir(c, "-S", dir.resolve("res"));
                addDir(c, "-A", dir.resolve("assets"));
                c.addAll(List.of("-I", FRAMEWORK, "-F", out.resolve(dir.getFileName() + ".apk").toString()));
                run(c);
            }
        }
    }

    /**
     * Collects .aar files from each existing directory in the order given, each directory sorted
     * by name; a missing directory adds nothing.
     */
    static List<Path> aarsIn(Path... dirs) throws IOException {
        List<Path> out = new ArrayList<>();
        for (Path d : dirs) {
            if (!Files.isDirectory(d)) continue;
            for (Path p : sorted(d)) if (p.toString().endsWith(".aar")) out.add(p);
        }
        return out;
    }

    /**
     * Sorted so that iteration order, and with it which file wins an overwrite, doesn't depend on
     * the file system's listing order.
     */
    static List<Path> sorted(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void addDir(List<String> cmd, String flag, Path dir) {
        if (Files.isDirectory(dir)) {
            cmd.add(flag);
            cmd.add(dir.toString());
        }
    }

    /** Unzips an AAR once, fixes its res for aapt v1 and extracts its jars' content into classesDir. */
    static Path explode(Path aar, Path exploded, Path classesDir) throws IOException {
        // The exploded directory is named after the file, e.g. core-1.0.aar becomes
        // target/aar/core-1.0.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = exploded.resolve(name);
        Path done = dir.resolve(".done");
        // Created first because the stamp reads this directory's file key.
        Files.createDirectories(classesDir);
        // The stamp changes with the AAR's modification time, the destination path or the
        // destination directory itself, so a recreated target/classes gets the jars again even
        // though target/aar survived.
        String stamp = Files.getLastModifiedTime(aar) + " " + classesDir + " "
                + Files.readAttributes(classesDir, BasicFileAttributes.class).fileKey();
        // A matching stamp means both the exploded copy and the extracted classes are current.
        if (Files.exists(done) && Files.readString(done).equals(stamp)) return dir;
        // Cleared so that files a newer AAR no longer contains don't remain.
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir, n -> true);
        fixResources(dir.resolve("res"));
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            for (Path j : sorted(dir.resolve("libs"))) if (j.toString().endsWith(".jar")) jars.add(j);
        }
        // classes.jar comes first, then the libs jars in sorted order; all extract into one
        // directory with REPLACE_EXISTING, so a later jar's entry of the same name wins.
        for (Path jar : jars) {
            // Every jar carries its own manifest, and possibly module-info.class and signature
            // files, at the same paths; these are left out instead of being overwritten by
            // whichever jar comes last.
            unzip(Files.newInputStream(jar), classesDir, n -> !n.equals("META-INF/MANIFEST.MF")
                    && !n.endsWith("module-info.class") && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"));
        }
        // Written last, so an interrupted run leaves no stamp and the work repeats next time.
        Files.writeString(done, stamp);
        return dir;
    }

    interface NameFilter { boolean accept(String name); }

    /**
     * Directory entries are skipped because createDirectories makes each file's parent
     * directories.
     */
    static void unzip(InputStream in, Path dest, NameFilter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.accept(e.getName())) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // An entry name such as ../x resolves outside dest and is skipped.
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads the ZipInputStream only up to the end of the current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Matches <id name="x"/> or <id name="x"></id> with only whitespace inside and name as the
     * first attribute; group 1 is the name.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern ATTR_TAG = Pattern.compile("<attr\\s[^>]*>");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    static final Pattern ID_REF = Pattern.compile("\"@id/");

    /** Rewrites the three constructs of AAR resources that aapt v1 rejects. */
    static void fixResources(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String fixed;
            // values, values-v21 and other values-* folders get the tag rewrites; every other XML
            // file, such as a layout, gets the reference rewrite.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // <id name="a"/> becomes <item type="id" name="a"/>.
                fixed = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // Only attrs naming an android: attribute lose format, e.g. <attr
                // name="android:textColor" format="color"/> becomes <attr
                // name="android:textColor"/>; quoteReplacement keeps any $ or backslash in the tag
                // literal.
                fixed = ATTR_TAG.matcher(fixed).replaceAll(m -> Matcher.quoteReplacement(m.group().contains("name=\"android:")
                        ? FORMAT.matcher(m.group()).replaceAll("") : m.group()));
            } else {
                // Turns each "@id/x reference into "@+id/x, so the id is declared where it is
                // used.
                fixed = ID_REF.matcher(text).replaceAll("\"@+id/");
            }
            // Unchanged files are not written, so their timestamps stay.
            if (!fixed.equals(text)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
        }
    }

    /**
     * Takes the package attribute inside the manifest start tag; the required leading whitespace
     * keeps an attribute that merely ends in package from matching.
     */
    static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);

    /**
     * Null when the file is missing or has no package attribute; writeLibraryRs skips such
     * libraries.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    /** Each library's R: the names its R.txt lists, the values the app's R.txt gives them. */
    static void writeLibraryRs(List<Path> libs, String appPackage, Path appSymbols, Path gen) throws IOException {
        // Keyed by type and name, valued by Java type and value: the line int string app_name
        // 0x7f0b0001 gives key string app_name and value int 0x7f0b0001. The split limit of 4
        // keeps a value that contains spaces, such as an int[] list in braces, in one piece.
        Map<String, String> app = new LinkedHashMap<>();
        for (String line : Files.readAllLines(appSymbols)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) app.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        // TreeMap and TreeSet sort packages, types and names, so the generated sources are the
        // same on every run; libraries that share a package merge into one R.
        Map<String, Map<String, Set<String>>> byPackage = new TreeMap<>();
        for (Path lib : libs) {
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            Path rtxt = lib.resolve("R.txt");
            // A library sharing the app's package is skipped, because aapt already wrote that
            // package's R.java.
            if (pkg == null || pkg.equals(appPackage) || !Files.isRegularFile(rtxt)) continue;
            Map<String, Set<String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                // Names that the app's R.txt lacks are dropped, so every name kept has a value in
                // app.
                if (p.length == 4 && app.containsKey(p[1] + " " + p[2])) {
                    types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[2]);
                }
            }
        }
        for (Map.Entry<String, Map<String, Set<String>>> e : byPackage.entrySet()) {
            // computeIfAbsent creates a package entry even when none of its names survive; such a
            // package gets no R.java.
            if (e.getValue().isEmpty()) continue;
            StringBuilder sb = new StringBuilder("package ").append(e.getKey()).append(";\n\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String name : t.getValue()) {
                    // Never null, because only names found in app were kept; v[0] is the Java type
                    // and v[1] the value.
                    String[] v = app.get(t.getKey() + " " + name).split(" ", 2);
                    sb.append("    public static final ").append(v[0]).append(' ').append(name)
                            .append(" = ").append(v[1]).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            // Written into gen beside the app's R, e.g. package a.b goes to gen/a/b/R.java.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process p;
        try {
            // inheritIO sends aapt's output to the build log.
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            // Only a failure to start lands here, e.g. no aapt on the PATH.
            throw new IllegalStateException("cannot run " + cmd.get(0) + ": " + INSTALL, e);
        }
        int rc = p.waitFor();
        // A nonzero exit stops the build and reports the full command line.
        if (rc != 0) throw new IllegalStateException("exit " + rc + ": " + String.join(" ", cmd));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each path after everything under it, so files and subdirectories
            // are deleted before their parent.
            for (Path p : s.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
