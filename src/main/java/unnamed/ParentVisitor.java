package unnamed;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ExpressionMethodReference;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;

import lorlerix.analysis.call.graph.ast.reachability.jdt.ast.JavaParentFunctionsGetter;

/**
 * Adds to a {@link JavaParentFunctionsGetter}'s names the methods whose code calls (or references)
 * its child method by name; the child itself is left out, so recursion does not make it its own parent.
 */
public class ParentVisitor extends ASTVisitor {

  private final JavaParentFunctionsGetter getter;

  /** A visitor that fills {@code getter.names}. */
  public ParentVisitor(JavaParentFunctionsGetter getter) {
    this.getter = getter;
  }

  @Override
  public boolean visit(MethodInvocation node) {
    add(node, node.getName());
    // Returns true so that calls nested in arguments are visited too.
    return true;
  }

  @Override
  public boolean visit(SuperMethodInvocation node) {
    add(node, node.getName());
    return true;
  }

  @Override
  public boolean visit(ExpressionMethodReference node) {
    add(node, node.getName());
    return true;
  }

  private void add(ASTNode call, SimpleName name) {
    // Matches on the simple name only, so every method of that name counts, in any class and with
    // any overload.
    if (!name.getIdentifier().equals(getter.childFunction)) {
      return;
    }
    // Climbs to the nearest enclosing method. A call outside any method, such as in a field
    // initialiser, adds nothing.
    ASTNode n = call.getParent();
    while (n != null && !(n instanceof MethodDeclaration)) {
      n = n.getParent();
    }
    if (n != null) {
      String parent = ((MethodDeclaration) n).getName().getIdentifier();
      // A call inside the child itself is recursion, not a parent.
      if (!parent.equals(getter.childFunction)) {
        getter.names.add(parent);
      }
    }
  }
}
