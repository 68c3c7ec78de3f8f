package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.NodeVisitor;

import unnamed.JsAstParser;
import unnamed.ParserWarmup;

/**
 * Finds the functions in one parsed JavaScript file that match a line number, a function name or a
 * body text, and reports only the innermost of them.
 */
public class NameGetter implements NodeVisitor
{
	/**
	 * element we are looking for ,line, method name or body are acceptable
	 */
	private final Type type;
	
	/**
	 * Parse the content of the file
	 */
	private final AstRoot root;
	
	/**
	 * Text we are looking for
	 */
	private String searchText = null;
	
	/**
	 * Relative path
	 */
	private String relativePath;
	
	/**
	 * Set of matched functions
	 */
	private Set<FunctionNode> matchedFunctions;
	
	public NameGetter(String text, String file, String type,String baseDir) throws IOException
	{
		File fileObj = new File(file);
		root = JsAstParser.parseFile(fileObj.getCanonicalPath(), fileObj.getName());
		searchText = text;
		this.type = Type.valueOf(type);
		// Example: baseDir /a and file /a/b/c.js give b/c.js.
		relativePath = new File(baseDir).toURI().normalize().relativize(new File(file).toURI().normalize()).getPath().toString();
	}
	
	
	public Set<Element> find() 
	{
		// we instantiate a class that "visits" every node
		matchedFunctions = new HashSet<FunctionNode>();
		new ParserWarmup();
		root.visit(this);
		// Returns null, not an empty set, when nothing matched.
		return selectInnermost(matchedFunctions);
	}

	/**
	 * Reduces the matches to non-nested ones by line ranges; the result can depend on the set's
	 * iteration order.
	 */
	private Set<Element> selectInnermost(Set<FunctionNode> matches) {
		Set<FunctionNode> result = new HashSet<FunctionNode>();
		Iterator<FunctionNode> iter = matches.iterator();
		while (iter.hasNext()) {
			FunctionNode currentNode = iter.next();
			if (result.size() == 0) {
				result.add(currentNode);
				continue;
			}
			boolean needToAdd , needToRemove;
			needToAdd = true;
			needToRemove = false;
			FunctionNode remove = null;
			Iterator<FunctionNode> iterInner = result.iterator();
			while (iterInner.hasNext()) {
				FunctionNode currentNodeInner = iterInner.next();
				// a function nested in a kept one replaces it
				if (currentNode.getBaseLineno() >= currentNodeInner.getBaseLineno() && 
						currentNode.getEndLineno() <= currentNodeInner.getEndLineno()) {
					needToRemove = true;
					remove = currentNodeInner;
					break;
				}
				// A kept node inside the current one keeps the current one out unless the
				// replacement branch already fired.
				if (currentNodeInner.getBaseLineno() >= currentNode.getBaseLineno() && 
						currentNodeInner.getEndLineno() <= currentNode.getEndLineno()) {
					needToAdd = false;
				}
			}
			if (needToAdd) {
				result.add(currentNode);
			}
			if (needToRemove) {
				result.remove(remove);
				result.add(currentNode);
			}
		}
		
		Set<Element> out = null;
		if (result.size() > 0) {
			out = new HashSet<Element>();
			iter = result.iterator();
			while (iter.hasNext()) {
				FunctionNode currentNode = iter.next();
				out.add(new Element(currentNode.getName(),currentNode.getBaseLineno(),currentNode.getEndLineno(),
						currentNode.getBody().toSource(),currentNode.getBody().toSource(), relativePath));
			}
		}
		return out;
	}

	@Override
	public boolean visit(AstNode astNode) {
		if (astNode instanceof FunctionNode) {
			FunctionNode method = (FunctionNode) astNode;
			if (type.equals(Type.LINE)) {
				int startLine = method.getBaseLineno();
				int endLine = method.getEndLineno();
				// For LINE the search text must be a decimal number; otherwise valueOf throws
				// NumberFormatException.
				Integer line = Integer.valueOf(searchText);
				// Both ends inclusive, so a line on the function's first or last line counts.
				if (startLine <= line && endLine >= line) {
					matchedFunctions.add(method);	
				}
			}
			else if (type.equals(Type.METHOD)) {
				if (method.getName().equals(searchText)) {
					matchedFunctions.add(method);
				}
			}
			else if (type.equals(Type.DATA)) {
				String sourceText = method.getBody().toSource();
				// Bodies of 10 characters or fewer are never matched, to avoid trivial bodies
				// matching everywhere.
				if (searchText.length() > 10) {
					if (sourceText.equals(searchText)) {
						matchedFunctions.add(method);
					}
					if (matchesSourceText(searchText,sourceText)) {
						matchedFunctions.add(method);
					}
				}
			}
		}
		return true;
	}
	
	 /**
     * checks if two given sources matches by removing certain symbols
     * @param code1 source code
     * @param code2 source code
     * @return true if matches
     */
	protected boolean matchesSourceText(final String code1, final String code2)
    {
    		// Ignores only spaces, tabs and line breaks; any other difference fails the match.
    		return code1.replaceAll("\r|\n|\t| ", "").equals(code2.replaceAll("\r|\n|\t| ", ""));
    }
}
