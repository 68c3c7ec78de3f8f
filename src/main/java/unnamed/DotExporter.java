package unnamed;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.wala.classLoader.CallSiteReference;
import com.ibm.wala.classLoader.IClass;
import com.ibm.wala.classLoader.IMethod;
import com.ibm.wala.classLoader.Language;
import com.ibm.wala.ipa.callgraph.AnalysisCacheImpl;
import com.ibm.wala.ipa.callgraph.AnalysisScope;
import com.ibm.wala.ipa.callgraph.CGNode;
import com.ibm.wala.ipa.callgraph.CallGraphBuilderCancelException;
import com.ibm.wala.ipa.callgraph.Entrypoint;
import com.ibm.wala.ipa.callgraph.impl.DefaultEntrypoint;
import com.ibm.wala.ipa.callgraph.impl.Util;
import com.ibm.wala.ipa.cha.ClassHierarchyException;
import com.ibm.wala.ipa.cha.IClassHierarchy;
import com.ibm.wala.types.ClassLoaderReference;
import com.ibm.wala.types.Selector;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Builds Java call graphs with WALA (0-CFA from an entry class) and converts them into the own
 * {@link CallGraph}; holds the scope, the class hierarchy and the call graphs built per entry class
 * set. Also writes call graphs as Graphviz DOT files.
 */
public class DotExporter {

  /** Name of the synthetic root, as WALA names its fake root method. */
  static final String FAKE_ROOT = "Node: < Primordial, Lcom/ibm/wala/FakeRootClass, fakeRootMethod()V >";

  /**
   * Set by loadScope; null before that.
   */
  public AnalysisScope scope;
  public ClassHierarchyView classHierarchy;
  /** Call graphs by the JSON of their entry class set. */
  public final Map<String, CallGraph> callGraphs = new HashMap<>();
  /** Whether the call graph of the key missed a target outside the scope. */
  public final Map<String, Boolean> targetFlags = new HashMap<>();

  /** Reads the scope file and builds its class hierarchy. */
  public void loadScope(String scopeFile) throws IOException, CallGraphException {
    scope = ScopeReader.readScope(scopeFile, DotExporter.class.getClassLoader());
    try {
      // A hierarchy failure is rethrown with the scope file named in the message.
      classHierarchy = HierarchyFactory.make(scope);
    } catch (ClassHierarchyException e) {
      throw new CallGraphException("class hierarchy of " + scopeFile + " failed", e);
    }
  }

  /**
   * The entry points of the classes: {@code main(String[])} where a class declares it, else its
   * public non-abstract methods. Empty when no class is found.
   */
  public static Iterable<Entrypoint> findEntrypoints(ClassHierarchyView hierarchy,
      Set<String> classNames, LoggerQueueSingleton logger) {
    IClassHierarchy cha = hierarchy.unwrap();
    List<Entrypoint> entrypoints = new ArrayList<>();
    for (String className : classNames) {
      IClass type = cha.lookupClass(TypeRef.find(LoaderRef.PRIMARY, TypeNameParser.parse(className)));
      // Unknown classes are logged and skipped, so the result may be empty.
      if (type == null) {
        logger.safeLogInfo("entry class not in the class hierarchy: " + className, DotExporter.class);
        continue;
      }
      IMethod main = type.getMethod(Selector.make("main([Ljava/lang/String;)V"));
      // Only a static main declared by the class itself counts. An inherited main leaves the class
      // with its public methods as entries.
      if (main != null && main.isStatic() && main.getDeclaringClass().equals(type)) {
        entrypoints.add(new DefaultEntrypoint(main, cha));
        // A class with main contributes main alone.
        continue;
      }
      // Only methods declared in the class are used; inherited public methods are not entries.
      for (IMethod method : type.getDeclaredMethods()) {
        if (method.isPublic() && !method.isAbstract()) {
          entrypoints.add(new DefaultEntrypoint(method, cha));
        }
      }
    }
    return entrypoints;
  }

  /** Builds the 0-CFA call graph of the entry points (CHA when 0-CFA fails) as own call graph. */
  public static CallGraph buildCallGraph(AnalysisScope scope, ClassHierarchyView hierarchy,
      Iterable<Entrypoint> entrypoints) throws CallGraphException {
    IClassHierarchy cha = hierarchy.unwrap();
    com.ibm.wala.ipa.callgraph.AnalysisOptions options =
        new com.ibm.wala.ipa.callgraph.AnalysisOptions(scope, entrypoints);
    com.ibm.wala.ipa.callgraph.CallGraph cg;
    try {
      // 0-CFA without a progress monitor.
      cg = Util.makeZeroCFABuilder(Language.JAVA, options, new AnalysisCacheImpl(), cha)
          .makeCallGraph(options, null);
    } catch (CallGraphBuilderCancelException e) {
      throw new CallGraphException("call graph cancelled", e);
    } catch (RuntimeException e) {
      try {
        com.ibm.wala.ipa.callgraph.cha.CHACallGraph chaGraph =
            new com.ibm.wala.ipa.callgraph.cha.CHACallGraph(cha);
        chaGraph.init(entrypoints);
        cg = chaGraph;
      } catch (Exception chaFailure) {
        // The message is the 0-CFA failure and the cause the CHA one.
        throw new CallGraphException("call graph failed: " + e.getMessage(), chaFailure);
      }
    }
    return convert(cg, cha);
  }

  private static CallGraph convert(com.ibm.wala.ipa.callgraph.CallGraph cg, IClassHierarchy cha) {
    // The root carries WALA's fake root name, so consumers of traces and DOT files recognise it.
    CallGraph own = new CallGraph(FAKE_ROOT);
    // The missing-target flag is recorded under the building thread's name.
    String thread = Thread.currentThread().getName();
    // Keyed by node instance.
    Map<CallGraph.Node, Map<Integer, CgEdge>> sites = new IdentityHashMap<>();
    for (CGNode node : cg) {
      // WALA's fake root is skipped and its calls are not copied; the entries are added below.
      if (node.equals(cg.getFakeRootNode())) {
        continue;
      }
      IMethod method = node.getMethod();
      CallGraph.Node caller = node(own, method);
      // All WALA nodes of one method map to one own node, and with one edge kept per program
      // counter, their call sites merge.
      Map<Integer, CgEdge> callerSites = sites.computeIfAbsent(caller, k -> new HashMap<>());
      boolean application = isApplication(method.getDeclaringClass());
      for (Iterator<CallSiteReference> it = node.iterateCallSites(); it.hasNext(); ) {
        CallSiteReference site = it.next();
        // The target key is the declared signature of the call, not the resolved target.
        CgEdge edge = callerSites.computeIfAbsent(site.getProgramCounter(), pc -> own.addCallSite(
            caller, new CgTargetKey(site.getDeclaredTarget().getSignature()), line(method, pc)));
        Set<CGNode> targets = cg.getPossibleTargets(node, site);
        for (CGNode target : targets) {
          own.addTarget(caller, edge, node(own, target.getMethod()));
        }
        // Only application call sites with no target and no method resolvable in the hierarchy
        // raise the flag. This code only ever sets it to true.
        if (application && targets.isEmpty() && cha.resolveMethod(site.getDeclaredTarget()) == null) {
          CallGraphState.setFlag(thread, true);
        }
      }
    }
    for (CGNode entry : cg.getEntrypointNodes()) {
      own.addEntrypoint(node(own, entry.getMethod()));
    }
    return own;
  }

  /** The node of the method, named {@code Node: < Loader, Lp/C, m(desc) >} as WALA names it. */
  private static CallGraph.Node node(CallGraph own, IMethod method) {
    // The name includes the loader, and CallGraphTargetFinder reads the "Node: < Application,"
    // prefix to mark application steps.
    return own.addNode("Node: " + method, new CgTargetKey(method.getSignature()), null);
  }

  static boolean isApplication(IClass type) {
    return type.getClassLoader().getReference().equals(ClassLoaderReference.Application);
  }

  /** The source line of the call at the program counter (a bytecode index), -1 when unknown. */
  private static int line(IMethod method, int programCounter) {
    // Any runtime failure of the line lookup gives -1.
    try {
      return method.getLineNumber(programCounter);
    } catch (RuntimeException e) {
      return -1;
    }
  }

  /** Writes the call graph as DOT (debug output of the Java analysis). */
  public static void writeDot(CallGraph callGraph, String path) throws IOException {
    export(callGraph, path);
  }

  /** Writes the call graph as DOT: nodes labelled with their names, edges caller to callee. */
  public static void export(CallGraph callGraph, String path) throws IOException {
    Map<CgNode, Integer> ids = new HashMap<>();
    try (Writer out = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
      out.write("digraph callgraph {\n");
      for (CgNode node : callGraph) {
        // ids.size() before the put numbers nodes 0, 1, 2 in iteration order, written n0, n1, n2.
        ids.put(node, ids.size());
        out.write("  n" + ids.get(node) + " [label=\"" + escape(node.toString()) + "\"];\n");
      }
      for (CgNode node : callGraph) {
        for (CgNode succ : callGraph.getSuccNodes(node)) {
          out.write("  n" + ids.get(node) + " -> n" + ids.get(succ) + ";\n");
        }
      }
      out.write("}\n");
    }
  }

  private static String escape(String label) {
    // Backslashes go first, so those added for quotes and newlines are not doubled again: a"b
    // becomes a\"b.
    return label.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
  }
}
