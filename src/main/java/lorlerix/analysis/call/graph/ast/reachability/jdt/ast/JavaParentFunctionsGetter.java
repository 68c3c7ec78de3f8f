package lorlerix.analysis.call.graph.ast.reachability.jdt.ast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.CompilationUnit;

import unnamed.ParentVisitor;
import unnamed.TypeResolver;

/**
 * Java counterpart of the JavaScript parent search; ParentVisitor reads childFunction and writes
 * into names through this instance.
 */
public class JavaParentFunctionsGetter
{
	/**
	 * Operation is done only on java files, hence parse the content of the
	 * file
	 */
	private final CompilationUnit ast;
	
	/**
	 * The name of the function we are looking for
	 */
	public final String childFunction;
	
	public final String sourcePath;
	
	public Set<String> names;
	
	public JavaParentFunctionsGetter(String childFunction, String javaFile)
	{
		this.ast = TypeResolver.parseCompilationUnit(new File(javaFile));
		this.childFunction = childFunction;
		this.sourcePath = javaFile;
	}
	
	public Set<String> findParents() 
	{
		// we instantiate a class that "visits" every node
		this.names = new HashSet<String>();
		this.ast.accept(new ParentVisitor(this));
		return names;
	}
}
