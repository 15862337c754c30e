// Run by the pom (exec-maven-plugin, phase generate-sources) as: java AndroidPrep.java <app package>
// Turns the AARs copied to target/androidx/{main,test} into what kotlinc/javac/Robolectric need:
//   classes -> target/classes | target/test-classes, merged manifest + resources.ap_ (Debian aapt v1),
//   compiled R classes for the app and every library with an R.txt, and Robolectric's test_config.properties.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The build steps all run in main in a fixed order: extract the AARs, patch library resources for
 * the older aapt, merge manifests, run aapt, compile the R classes, and write the Robolectric
 * config. The stamp is written last.
 */
public class AndroidPrep {
  /**
   * Attributes are matched by namespace URI. stripTools also compares TOOLS with attribute values,
   * which is how the xmlns:tools declaration is caught.
   */
  static final String NS = "http://schemas.android.com/apk/res/android", TOOLS = "http://schemas.android.com/tools";
  static final String FW = "/usr/share/android-framework-res/framework-res.apk"; // API 29, from Debian's android-framework-res
  /**
   * T is made absolute because these paths go to aapt and are written into test_config.properties,
   * which is read from another working directory.
   */
  static final Path T = Path.of("target").toAbsolutePath(), OUT = T.resolve("android"), STAMP = OUT.resolve(".stamp");

  public static void main(String[] args) throws Exception {
    String appPkg = args[0];
    // Checked before any deleting, so a machine without the framework apk keeps its earlier
    // output.
    if (!Files.exists(Path.of(FW))) throw new IllegalStateException("missing " + FW + ": apt-get install aapt android-framework-res");
    Path appRes = Path.of("src/main/res"), appManifest = Path.of("src/main/AndroidManifest.xml");
    // The script and the pom count as inputs, so editing either forces a full rebuild.
    List<Path> inputs = new ArrayList<>(List.of(Path.of("pom.xml"), Path.of("AndroidPrep.java"), appManifest));
    for (Path d : List.of(appRes, T.resolve("androidx/main"), T.resolve("androidx/test"))) inputs.addAll(walk(d, p -> true));
    // Example: the stamp is at t=100 and a library res file was copied at t=150, so allMatch fails
    // and everything is rebuilt. With no stamp there is always a rebuild. The skip path still
    // rewrites the small config file under test-classes.
    if (Files.exists(STAMP) && inputs.stream().allMatch(p -> mtime(p) < mtime(STAMP))) { writeRobolectricConfig(appPkg); return; }

    for (Path d : List.of(T.resolve("classes"), T.resolve("test-classes"), T.resolve("androidx/x"), T.resolve("generated-sources/r"), OUT))
      deleteTree(d); // runs before compilation, so nothing of value is lost and removed libraries leave no classes behind
    // res holds the app's own res at index 0. The patch loop's subList(1, …) and aapt's -S order
    // both rely on that.
    List<Path> res = new ArrayList<>(List.of(appRes)), manifests = new ArrayList<>();
    // A TreeSet gives a sorted, duplicate-free package list for --extra-packages.
    Set<String> rPackages = new TreeSet<>();
    for (String scope : List.of("main", "test")) {
      Path classes = T.resolve(scope.equals("main") ? "classes" : "test-classes");
      // walk returns sorted paths, so extraction order is stable. A class found in several jars
      // ends up as the copy from the last one, because of REPLACE_EXISTING.
      for (Path f : walk(T.resolve("androidx").resolve(scope), p -> true)) {
        String name = f.getFileName().toString();
        // Plain jars carry no resources or manifest, so only their classes are used.
        if (name.endsWith(".jar")) { unjar(Files.newInputStream(f), classes); continue; }
        // Each AAR gets its own directory named after the file without .aar, so libraries' res
        // trees never mix.
        Path dir = T.resolve("androidx/x").resolve(name.replaceAll("\\.aar$", ""));
        try (ZipFile z = new ZipFile(f.toFile())) {
          for (ZipEntry e : Collections.list(z.entries())) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            // Only classes.jar and jars directly under libs/ are taken. Deeper jars and other
            // entries are ignored.
            if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) unjar(z.getInputStream(e), classes);
            else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
              Files.createDirectories(dir.resolve(n).getParent());
              try (InputStream in = z.getInputStream(e)) { Files.copy(in, dir.resolve(n), StandardCopyOption.REPLACE_EXISTING); }
            }
          }
        }
        // The path is recorded whether or not the AAR held a manifest. The merge step parses each
        // one.
        Path mf = dir.resolve("AndroidManifest.xml");
        manifests.add(mf);
        if (Files.isDirectory(dir.resolve("res"))) res.add(dir.resolve("res"));
        // An empty R.txt means the library defines no resources, so no R class is asked for. The
        // package comes from the first package="…" in its manifest.
        if (Files.exists(dir.resolve("R.txt")) && Files.size(dir.resolve("R.txt")) > 0)
          rPackages.add(Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(mf)).results().findFirst().get().group(1));
      }
    }

    // aapt v1 only knows the API 29 framework: neutralise android: attributes it does not know (e.g. android:lStar, API 31),
    // and rewrite aapt2-only syntax.
    Set<String> known = Pattern.compile("spec resource 0x0101\\w+ android:attr/(\\w+):")
        .matcher(run(List.of("aapt", "dump", "resources", FW))).results().map(m -> m.group(1)).collect(Collectors.toSet());
    // dropped collects every unknown attribute name. Both the resource pass and the manifest pass
    // add to it.
    Set<String> dropped = new TreeSet<>();
    // Skipping index 0 means only the extracted library copies are rewritten, never src/main/res.
    // Those copies are recreated on every rebuild.
    for (Path r : res.subList(1, res.size()))
      for (Path p : walk(r, p -> p.toString().endsWith(".xml"))) {
        // o keeps the original text, so a file is written back only when a pattern changed it.
        String s = Files.readString(p), o = s;
        s = s.replace("<id name=", "<item type=\"id\" name="); // aapt2-only shorthand
        // in a <declare-styleable>, <attr name="android:X"/> becomes a local attr "android_X": R keeps Styleable_android_X
        s = Pattern.compile("<attr name=\"android:(\\w+)\"\\s*/>").matcher(s).replaceAll(m -> keep(known, dropped, m)
            ? Matcher.quoteReplacement(m.group()) : "<attr name=\"android_" + m.group(1) + "\" format=\"reference\"/>");
        // Removes a whole style <item> for an unknown attribute, together with the whitespace
        // before it, so no empty line is left.
        s = Pattern.compile("\\s*<item name=\"android:(\\w+)\">[^<]*</item>").matcher(s)
            .replaceAll(m -> keep(known, dropped, m) ? Matcher.quoteReplacement(m.group()) : "");
        // Runs after the two patterns above. Example: android:lStar="0.5" in a colour selector is
        // not in known, so keep records lStar and the attribute is deleted. name="android:X" is
        // not matched, because "android:" must follow whitespace directly.
        s = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(s)
            .replaceAll(m -> keep(known, dropped, m) ? Matcher.quoteReplacement(m.group()) : "");
        if (!s.equals(o)) Files.writeString(p, s);
      }
    if (!dropped.isEmpty()) System.out.println("AndroidPrep: android: attrs unknown to API 29 aapt, neutralised in library res: " + dropped);

    // Manifest merge: app manifest + <permission>/<uses-permission> and <application> children of every AAR,
    // same-named components merged (e.g. the androidx.startup provider gets every library's <meta-data>).
    var dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getAttributeNS, hasAttributeNS and getLocalName to see the
    // android: URI.
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(appManifest.toFile());
    // The app manifest must have an <application> element, or get() throws here.
    Element root = doc.getDocumentElement(), app = children(root).stream().filter(e -> e.getTagName().equals("application")).findFirst().get();
    // Manifests are visited in sorted AAR order, so for an application attribute set by several
    // libraries, the first one wins.
    for (Path mf : manifests)
      for (Element e : children(dbf.newDocumentBuilder().parse(mf.toFile()).getDocumentElement()))
        if (e.getTagName().equals("application")) {
          for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Attr a = (Attr) e.getAttributes().item(i);
            // The app's own application attributes are never overwritten. A library only fills
            // ones the app leaves unset.
            if (NS.equals(a.getNamespaceURI()) && !app.hasAttributeNS(NS, a.getLocalName())) app.setAttributeNS(NS, "android:" + a.getLocalName(), a.getValue());
          }
          for (Element c : children(e)) merge(doc, app, c);
        } else if (e.getTagName().matches("permission|uses-permission|uses-feature")) merge(doc, root, e);
    // Runs after merging, so tools: attributes on imported library nodes are removed too.
    stripTools(root);
    Files.createDirectories(OUT);
    StringWriter xml = new StringWriter();
    // The default Transformer is an identity transform, which serialises the DOM as it stands.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
    // The app manifest may name attributes and flags newer than API 29 (dataExtractionRules, the microphone service
    // type): left out of what aapt packages.
    String merged = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(xml.toString())
        .replaceAll(m -> keep(known, dropped, m) ? Matcher.quoteReplacement(m.group()) : "")
        .replace(" android:foregroundServiceType=\"microphone\"", "");
    // Library manifests use ${applicationId}, for example in provider authorities. Here it becomes
    // the app package.
    Files.writeString(OUT.resolve("AndroidManifest.xml"), merged.replace("${applicationId}", appPkg));

    // aapt v1: one resource table for app + libraries; R.java for the app and (--extra-packages) each library.
    Path gen = T.resolve("generated-sources/r");
    Files.createDirectories(gen.resolve(appPkg.replace('.', '/'))); // aapt writes Manifest.java there before creating it
    // With several -S directories, aapt gives the first match precedence, so the app's res (first
    // in res) overrides library resources of the same name. -m creates the package directories
    // under -J.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-I", FW,
        "-M", OUT.resolve("AndroidManifest.xml").toString(), "-F", OUT.resolve("resources.ap_").toString(), "-J", gen.toString(),
        "--extra-packages", String.join(":", rPackages)));
    for (Path r : res) { cmd.add("-S"); cmd.add(r.toString()); }
    run(cmd);
    // The library R classes go into target/classes, so main and test code compile against them.
    List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", T.resolve("classes").toString()));
    Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java"); // the hand-kept src/main/java R.java is the app's R
    // Every generated source except the app's R.java is compiled, including the library R files
    // and any other file aapt wrote.
    walk(gen, p -> p.toString().endsWith(".java") && !p.equals(appR)).forEach(p -> javac.add(p.toString()));
    // This needs a JDK, because getSystemJavaCompiler finds no compiler on a bare JRE. Compiler
    // output goes to the console.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(String[]::new)) != 0) throw new IllegalStateException("javac R");

    // The stamp is written last and was deleted with OUT at the start, so a failure anywhere above
    // leaves no stamp and the next run rebuilds.
    writeRobolectricConfig(appPkg);
    Files.writeString(STAMP, "");
  }

  // Robolectric (DefaultManifestFactory) reads this from the test class path instead of looking for a manifest itself.
  static void writeRobolectricConfig(String appPkg) throws IOException {
    // Robolectric looks for this resource at com/android/tools/test_config.properties on the test
    // class path.
    Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + OUT.resolve("AndroidManifest.xml") + "\nandroid_resource_apk="
        + OUT.resolve("resources.ap_") + "\nandroid_custom_package=" + appPkg + "\n");
  }

  /**
   * Example: for "lStar", which API 29's framework lacks, the name is added to dropped and false
   * is returned. For "textColor", true is returned and nothing is recorded.
   */
  static boolean keep(Set<String> known, Set<String> dropped, MatchResult m) {
    if (known.contains(m.group(1))) return true;
    dropped.add(m.group(1));
    return false;
  }

  /**
   * Elements are matched by tag and android:name. For a named match the children are merged
   * recursively. An unnamed element whose tag is already present is skipped with its children,
   * because both names read as empty.
   */
  static void merge(Document doc, Element parent, Element e) {
    String name = e.getAttributeNS(NS, "name");
    for (Element have : children(parent))
      if (have.getTagName().equals(e.getTagName()) && have.getAttributeNS(NS, "name").equals(name)) {
        if (!name.isEmpty()) for (Element c : children(e)) merge(doc, have, c);
        return;
      }
    // importNode makes a deep copy owned by doc, since nodes from another Document cannot be
    // appended directly.
    parent.appendChild(doc.importNode(e, true));
  }

  static void stripTools(Element e) {
    // The loop runs backwards because each removal shifts the indices of the NamedNodeMap.
    for (int i = e.getAttributes().getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) e.getAttributes().item(i);
      if (TOOLS.equals(a.getNamespaceURI()) || TOOLS.equals(a.getValue())) e.removeAttributeNode(a);
    }
    children(e).forEach(AndroidPrep::stripTools);
  }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    // Only Element nodes are kept. Text, comments and whitespace are skipped.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) l.add(c);
    return l;
  }

  static void unjar(InputStream jar, Path dest) throws IOException {
    try (ZipInputStream z = new ZipInputStream(jar)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String n = e.getName();
        // All jars unpack into one directory, so per-jar files like module-info, multi-release
        // copies and MANIFEST.MF are skipped rather than left to overwrite each other.
        if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/") || n.equals("META-INF/MANIFEST.MF")) continue;
        Path p = dest.resolve(n);
        Files.createDirectories(p.getParent());
        // Service files are appended rather than replaced, so providers declared by several jars
        // all survive.
        if (n.startsWith("META-INF/services/")) Files.write(p, z.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        else Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static String run(List<String> cmd) throws Exception {
    // stderr is merged into stdout, and the output is read to the end before waitFor, so the
    // process never stalls on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
    return out;
  }

  static List<Path> walk(Path dir, java.util.function.Predicate<Path> keep) throws IOException {
    // A missing directory yields an empty list, for example when there are no test AARs.
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).filter(keep).sorted().toList(); }
  }

  static void deleteTree(Path d) throws IOException {
    // Reverse order deletes children before their directories, which Files.delete requires.
    if (Files.exists(d)) try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p); }
  }

  static long mtime(Path p) {
    // An unreadable file counts as newer than any stamp, which forces a rebuild.
    try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return Long.MAX_VALUE; }
  }
}
