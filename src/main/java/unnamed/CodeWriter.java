/*
 * Renders an AR tree as indented Python-like text by visiting each node and appending to one
 * shared buffer, which render reads back. Files, classes and methods write a header, then body
 * writes their declarations and their chain, one line per chain node. Expressions are written
 * inline through expr at indent 0, so nested calls and member accesses recurse within a single
 * line. Node kinds without their own visit print their simple class name in angle brackets.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARTypeEntry;
import org.lorlerix.analysis.ar.nodes.ARTypeExit;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.ReturnFile;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

/**
 * Writes an AR subtree as Python-like source; the argument is the indent level. Missing parts are
 * left out, never dereferenced. A type's body lists its declarations, then its chain, in which
 * every evaluated sub-expression has a line of its own.
 */
public class CodeWriter extends ARVisitor<Void, Integer> {
  private static final String INDENT = "    ";
  /**
   * Accumulates across every visit, so reusing one writer appends to the earlier output rather
   * than replacing it.
   */
  private final StringBuilder out = new StringBuilder();

  /** The text written so far. */
  public static String render(CodeWriter writer) {
    return writer.out.toString();
  }

  @Override
  public Void visit(AbstractRepresentationNode node, Integer indent) {
    // Fallback for node kinds with no overload of their own: a node of class Foo writes "<Foo>",
    // so it shows up in the output instead of failing.
    out.append('<').append(node.getClass().getSimpleName()).append('>');
    return null;
  }

  @Override
  public Void visit(ARFile node, Integer indent) {
    out.append("# module ").append(node.getName()).append('\n');
    // Top-level statements keep the caller's indent, and needsStatement is false because an empty
    // module needs no pass.
    body(node, indent, false);
    return null;
  }

  @Override
  public Void visit(ARClass node, Integer indent) {
    out.append("class ").append(node.getName());
    List<AbstractRepresentationNode> supers = node.getSuperClassExpressions();
    if (!supers.isEmpty()) {
      out.append('(');
      list(supers, null);
      out.append(')');
    }
    out.append(":\n");
    // Members go one level deeper; needsStatement is true so an empty class body still gets a pass
    // line.
    body(node, indent + 1, true);
    return null;
  }

  @Override
  public Void visit(ARMethod node, Integer indent) {
    // Builds a new list, so adding varargs and kwargs leaves the node's own parameters unchanged;
    // e.g. parameters [a], varargs args, kwargs kw gives "def f(a, *args, **kw):".
    List<String> params = new ArrayList<>(node.getParameters());
    if (node.getVarargs() != null) {
      params.add("*" + node.getVarargs());
    }
    if (node.getKwargs() != null) {
      params.add("**" + node.getKwargs());
    }
    out.append("def ").append(node.getName()).append('(').append(String.join(", ", params)).append("):\n");
    body(node, indent + 1, true);
    return null;
  }

  @Override
  public Void visit(Assignment node, Integer indent) {
    expr(node.getLhs());
    out.append(" = ");
    expr(node.getRhs());
    return null;
  }

  @Override
  public Void visit(DefaultAssignment node, Integer indent) {
    // The marker ends the line that body already indented, so the indent is written again before
    // the assignment itself.
    out.append("# default\n").append(INDENT.repeat(indent));
    // The cast selects the Assignment overload; without it the call would resolve to this method
    // and recurse forever.
    return visit((Assignment) node, indent);
  }

  @Override
  public Void visit(CompositeExpression node, Integer indent) {
    list(node.getExpressions(), null);
    return null;
  }

  @Override
  public Void visit(Identifier node, Integer indent) {
    out.append(node.getName());
    return null;
  }

  @Override
  public Void visit(Literal node, Integer indent) {
    // A literal with a null value falls back to its name.
    out.append(node.getValue() != null ? node.getValue() : node.getName());
    return null;
  }

  @Override
  public Void visit(MemberExpression node, Integer indent) {
    expr(node.getObject());
    out.append('.').append(node.getMember());
    return null;
  }

  @Override
  public Void visit(MethodInvocation node, Integer indent) {
    expr(node.getTarget());
    out.append('(');
    // A null argument list is treated as empty, which writes "()" and also writes none of the
    // named parameters, since list loops over the nodes only.
    List<AbstractRepresentationNode> args = node.getArguments() == null ? new ArrayList<>() : node.getArguments();
    list(args, node.getNamedParameters());
    out.append(')');
    return null;
  }

  @Override
  public Void visit(Import node, Integer indent) {
    out.append("import ").append(node.getModule());
    return null;
  }

  @Override
  public Void visit(ImportAll node, Integer indent) {
    out.append("from ").append(node.getModule()).append(" import *");
    return null;
  }

  @Override
  public Void visit(ImportAllReceiver node, Integer indent) {
    // Writes nothing, and body skips this kind too, so it leaves no empty line.
    return null;
  }

  @Override
  public Void visit(Return node, Integer indent) {
    out.append("return");
    if (node.getExpression() != null) {
      out.append(' ');
      expr(node.getExpression());
    }
    return null;
  }

  @Override
  public Void visit(ReturnFile node, Integer indent) {
    return null;
  }

  @Override
  public Void visit(UnpackArgument node, Integer indent) {
    out.append('*');
    expr(node.getExpression());
    return null;
  }

  @Override
  public Void visit(StubNode node, Integer indent) {
    return null;
  }

  @Override
  public Void visit(ARTypeEntry node, Integer indent) {
    // With no type the null String is appended as the text "null", giving "<entry of null>".
    out.append("<entry of ").append(node.getType() == null ? null : node.getType().getName()).append('>');
    return null;
  }

  @Override
  public Void visit(ARTypeExit node, Integer indent) {
    out.append("<exit of ").append(node.getType() == null ? null : node.getType().getName()).append('>');
    return null;
  }

  /** Writes declarations and chain nodes one per line; classes appear once, as declarations. */
  private void body(ARType type, int indent, boolean needsStatement) {
    // Remembers the buffer length, so the check below can tell whether anything at all was
    // written.
    int start = out.length();
    for (ARType declaration : type.getDeclarations()) {
      out.append(INDENT.repeat(indent));
      declaration.accept(this, indent);
    }
    for (AbstractRepresentationNode node : type.getCfg()) {
      // These kinds are left out of the chain; classes are already written once among the
      // declarations.
      if (node instanceof StubNode || node instanceof ReturnFile || node instanceof ImportAllReceiver
          || node instanceof ARClass) {
        continue;
      }
      out.append(INDENT.repeat(indent));
      node.accept(this, indent);
      out.append('\n');
    }
    // Adds pass only when neither a declaration nor a chain node wrote anything.
    if (needsStatement && out.length() == start) {
      out.append(INDENT.repeat(indent)).append("pass\n");
    }
  }

  /** Writes the nodes comma-separated; the last {@code names.size()} are named arguments. */
  private void list(List<AbstractRepresentationNode> nodes, List<String> names) {
    int named = names == null ? 0 : names.size();
    for (int i = 0; i < nodes.size(); i++) {
      if (i > 0) {
        out.append(", ");
      }
      // Counts from the end: with 3 nodes and names [k], named is 1, so i 0 and 1 give negative
      // indices and i 2 gives 0, writing "a, b, k=c".
      int nameIndex = i - (nodes.size() - named);
      if (nameIndex >= 0) {
        out.append(names.get(nameIndex)).append('=');
      }
      expr(nodes.get(i));
    }
  }

  private void expr(AbstractRepresentationNode node) {
    // Null children are skipped, so missing parts write nothing; inline expressions always get
    // indent 0.
    if (node != null) {
      node.accept(this, 0);
    }
  }
}
