package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.JsAstLoader;
import unnamed.ParserWarmup;

/**
 * Collects the names of functions that call a given function, by finding each use of its name and
 * resolving the enclosing function back to its innermost match in the same file.
 */
public class JavaScriptParentFunctionsGetter implements NodeVisitor
{
	/**
	 * Parse the content of the file
	 */
	private final AstRoot ast;
	private final String childFunction;
	private final String sourcePath;
	private Set<String> names;
	
	public JavaScriptParentFunctionsGetter(String childFunction,String fileName)
	{
		ast = JsAstLoader.loadAst(fileName);
		this.childFunction = childFunction;
		this.sourcePath = fileName;
	}
	
	public Set<String> findParents() 
	{
		// we instantiate a class that "visits" every node
		names = new HashSet<String>();
		new ParserWarmup();
		ast.visit(this);
		return names;
	}

	@Override
	public boolean visit(AstNode astNode) {
		if (astNode instanceof Name ) {
			String identifier = ((Name) astNode).getIdentifier();
			// Every Name node equal to the child, including its own declaration name, triggers a
			// lookup; duplicates collapse in the set.
			if (identifier.equals(childFunction)) {
				FunctionNode f = astNode.getEnclosingFunction();
				if (f != null) {
					
					NameGetter getter;
					try {
						// The enclosing body is searched as DATA in the same file, so parents are
						// found by source-text match rather than by symbol resolution.
						getter = new NameGetter(f.getBody().toSource(),sourcePath,"DATA", new File(sourcePath).getParent());
					} catch (IOException e) {
						// A file that cannot be reparsed skips this occurrence but keeps the
						// traversal going.
						return true;
					}
					Set<Element> result = getter.find();
					if (result != null && result.size()> 0) {
						Stream<Element> stream = result.stream();
						// The child itself is dropped so a recursive call does not list it as its
						// own parent.
						List<String> parents = stream.filter(elm -> {if (!elm.getName().equals(childFunction)) {
										return true;
									} 
									return false;
								}
						).map(elm -> {return elm.getName();}).collect(Collectors.toList());
						names.addAll(parents);
					}
				}
			}
		}
		
		return true;
	}
}
