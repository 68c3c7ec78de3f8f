package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Node;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.VariableInitializer;

/**
 * The shared Rhino front end. Parses at Rhino's newest language version with error recovery in IDE
 * mode, after a same-line rewrite of ES module syntax ({@code import}/{@code export} to
 * {@code require}/{@code exports}, hashbang emptied, a catch without binding given one), so every line
 * stays where it was. Syntax errors
 * that remain are recorded per thread and file in {@link #threadErrors}, not thrown.
 */
public final class JsAstParser {

  /** Parsed trees by canonical path of the source file; trees of files with errors are not kept. */
  public static final Map<String, AstRoot> astCache = new ConcurrentHashMap<>();

  /** Thread name to (canonical path of the file to its syntax error messages). */
  public static final Map<String, Map<String, Set<String>>> threadErrors = new ConcurrentHashMap<>();

  /**
   * Groups: 1 is the default name, 2 the namespace, 3 the brace list, and 4 and 5 the quote and
   * module. "from" is optional, so import 'm' matches too.
   */
  private static final Pattern IMPORT = Pattern.compile("(?m)^[ \\t]*import(?![\\w$])\\s*(?:([\\w$]+)\\s*,?\\s*)?"
      + "(?:\\*\\s*as\\s+([\\w$]+)\\s*|\\{([^}]*)\\}\\s*)?(?:from\\s*)?" + module(4) + "[ \\t]*;?");
  /**
   * Group 1 is the list; groups 2 and 3 are the quote and module, null without from.
   */
  private static final Pattern EXPORT_LIST = Pattern.compile("(?m)^[ \\t]*export\\s*\\{([^}]*)\\}\\s*"
      + "(?:from\\s*" + module(2) + ")?[ \\t]*;?");
  private static final Pattern EXPORT_ALL = Pattern.compile("(?m)^[ \\t]*export\\s*\\*\\s*(?:as\\s+([\\w$]+)\\s*)?"
      + "from\\s*" + module(2) + "[ \\t]*;?");
  /**
   * Group 1 keeps the indentation.
   */
  private static final Pattern EXPORT_DEFAULT = Pattern.compile("(?m)^([ \\t]*)export\\s+default\\s+");
  /**
   * The lookahead keeps the declaration; only the export keyword is removed.
   */
  private static final Pattern EXPORT_DECLARATION = Pattern.compile(
      "(?m)^([ \\t]*)export\\s+(?=(?:async\\s+)?function|var\\s|let\\s|const\\s|class\\s)");

  /** {@code catch {} without a binding: Rhino parses it, but its tree cannot be visited (CatchClause.visit). */
  private static final Pattern BARE_CATCH = Pattern.compile("\\bcatch(\\s*)\\{");

  private static final CompilerEnvirons ENVIRONMENT = createEnvironment();

  private JsAstParser() {
  }

  /** A quoted module name: the quote is group {@code quoteGroup}, the name the group after it. */
  private static String module(int quoteGroup) {
    // The backreference makes the closing quote match the opening one; a name with a quote or line
    // break never matches.
    return "(['\"])([^'\"\\n]+)\\" + quoteGroup;
  }

  /** The one parser configuration, built once. */
  static CompilerEnvirons environment() {
    return ENVIRONMENT;
  }

  private static CompilerEnvirons createEnvironment() {
    CompilerEnvirons env = new CompilerEnvirons();
    env.setLanguageVersion(Context.VERSION_ES6);
    // With recovery, errors are reported to the Recorder and a tree still comes back.
    env.setRecoverFromErrors(true);
    env.setIdeMode(true);
    env.setRecordingComments(false);
    return env;
  }

  /**
   * Parses a file (cached by canonical path).
   *
   * @param canonicalPath the file's canonical path
   * @param sourceName the name used in error messages
   * @return the tree; a file with syntax errors gives the recovered tree
   * @throws IOException when the file cannot be read
   */
  public static AstRoot parseFile(String canonicalPath, String sourceName) throws IOException {
    // Only clean trees are cached, so a file with errors is read and parsed again on every call.
    AstRoot cached = astCache.get(canonicalPath);
    if (cached != null) {
      return cached;
    }
    String text = new String(Files.readAllBytes(new File(canonicalPath).toPath()), StandardCharsets.UTF_8);
    return parse(transpile(text), canonicalPath, sourceName);
  }

  /**
   * Writes the same-line rewrite of {@code source} to {@code transpiledFile} and returns its tree.
   *
   * @param source the JavaScript file
   * @param transpiledFile the copy to write, {@code <name>_transpiled.js} beside the source
   * @param outputDir the folder of the copy, created when missing
   * @return the tree, with the source's canonical path as its source name
   * @throws IOException when the source cannot be read or the copy cannot be written
   */
  public static AstRoot parseTranspiled(File source, File transpiledFile, File outputDir) throws IOException {
    String text = transpile(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
    outputDir.mkdirs();
    // The copy is always written; a cached tree is still returned when present.
    Files.write(transpiledFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
    String path = source.getCanonicalPath();
    AstRoot cached = astCache.get(path);
    return cached != null ? cached : parse(text, path, source.getName());
  }

  private static AstRoot parse(String text, String path, String sourceName) {
    Set<String> errors = new TreeSet<>();
    AstRoot root;
    try {
      root = new Parser(environment(), new Recorder(sourceName, errors)).parse(text, path, 1);
    } catch (RuntimeException e) {
      errors.add(sourceName + ": " + e.getMessage());
      root = new AstRoot();
      root.setSourceName(path);
    }
    if (errors.isEmpty()) {
      astCache.put(path, root);
    } else {
      // Errors are kept per thread name and accumulate for a path across calls.
      threadErrors.computeIfAbsent(Thread.currentThread().getName(), k -> new ConcurrentHashMap<>())
          .computeIfAbsent(path, k -> new HashSet<>()).addAll(errors);
    }
    return root;
  }

  /** Rewrites ES module syntax and a hashbang line into text Rhino parses, keeping every line in place. */
  static String transpile(String text) {
    // The hashbang line is emptied but its line break is kept. A file that is only a hashbang
    // becomes empty.
    if (text.startsWith("#!")) {
      int end = text.indexOf('\n');
      text = end < 0 ? "" : text.substring(end);
    }
    // Declarations go last because exportDeclarations parses the text, and it needs the other
    // rewrites already done.
    text = replace(IMPORT, text, m -> {
      // Example: import a, {b as c} from 'm' gives var a = require('m'), c = require('m').b;
      String require = "require(" + m.group(4) + m.group(5) + m.group(4) + ")";
      StringBuilder vars = new StringBuilder();
      if (m.group(1) != null) {
        vars.append(", ").append(m.group(1)).append(" = ").append(require);
      }
      if (m.group(2) != null) {
        vars.append(", ").append(m.group(2)).append(" = ").append(require);
      }
      for (String[] spec : specifiers(m.group(3))) {
        vars.append(", ").append(spec[1]).append(" = ").append(require).append('.').append(spec[0]);
      }
      // A side-effect import becomes only require('m');
      return vars.length() == 0 ? require + ";" : "var " + vars.substring(2) + ";";
    });
    text = replace(EXPORT_LIST, text, m -> {
      StringBuilder out = new StringBuilder();
      for (String[] spec : specifiers(m.group(1))) {
        // Example: export {a as b} gives exports.b = a; with from 'm' it gives exports.b =
        // require('m').a;
        String value = m.group(3) == null ? spec[0] : "require(" + m.group(2) + m.group(3) + m.group(2) + ")." + spec[0];
        out.append("exports.").append(spec[1]).append(" = ").append(value).append("; ");
      }
      return out.toString();
    });
    text = replace(EXPORT_ALL, text, m -> {
      String require = "require(" + m.group(2) + m.group(3) + m.group(2) + ")";
      // export * as n from 'm' gives exports.n = require('m');
      return m.group(1) == null ? "Object.assign(exports, " + require + ");"
          : "exports." + m.group(1) + " = " + require + ";";
    });
    text = EXPORT_DEFAULT.matcher(text).replaceAll("$1module.exports = ");
    // catch { becomes catch ($unusedCatchBinding) {, keeping the whitespace; \$ is a literal
    // dollar.
    text = BARE_CATCH.matcher(text).replaceAll("catch (\\$unusedCatchBinding)$1{");
    return exportDeclarations(text);
  }

  /** {@code export function f…}/{@code export var a…} lose the keyword; {@code exports.f = f;} ends their last line. */
  private static String exportDeclarations(String text) {
    Set<Integer> lines = new HashSet<>();
    Matcher m = EXPORT_DECLARATION.matcher(text);
    StringBuilder stripped = new StringBuilder();
    while (m.find()) {
      // Stripping removes characters only within the line, so these line numbers hold in the
      // stripped text.
      lines.add(lineOf(text, m.start()));
      m.appendReplacement(stripped, "$1");
    }
    if (lines.isEmpty()) {
      return text;
    }
    m.appendTail(stripped);
    text = stripped.toString();
    AstRoot root;
    try {
      // This second parse only finds names and end lines; its errors are dropped, and on an
      // exception the stripped text goes without export lines.
      root = new Parser(environment(), new Recorder("", new HashSet<>())).parse(text, "", 1);
    } catch (RuntimeException e) {
      return text;
    }
    String[] source = text.split("\n", -1);
    // Only top-level statements are visited.
    for (Node statement : root) {
      AstNode node = (AstNode) statement;
      if (!lines.contains(node.getLineno())) {
        continue;
      }
      StringBuilder exports = new StringBuilder();
      // An anonymous function gets no exports line.
      if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
        String name = ((FunctionNode) node).getName();
        exports.append(" exports.").append(name).append(" = ").append(name).append(';');
      } else if (node instanceof VariableDeclaration) {
        for (VariableInitializer init : ((VariableDeclaration) node).getVariables()) {
          // Destructuring targets get no exports line.
          if (init.getTarget() instanceof Name) {
            String name = init.getTarget().getString();
            exports.append(" exports.").append(name).append(" = ").append(name).append(';');
          }
        }
      }
      int last = lineOf(text, node.getAbsolutePosition() + node.getLength()) - 1;
      // A trailing \r stays last, so CRLF line ends survive.
      source[last] = source[last].endsWith("\r") ? source[last].substring(0, source[last].length() - 1) + exports + "\r"
          : source[last] + exports;
    }
    // split with -1 kept the trailing empty lines, so the line count is unchanged.
    return String.join("\n", source);
  }

  private interface Rewrite {
    String apply(Matcher m);
  }

  /** Replaces each match by the rewrite, followed by the match's line breaks so later lines keep their numbers. */
  private static String replace(Pattern pattern, String text, Rewrite rewrite) {
    Matcher m = pattern.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      // Only the line breaks of the match are kept; a three-line import leaves two.
      String breaks = m.group().replaceAll("[^\\n]", "");
      // quoteReplacement stops a $ in the rewrite from being read as a group reference.
      m.appendReplacement(out, Matcher.quoteReplacement(rewrite.apply(m) + breaks));
    }
    return m.appendTail(out).toString();
  }

  /** {@code a, b as c} gives {a, a} and {b, c}. */
  private static Iterable<String[]> specifiers(String list) {
    List<String[]> specs = new ArrayList<>();
    if (list != null) {
      for (String spec : list.split(",")) {
        // " b as c " gives {b, c}; "a" gives {a, a}.
        String[] parts = spec.trim().split("\\s+as\\s+");
        // Skips the empty piece a trailing comma leaves, as in {a, }.
        if (!parts[0].isEmpty()) {
          specs.add(new String[] {parts[0], parts[parts.length - 1]});
        }
      }
    }
    return specs;
  }

  private static int lineOf(String text, int offset) {
    int line = 1;
    // An offset past the end counts up to the end of the text.
    for (int i = 0; i < Math.min(offset, text.length()); i++) {
      if (text.charAt(i) == '\n') {
        line++;
      }
    }
    return line;
  }

  /** Collects syntax errors; warnings are dropped. */
  private static final class Recorder implements ErrorReporter {
    private final String sourceName;
    private final Set<String> errors;

    Recorder(String sourceName, Set<String> errors) {
      this.sourceName = sourceName;
      this.errors = errors;
    }

    /**
     * Warnings never mark a file as having errors.
     */
    @Override
    public void warning(String message, String source, int line, String lineSource, int lineOffset) {
    }

    @Override
    public void error(String message, String source, int line, String lineSource, int lineOffset) {
      errors.add(sourceName + ":" + line + ": " + message);
    }

    @Override
    public EvaluatorException runtimeError(String message, String source, int line, String lineSource,
        int lineOffset) {
      // Returned, not thrown; when the parser throws it, parse catches it as a RuntimeException.
      return new EvaluatorException(message, source, line, lineSource, lineOffset);
    }
  }
}
