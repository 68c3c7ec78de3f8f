package unnamed;

import java.util.Iterator;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import lorlerix.analysis.call.graph.ast.reachability.Type;
import lorlerix.analysis.call.graph.ast.reachability.jdt.ast.JavaElementGetter;

/**
 * Adds the method, type and enum declarations that match a {@link JavaElementGetter}'s search to its
 * results: METHOD by name, LINE by the declaration's lines (only the innermost declaration holding
 * the line is kept), DATA by body text (a method's body or a whole declaration).
 */
public class ElementVisitor extends ASTVisitor {

  private final JavaElementGetter getter;

  /** A visitor that fills {@code getter.results}. */
  public ElementVisitor(JavaElementGetter getter) {
    this.getter = getter;
  }

  @Override
  public boolean visit(MethodDeclaration node) {
    check(node, node.getName().getIdentifier(), node.getBody() == null ? null : node.getBody().toString());
    // Returning true visits nested declarations too, such as inner classes and the methods of
    // local classes.
    return true;
  }

  @Override
  public boolean visit(TypeDeclaration node) {
    check(node, node.getName().getIdentifier(), null);
    return true;
  }

  @Override
  public boolean visit(EnumDeclaration node) {
    check(node, node.getName().getIdentifier(), null);
    return true;
  }

  private void check(BodyDeclaration bd, String name, String body) {
    String element = getter.element;
    if (Type.METHOD.toString().equals(getter.type)) {
      if (name.equals(element)) {
        getter.results.add(bd);
      }
    } else if (Type.LINE.toString().equals(getter.type)) {
      // The element must be a decimal line number; any other text throws NumberFormatException out
      // of the visit.
      if (containsLine(bd, Integer.parseInt(element.trim()))) {
        // a match replaces the declarations it is nested in
        for (Iterator<BodyDeclaration> it = getter.results.iterator(); it.hasNext();) {
          if (isAncestor(it.next(), bd)) {
            it.remove();
          }
        }
        getter.results.add(bd);
      }
    } else if (Type.DATA.toString().equals(getter.type) && element.length() > JavaElementGetter.THRESHHOLD_FUNCTION_LEN) {
      // A method is compared by its body first, then by its whole declaration text.
      if ((body != null && getter.isEquals(body, element)) || getter.isEquals(bd.toString(), element)) {
        getter.results.add(bd);
      }
    }
  }

  private boolean containsLine(BodyDeclaration bd, int line) {
    // Abstract and interface methods have no body and never hold a line.
    if (bd instanceof MethodDeclaration && ((MethodDeclaration) bd).getBody() == null) {
      return false;
    }
    CompilationUnit unit = (CompilationUnit) bd.getRoot();
    // Enums use their own extent; the other declarations use the getter's lines.
    Pair<Integer, Integer> offsets = bd instanceof EnumDeclaration
        ? new Pair<>(bd.getStartPosition(), bd.getStartPosition() + bd.getLength())
        : getter.getLines(bd);
    // The end offset is exclusive, so a start of 100 with length 50 ends at the line of char 149.
    return unit.getLineNumber(offsets.first) <= line && line <= unit.getLineNumber(offsets.second - 1);
  }

  private static boolean isAncestor(ASTNode ancestor, ASTNode node) {
    for (ASTNode n = node.getParent(); n != null; n = n.getParent()) {
      if (n == ancestor) {
        return true;
      }
    }
    return false;
  }
}
