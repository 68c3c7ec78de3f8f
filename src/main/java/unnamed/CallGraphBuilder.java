/*
 * Builds a JavaScript call graph in three phases driven by build(). First it loads files
 * breadth-first from the entry files, following require() targets that resolve inside the set of
 * library and main files; load() parses each file and creates one CallGraph node for its top level
 * and one per function. Then it reruns propagate() over every AST node of every loaded module
 * until a whole round adds no abstract value to any set. Last, addCall() turns each call into a
 * call site whose targets come from that fixed point. The maps sites, variables, modules and
 * byRoot are shared by all phases and cleared when build() starts.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ConditionalExpression;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.VariableInitializer;

/**
 * Builds the call graph of a project's JavaScript over Rhino ASTs. Nodes are the top level of each
 * module and its functions; a call resolves to the functions its callee expression may hold, found by
 * a flow-insensitive propagation of functions and objects through variables in scope, object
 * properties, parameters, return values and, across files, {@code require()} with {@code exports.x =},
 * {@code module.exports =} and {@code module.exports.x =}. A require() runs the required module's top
 * level; a callback passed to a call that resolves to nothing is taken as called there.
 * {@code Object.assign} copies the known properties (as the rewrite of {@code export * from} does).
 */
public final class CallGraphBuilder {

  /**
   * Name of the synthetic root node; it has the same form nodeName() gives every other node.
   */
  private static final String ROOT = "Node: <Code body of function LFakeRoot>";
  private static final String EXPORTS = "exports";
  /**
   * Pseudo-property keys kept in Value.props beside real property names: RETURN collects what a
   * function may return, THIS what its this may hold, PROTO the prototype objects that get() also
   * searches.
   */
  private static final String RETURN = "<return>";
  private static final String THIS = "<this>";
  private static final String PROTO = "<proto>";
  /**
   * 200 seconds per build; checkTime() runs once per propagation round, so a single long round can
   * run past it.
   */
  private static final long TIME_LIMIT_MS = 200_000;

  private final File projectDir;
  private final Set<File> mainFiles;
  /**
   * Canonical paths of library and main files; a require() resolving outside this set is never
   * loaded.
   */
  private final Set<String> universe = new HashSet<>();
  private final File workDir;
  private final ModuleFactory moduleFactory = new FallbackFileResolver();

  private CallGraph graph;
  /**
   * Name of the building thread, the key for JsAstParser.threadErrors and CallGraphState records.
   */
  private String thread;
  private long deadline;
  /**
   * Numbers temporary copies in workDir; build() never resets it, so copy names stay distinct
   * across builds of one builder.
   */
  private int copies;
  /**
   * Set by addAll() when a set grows; the propagation loop stops after a round that leaves it
   * false.
   */
  private boolean changed;
  /**
   * Canonical path to module; a tolerated unparsable file maps to null, which still marks it as
   * visited so it is not loaded again.
   */
  private final Map<String, Module> modules = new LinkedHashMap<>();
  /**
   * Lets eval() find the module, and so its module and exports objects, from any node's AST root.
   */
  private final Map<AstRoot, Module> byRoot = new IdentityHashMap<>();
  private final Set<String> moduleNames = new HashSet<>();
  /**
   * One abstract object per function, object literal or new-expression node, so every run of that
   * code shares one object; keyed by identity so each syntactic occurrence is its own key.
   */
  private final Map<AstNode, Value> sites = new IdentityHashMap<>();
  /**
   * Per scope, the values each name may hold; names declared nowhere are kept under the AST root
   * via scopeOf().
   */
  private final Map<Scope, Map<String, Set<Value>>> variables = new IdentityHashMap<>();

  /** An abstract object: a function, an object literal, a new-expression, a module or its exports. */
  private static final class Value {
    /**
     * Non-null only for functions; functions() filters on it, and only load() creates such values.
     */
    final CallGraph.Node function;
    /**
     * Supplies the parameters bindCall() assigns arguments to.
     */
    final FunctionNode functionNode;
    final Map<String, Set<Value>> props = new HashMap<>();

    Value(CallGraph.Node function, FunctionNode functionNode) {
      this.function = function;
      this.functionNode = functionNode;
    }
  }

  /** A loaded file: its AST, its top-level node and its {@code module} object. */
  private static final class Module {
    final AstRoot ast;
    final ResolvedModule resolved;
    final CallGraph.Node top;
    final Value module = new Value(null, null);
    final Value exports = new Value(null, null);
    final Set<String> functionPaths = new HashSet<>();

    Module(AstRoot ast, ResolvedModule resolved, CallGraph.Node top) {
      this.ast = ast;
      this.resolved = resolved;
      this.top = top;
      // module.exports starts out holding the exports object; a later module.exports = x adds x
      // beside it, so require() yields both.
      module.props.put(EXPORTS, new LinkedHashSet<>(Collections.singleton(exports)));
    }
  }

  CallGraphBuilder(File projectDir, Set<File> mainFiles, Set<File> libraryFiles, File workDir) throws IOException {
    this.projectDir = projectDir;
    this.mainFiles = mainFiles;
    this.workDir = workDir;
    for (File file : libraryFiles) {
      // Canonical paths so the lookups in build(), which canonicalise each queued file, match.
      universe.add(file.getCanonicalPath());
    }
    for (File file : mainFiles) {
      universe.add(file.getCanonicalPath());
    }
  }

  /** The entry files the builder was created with. */
  public Set<File> getEntrypoints() {
    return mainFiles;
  }

  /**
   * Builds the graph from the entry files, loading the files their require() calls reach within the
   * library files. An unparsable file is left out and recorded in {@link JsAstParser#threadErrors}; a
   * require() of a file or package that does not exist is recorded in {@link CallGraphState}. Both
   * mark the build failed for the current thread and, unless {@code tolerateUnresolved}, end it.
   *
   * @throws CallGraphException when the build fails and is not tolerated, or takes too long
   */
  public CallGraph build(Set<File> entrypoints, boolean tolerateUnresolved) throws CallGraphException {
    // A fresh graph and cleared maps per build; the copy counter carries over.
    graph = new CallGraph(ROOT);
    List.of(modules, byRoot, sites, variables).forEach(Map::clear);
    moduleNames.clear();
    thread = Thread.currentThread().getName();
    deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
    try {
      // Seeded with the given entry files, which need not be mainFiles.
      Deque<File> queue = new ArrayDeque<>(entrypoints);
      List<Module> mains = new ArrayList<>();
      while (!queue.isEmpty()) {
        File file = queue.poll().getCanonicalFile();
        // Canonicalising first means two spellings of one path load once.
        if (modules.containsKey(file.getPath()) || !universe.contains(file.getPath())) {
          continue;
        }
        Module module = load(file, tolerateUnresolved);
        // Stored before the null check so a failed file is skipped when reached again.
        modules.put(file.getPath(), module);
        if (module == null) {
          continue;
        }
        // Only the given entry files become entry points; other modules are reached through
        // require edges.
        if (entrypoints.stream().anyMatch(f -> sameFile(f, file))) {
          mains.add(module);
        }
        // Only require('literal') calls are followed here; an unresolved require is skipped now
        // and reported by addCall().
        for (FunctionCall call : calls(module.ast)) {
          String required = requiredName(call);
          File target = required == null ? null : ModuleResolver.resolveRequire(file, required);
          if (target != null) {
            queue.add(target);
          }
        }
      }
      mains.forEach(m -> graph.addEntrypoint(m.top));
      // Sets only ever grow, through addAll(), and every value belongs to a finite AST site, so
      // rounds end; the deadline bounds the time they take.
      do {
        changed = false;
        checkTime();
        for (Module module : modules.values()) {
          if (module != null) {
            module.ast.visit(node -> {
              propagate(node);
              return true;
            });
          }
        }
      } while (changed);
      // Calls are added only after the fixed point, so their targets reflect every propagated
      // binding.
      for (Module module : modules.values()) {
        if (module != null) {
          for (FunctionCall call : calls(module.ast)) {
            addCall(module, call, tolerateUnresolved);
          }
        }
      }
    } catch (IOException e) {
      // IOExceptions from canonical paths, parsing or reading surface as CallGraphException.
      throw new CallGraphException("can not read JavaScript files: " + e.getMessage(), e);
    }
    return graph;
  }

  private static boolean sameFile(File a, File b) {
    try {
      return a.getCanonicalPath().equals(b.getCanonicalPath());
    } catch (IOException e) {
      return false;
    }
  }

  private void checkTime() throws CallGraphException {
    if (System.currentTimeMillis() > deadline) {
      throw new CallGraphException("call graph not built within " + TIME_LIMIT_MS + " ms");
    }
  }

  /** Parses the file and adds the nodes of its top level and functions; null when it does not parse. */
  private Module load(File file, boolean tolerate) throws IOException, CallGraphException {
    // In a work directory the third load of app.js parses cg3_app_transpiled.js; otherwise the
    // copy is app_cg_transpiled.js beside the source.
    File copy = workDir != null && workDir.isDirectory()
        ? new File(workDir, "cg" + (++copies) + "_" + file.getName().replace(".js", "_transpiled.js"))
        : new File(file.getParentFile(), file.getName().replace(".js", "_cg_transpiled.js"));
    AstRoot ast;
    try {
      ast = JsAstParser.parseTranspiled(file, copy, copy.getParentFile());
    } finally {
      // Removed in finally so the copy goes even when parsing throws.
      Files.deleteIfExists(copy.toPath());
    }
    // Parse failures are read from the per-thread error map under this file's path, not from the
    // returned AST.
    Map<String, Set<String>> errors = JsAstParser.threadErrors.get(thread);
    if (errors != null && errors.containsKey(file.getPath())) {
      if (!tolerate) {
        throw new CallGraphException("can not parse " + file + ": " + errors.get(file.getPath()));
      }
      return null;
    }
    ResolvedModule resolved = moduleFactory.createModule(projectDir, file);
    String name = resolved.getClassName();
    // A second module named Foo becomes Foo$2, a third Foo$3, keeping node keys distinct.
    for (int i = 2; !moduleNames.add(name); i++) {
      name = resolved.getClassName() + "$" + i;
    }
    String key = "L" + name + "/nodejsModule";
    byte[] text = Files.readAllBytes(file.toPath());
    // Counts newlines, plus one when the last line has none: "a\nb" and "a\nb\n" both give 2, an
    // empty file 1.
    int lines = text.length > 0 && text[text.length - 1] == '\n' ? 0 : 1;
    for (byte b : text) {
      lines += b == '\n' ? 1 : 0;
    }
    Module module = new Module(ast, resolved,
        graph.addNode(nodeName(key), new CgTargetKey(key), new ModuleSource(resolved.getUrl(), 1, Math.max(1, lines))));
    byRoot.put(ast, module);
    // Every function gets its node and function value before propagation, so site() later returns
    // this same value for the FunctionNode.
    ast.visit(node -> {
      if (node instanceof FunctionNode) {
        FunctionNode fn = (FunctionNode) node;
        String path = key + "/" + functionPath(module, fn);
        // The end line is raised to the start line when it is smaller.
        CallGraph.Node cgNode = graph.addNode(nodeName(path), new CgTargetKey(path),
            new ModuleSource(resolved.getUrl(), fn.getLineno(), Math.max(fn.getLineno(), fn.getEndLineno())));
        Value value = new Value(cgNode, fn);
        // A fresh prototype object per function lets new F() link its object to it through PROTO,
        // so methods written to F.prototype are found by get().
        value.props.put("prototype", new LinkedHashSet<>(Collections.singleton(new Value(null, null))));
        sites.put(fn, value);
      }
      return true;
    });
    return module;
  }

  private static String nodeName(String key) {
    return "Node: <Code body of function " + key + ">";
  }

  /** The function's path below its module: enclosing functions' names, then its own, unique in the module. */
  private static String functionPath(Module module, FunctionNode fn) {
    // A function inner inside outer gets outer/inner; nesting is read through every FunctionNode
    // ancestor.
    StringBuilder path = new StringBuilder(functionName(fn));
    for (AstNode p = fn.getParent(); p != null; p = p.getParent()) {
      if (p instanceof FunctionNode) {
        path.insert(0, functionName((FunctionNode) p) + "/");
      }
    }
    String result = path.toString();
    for (int i = 2; !module.functionPaths.add(result); i++) {
      result = path + "@" + fn.getLineno() + (i > 2 ? "_" + i : "");
    }
    return result;
  }

  /** The declared name, else the name the function is assigned to, else {@code anonymous@<line>}. */
  private static String functionName(FunctionNode fn) {
    if (fn.getFunctionName() != null) {
      return fn.getFunctionName().getIdentifier();
    }
    AstNode parent = fn.getParent();
    // The name comes from a var initializer, an assignment target or an object key, as in obj.run
    // = function () {} giving run.
    AstNode target = parent instanceof VariableInitializer ? ((VariableInitializer) parent).getTarget()
        : parent instanceof Assignment ? ((Assignment) parent).getLeft()
        : parent instanceof ObjectProperty ? ((ObjectProperty) parent).getLeft() : null;
    String name = target instanceof PropertyGet ? ((PropertyGet) target).getProperty().getIdentifier()
        : target instanceof Name ? ((Name) target).getIdentifier()
        : target instanceof StringLiteral ? ((StringLiteral) target).getValue() : null;
    // Names that are not plain identifiers, such as the key 'do-it', fall back to
    // anonymous@<line>.
    return name != null && name.matches("[A-Za-z_$][0-9A-Za-z_$]*") ? name : "anonymous@" + fn.getLineno();
  }

  private static List<FunctionCall> calls(AstRoot ast) {
    List<FunctionCall> calls = new ArrayList<>();
    ast.visit(node -> {
      if (node instanceof FunctionCall) {
        calls.add((FunctionCall) node);
      }
      return true;
    });
    return calls;
  }

  /** The module name of a {@code require('name')} call, or null. */
  private static String requiredName(FunctionCall call) {
    // Only a bare require with exactly one string-literal argument counts; require(x) and
    // a.require('b') give null.
    if (call.getTarget() instanceof Name && ((Name) call.getTarget()).getIdentifier().equals("require")
        && call.getArguments().size() == 1 && call.getArguments().get(0) instanceof StringLiteral) {
      return ((StringLiteral) call.getArguments().get(0)).getValue();
    }
    return null;
  }

  /** One propagation step for a node: bindings, property writes, returns, arguments and receivers. */
  private void propagate(AstNode node) {
    if (node instanceof VariableInitializer) {
      VariableInitializer init = (VariableInitializer) node;
      if (init.getInitializer() != null) {
        // A declaration without initializer binds nothing.
        assign(init.getTarget(), eval(init.getInitializer()));
      }
    } else if (node instanceof Assignment && node.getType() == Token.ASSIGN) {
      assign(((Assignment) node).getLeft(), eval(((Assignment) node).getRight()));
    } else if (node instanceof ObjectProperty && node.getParent() instanceof ObjectLiteral
        && !isPattern((ObjectLiteral) node.getParent())) {
      String key = propertyName(((ObjectProperty) node).getLeft());
      if (key != null) {
        addAll(site(node.getParent()).props.computeIfAbsent(key, k -> new LinkedHashSet<>()),
            eval(((ObjectProperty) node).getRight()));
      }
    } else if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
      FunctionNode fn = (FunctionNode) node;
      // A function statement binds its name in the enclosing scope, a named function expression
      // only inside itself.
      Scope scope = fn.getFunctionType() == FunctionNode.FUNCTION_STATEMENT ? fn.getParentScope() : fn;
      if (scope != null) {
        String name = fn.getFunctionName().getIdentifier();
        Scope defining = scope.getDefiningScope(name);
        addAll(variable(defining != null ? defining : scope, name), Collections.singleton(sites.get(fn)));
      }
    } else if (node instanceof ReturnStatement && ((ReturnStatement) node).getReturnValue() != null) {
      // For a return outside any function enclosingFunction() gives null, sites has no entry, and
      // nothing is recorded.
      Value fn = sites.get(enclosingFunction(node));
      if (fn != null) {
        addAll(fn.props.computeIfAbsent(RETURN, k -> new LinkedHashSet<>()),
            eval(((ReturnStatement) node).getReturnValue()));
      }
    } else if (node instanceof FunctionCall && ((FunctionCall) node).getTarget().toSource().equals("Object.assign")) {
      List<AstNode> args = ((FunctionCall) node).getArguments();
      for (int i = 1; i < args.size(); i++) {
        for (Value from : eval(args.get(i))) {
          // Entries and value sets are copied before iterating because the target may be the
          // source, whose map and sets addAll() then changes.
          for (Map.Entry<String, Set<Value>> prop : new ArrayList<>(from.props.entrySet())) {
            eval(args.get(0)).forEach(to -> addAll(to.props.computeIfAbsent(prop.getKey(), k -> new LinkedHashSet<>()),
                new ArrayList<>(prop.getValue())));
          }
        }
      }
    } else if (node instanceof FunctionCall) {
      bindCall((FunctionCall) node);
    }
  }

  /** Binds a call's arguments to the callees' parameters and its receiver to their {@code this}. */
  private void bindCall(FunctionCall call) {
    List<AstNode> args = call.getArguments();
    Set<Value> receiver = Collections.emptySet();
    // Index of the argument bound to the first parameter.
    int shift = 0;
    if (call.getTarget() instanceof PropertyGet) {
      PropertyGet get = (PropertyGet) call.getTarget();
      String method = get.getProperty().getIdentifier();
      receiver = eval(get.getTarget());
      // f.call(o, a) binds this to o and a to the first parameter; f.apply(o, arr) sets shift to
      // the argument count, so no parameter is bound. When the receiver holds no functions, call
      // and apply are ordinary methods.
      if ((method.equals("call") || method.equals("apply")) && functions(receiver).size() > 0) {
        receiver = args.isEmpty() ? Collections.emptySet() : eval(args.get(0));
        shift = method.equals("call") ? 1 : args.size();
      }
    }
    if (call instanceof NewExpression) {
      // For new F(), this is the new object's site, whose PROTO gains every prototype of F.
      receiver = Collections.singleton(site(call));
    }
    for (Value callee : callees(call)) {
      addAll(callee.props.computeIfAbsent(THIS, k -> new LinkedHashSet<>()), receiver);
      if (call instanceof NewExpression) {
        addAll(site(call).props.computeIfAbsent(PROTO, k -> new LinkedHashSet<>()), get(callee, "prototype"));
      }
      // Never null: callees() keeps only values with a function, and load() creates those with
      // their FunctionNode.
      List<AstNode> params = callee.functionNode.getParams();
      // Surplus arguments are dropped; parameters lacking an argument stay unbound.
      for (int i = 0; i < params.size() && i + shift < args.size(); i++) {
        assign(params.get(i), eval(args.get(i + shift)));
      }
    }
  }

  /** Adds the values to what the target (a name, a property or an object pattern) may hold. */
  private void assign(AstNode target, Set<Value> values) {
    if (target instanceof Name) {
      Name name = (Name) target;
      // Undeclared names bind at the module's top level.
      addAll(variable(scopeOf(name), name.getIdentifier()), values);
    } else if (target instanceof PropertyGet || target instanceof ElementGet) {
      String key = propertyName(target);
      AstNode object = target instanceof PropertyGet ? ((PropertyGet) target).getTarget()
          : ((ElementGet) target).getTarget();
      // A write without a key, as a[0], is skipped; otherwise it goes to every object the base may
      // be.
      if (key != null) {
        for (Value v : eval(object)) {
          addAll(v.props.computeIfAbsent(key, k -> new LinkedHashSet<>()), values);
        }
      }
    } else if (target instanceof ObjectLiteral) {
      for (ObjectProperty p : ((ObjectLiteral) target).getElements()) {
        String key = propertyName(p.getLeft());
        if (key != null) {
          Set<Value> member = new LinkedHashSet<>();
          values.forEach(v -> member.addAll(get(v, key)));
          assign(p.getRight() != null ? p.getRight() : p.getLeft(), member);
        }
      }
    }
  }

  private static boolean isPattern(ObjectLiteral literal) {
    AstNode parent = literal.getParent();
    // A literal counts as a pattern only as a declarator target or on an assignment's left.
    return parent instanceof VariableInitializer && ((VariableInitializer) parent).getTarget() == literal
        || parent instanceof Assignment && ((Assignment) parent).getLeft() == literal;
  }

  /** The values an expression may have. */
  private Set<Value> eval(AstNode e) {
    if (e instanceof ParenthesizedExpression) {
      return eval(((ParenthesizedExpression) e).getExpression());
    } else if (e instanceof Name) {
      Name name = (Name) e;
      Set<Value> values = variable(scopeOf(name), name.getIdentifier());
      Module module = byRoot.get(e.getAstRoot());
      // exports and module fall back to the module's own objects only when undeclared and nothing
      // was bound to them at top level.
      if (values.isEmpty() && module != null && name.getDefiningScope() == null) {
        if (name.getIdentifier().equals(EXPORTS)) {
          return Collections.singleton(module.exports);
        } else if (name.getIdentifier().equals("module")) {
          return Collections.singleton(module.module);
        }
      }
      return values;
    } else if (e instanceof FunctionNode || e instanceof ObjectLiteral) {
      // For a function this is the value made in load(); for a literal the site object propagate()
      // fills.
      return Collections.singleton(site(e));
    } else if (e instanceof PropertyGet || e instanceof ElementGet) {
      String key = propertyName(e);
      Set<Value> result = new LinkedHashSet<>();
      // A read without a key yields nothing; otherwise prototypes are searched too via get().
      if (key != null) {
        eval(e instanceof PropertyGet ? ((PropertyGet) e).getTarget() : ((ElementGet) e).getTarget())
            .forEach(v -> result.addAll(get(v, key)));
      }
      return result;
    } else if (e instanceof NewExpression) {
      return Collections.singleton(site(e));
    } else if (e instanceof FunctionCall) {
      FunctionCall call = (FunctionCall) e;
      Module required = requiredModule(call);
      if (required != null) {
        // Yields the exports property of the required module's module object, so both exports.x =
        // and module.exports = contribute.
        return get(required.module, EXPORTS);
      }
      if (call.getTarget() instanceof PropertyGet
          && ((PropertyGet) call.getTarget()).getProperty().getIdentifier().equals("bind")) {
        // f.bind(...) evaluates to the functions f may hold, so calls of the bound function reach
        // the same nodes.
        return functions(eval(((PropertyGet) call.getTarget()).getTarget()));
      }
      Set<Value> result = new LinkedHashSet<>();
      // Any other call yields the union of its callees' return values.
      callees(call).forEach(f -> result.addAll(get(f, RETURN)));
      return result;
    } else if (e instanceof ConditionalExpression) {
      Set<Value> result = new LinkedHashSet<>(eval(((ConditionalExpression) e).getTrueExpression()));
      result.addAll(eval(((ConditionalExpression) e).getFalseExpression()));
      return result;
    } else if (e instanceof Assignment) {
      return eval(((Assignment) e).getRight());
    } else if (e instanceof InfixExpression && (e.getType() == Token.OR || e.getType() == Token.AND)) {
      Set<Value> result = new LinkedHashSet<>(eval(((InfixExpression) e).getLeft()));
      result.addAll(eval(((InfixExpression) e).getRight()));
      return result;
    } else if (e instanceof KeywordLiteral && e.getType() == Token.THIS) {
      FunctionNode fn = enclosingFunction(e);
      Module module = byRoot.get(e.getAstRoot());
      // this in a function reads its THIS set; at top level it is the module's exports.
      return fn != null ? get(sites.get(fn), THIS) : module != null ? get(module.module, EXPORTS) : Collections.emptySet();
    }
    return Collections.emptySet();
  }

  /** The functions a call may invoke. */
  private Set<Value> callees(FunctionCall call) {
    AstNode target = call.getTarget();
    if (target instanceof PropertyGet) {
      String method = ((PropertyGet) target).getProperty().getIdentifier();
      Set<Value> receivers = functions(eval(((PropertyGet) target).getTarget()));
      // f.call and f.apply invoke f itself when f holds functions; otherwise call or apply is
      // looked up as a property.
      if ((method.equals("call") || method.equals("apply")) && !receivers.isEmpty()) {
        return receivers;
      }
    }
    return functions(eval(target));
  }

  private static Set<Value> functions(Set<Value> values) {
    Set<Value> result = new LinkedHashSet<>();
    for (Value v : values) {
      if (v.function != null) {
        result.add(v);
      }
    }
    return result;
  }

  /** The values of a property, looked up on the object and then on its prototypes. */
  private static Set<Value> get(Value object, String key) {
    Set<Value> own = object.props.getOrDefault(key, Collections.emptySet());
    Set<Value> protos = object.props.getOrDefault(PROTO, Collections.emptySet());
    if (protos.isEmpty()) {
      return own;
    }
    Set<Value> result = new LinkedHashSet<>(own);
    protos.forEach(p -> result.addAll(p.props.getOrDefault(key, Collections.emptySet())));
    return result;
  }

  /**
   * Null for non-require calls and for a require whose file does not resolve, was not loaded or
   * did not parse; IO errors also give null.
   */
  private Module requiredModule(FunctionCall call) {
    String name = requiredName(call);
    Module module = byRoot.get(call.getAstRoot());
    if (name == null || module == null) {
      return null;
    }
    try {
      File target = ModuleResolver.resolveRequire(module.resolved.getFile(), name);
      return target == null ? null : modules.get(target.getPath());
    } catch (IOException e) {
      return null;
    }
  }

  /** The abstract object created at a function, object literal or new-expression. */
  private Value site(AstNode node) {
    return sites.computeIfAbsent(node, n -> new Value(null, null));
  }

  /**
   * Creates an empty set on first read and returns the live set, which addAll() grows in place.
   */
  private Set<Value> variable(Scope scope, String name) {
    return variables.computeIfAbsent(scope, s -> new HashMap<>()).computeIfAbsent(name, n -> new LinkedHashSet<>());
  }

  /** The scope defining the name, or the module's top level for names it never declares. */
  private static Scope scopeOf(Name name) {
    Scope defining = name.getDefiningScope();
    return defining != null ? defining : name.getAstRoot();
  }

  /**
   * a.b and a['b'] give b; a Name or string key gives its text; other forms, such as a number,
   * give null.
   */
  private static String propertyName(AstNode node) {
    if (node instanceof PropertyGet) {
      return ((PropertyGet) node).getProperty().getIdentifier();
    } else if (node instanceof ElementGet) {
      return propertyName(((ElementGet) node).getElement());
    } else if (node instanceof Name) {
      return ((Name) node).getIdentifier();
    } else if (node instanceof StringLiteral) {
      return ((StringLiteral) node).getValue();
    }
    return null;
  }

  /**
   * The nearest enclosing FunctionNode, or null at module top level.
   */
  private static FunctionNode enclosingFunction(AstNode node) {
    for (AstNode p = node.getParent(); p != null; p = p.getParent()) {
      if (p instanceof FunctionNode) {
        return (FunctionNode) p;
      }
    }
    return null;
  }

  /**
   * Every growth of a shared set during propagation goes through here, which is what keeps the
   * fixed-point test correct.
   */
  private void addAll(Set<Value> target, Collection<Value> values) {
    if (target.addAll(values)) {
      changed = true;
    }
  }

  /** Adds a call site with its line and targets to the node of the function holding the call. */
  private void addCall(Module module, FunctionCall call, boolean tolerate) throws IOException, CallGraphException {
    FunctionNode fn = enclosingFunction(call);
    // sites.get(fn) exists for every function, since load() registered each FunctionNode.
    CallGraph.Node caller = fn == null ? module.top : sites.get(fn).function;
    Set<CallGraph.Node> targets = new LinkedHashSet<>();
    String required = requiredName(call);
    // A require edge goes to the required module's top-level node, modelling that its body runs
    // there.
    if (required != null) {
      File file = ModuleResolver.resolveRequire(module.resolved.getFile(), required);
      Module target = file == null ? null : modules.get(file.getPath());
      if (target != null) {
        targets.add(target.top);
      } else if (file == null && !ModuleResolver.isCoreModule(required)) {
        CallGraphState.addUnresolved(thread, caller);
        CallGraphState.setFailed(thread, true);
        if (!tolerate) {
          throw new CallGraphException("can not resolve require('" + required + "') in " + module.resolved.getFile());
        }
      }
    } else {
      callees(call).forEach(v -> targets.add(v.function));
      // With no known callee, each function passed as an argument is taken as called here, so
      // lib.on('x', function h() {}) with an unknown lib gets an edge to h.
      if (targets.isEmpty()) {
        for (AstNode arg : call.getArguments()) {
          functions(eval(arg)).forEach(v -> targets.add(v.function));
        }
      }
    }
    // The declared target is the first target's key, or the callee's source text, such as
    // console.log, when there is none.
    CgTargetKey key = targets.isEmpty() ? new CgTargetKey(call.getTarget().toSource())
        : targets.iterator().next().getReference();
    CgEdge site = graph.addCallSite(caller, key, call.getLineno());
    targets.forEach(t -> graph.addTarget(caller, site, t));
  }
}
