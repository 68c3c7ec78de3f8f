/*
 * Finds the declarations in one Java file that match a method name, a line or a body text, and
 * turns each into an Element. The constructor parses the file through TypeResolver, and find()
 * then runs an ElementVisitor that is handed this getter and fills the public results set. Each
 * collected declaration is then converted by getElement, using getName and getLines, with a path
 * relative to baseDir. isEquals compares two sources, first exactly and then through
 * SourceTextMatcher.
 */
package lorlerix.analysis.call.graph.ast.reachability.jdt.ast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import unnamed.ElementVisitor;
import unnamed.Pair;
import unnamed.SourceTextMatcher;
import unnamed.TypeResolver;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.Type;

public class JavaElementGetter
{
	public static final int THRESHHOLD_FUNCTION_LEN = 10;
	
	private final String elment;
	
	private final String filePath;
	
	private final String baseDir;
	
	private final String relativePath;
	/**
	 * The name of the method or line we are looking for
	 */
	public final String element;
	
	/**
	 * Parse the content of the file
	 */
	CompilationUnit ast;
	
	/**
	 * Element we are looking for ,line, method name or body are acceptable
	 */
	public final String type;
	
	/**
	 * Set of the matched methods,or data or statements
	 */
	public Set<BodyDeclaration> results;
	
	
	public JavaElementGetter(String element, String javaFile,String type,String baseDir)
	{
		// Assertions run only with -ea; without it any type string is accepted here.
		assert(type.equals(Type.METHOD.toString()) || type.equals(Type.DATA.toString()) || type.equals(Type.LINE.toString()));
		this.ast = TypeResolver.parseCompilationUnit(new File(javaFile));
		this.elment = element;
		this.filePath = javaFile;
		this.baseDir = baseDir;
		this.element = element;
		this.type = type;
		// Example: with baseDir "/proj" as an existing directory and file "/proj/src/A.java", the
		// relative path is "src/A.java"; a file outside baseDir keeps its full path, because
		// URI.relativize returns the child unchanged.
		this.relativePath = new File(baseDir).toURI().normalize().relativize(new File(filePath).toURI().normalize()).getPath().toString();
	}
	
	
	public Set<Element> find() 
	{
		// we instantiate a class that "visits" every node
		results = new HashSet<BodyDeclaration>();
		// results is rebuilt on each call so earlier searches don't carry over; the visitor gets
		// this getter, and the loop below converts whatever results holds once the walk ends.
		ast.accept(new ElementVisitor(this));
		Set<Element> out = new HashSet<Element>();
		for (BodyDeclaration bd : results)
		{
			try 
			{
				// A method with no body makes getLines throw, and any declaration that is not a
				// method, type or enum gets a null name that fails in getElement, so both end in
				// the catch below.
				out.add(getElement(bd));
			}
			catch(Exception ex)
			{
				// declarations whose name or lines cannot be resolved are skipped
			}
		}
		// The set is empty, not null, when nothing matched.
		return out;
	}

	public final boolean isEquals(String content1, String content2){
		boolean ans = false;
		// The exact comparison runs first, so a SourceTextMatcher is built only when the texts
		// differ.
		if (content1.equals(content2)) {
			ans = true;
		}
		else 
		{
			final SourceTextMatcher stm = new SourceTextMatcher();
			if (stm.matchesSourceText(content1, content2)) {
				ans = true;
			}
		}
		return ans;
	}
	
	private Element getElement(BodyDeclaration bd) {
		Element ans = null;
		String name = getName(bd,null);
		if (bd != null) {
			Pair<Integer,Integer> lines = getLines(bd);
			// getLines gives character offsets from the start of the file, not line numbers, and
			// these are turned into strings; the declaration's source text fills both text slots.
			ans = new Element(name.toString(),String.valueOf(lines.first),String.valueOf(lines.second),
					bd.toString(),bd.toString(), relativePath);
		}
		return ans;
	}
	
	private String getName(BodyDeclaration bd, String content)
    {
    	String ans = null;
    	if (bd instanceof MethodDeclaration){
    		MethodDeclaration md = (MethodDeclaration) bd;
    		ans = md.getName().toString();
    	}
    	else if (bd instanceof TypeDeclaration) {
			TypeDeclaration td = (TypeDeclaration) bd;
			ans = td.getName().toString();
		}
    	else if (bd instanceof EnumDeclaration) {
    		EnumDeclaration ed = (EnumDeclaration) bd;
    		ans = ed.getName().toString();
    	}
    	else {
    		// content is null from getElement, so only methods, types and enums get a name.
    		ans = content;
    	}
    	return ans;
    }
	
	/**
	 * Both values are character offsets into the parsed file. Example: a method starting at offset
	 * 100 with length 50 whose body block starts at 130 gives (130, 150), so the signature is left
	 * out. Any declaration other than a method or type keeps the defaults (0, Integer.MAX_VALUE).
	 */
	public final Pair<Integer,Integer> getLines(BodyDeclaration bd){
		int startAbsolutePosition = 0;
		int endAbsolutePosition = Integer.MAX_VALUE;
		if (bd instanceof MethodDeclaration) {
			MethodDeclaration method = (MethodDeclaration) bd;
			Block body = method.getBody();
			// JDT gives a null body for methods with no block, such as abstract or interface
			// methods.
			if (body == null)
        	{
        		//not implemented rare cases - TODO
        		throw new NullPointerException();
        	}
			startAbsolutePosition = body.getStartPosition();
			// The range runs from the body's start to the declaration's end.
			endAbsolutePosition = bd.getStartPosition() + bd.getLength();
		}
		else if (bd instanceof TypeDeclaration) {
			TypeDeclaration typeDeclaration = (TypeDeclaration) bd;
			typeDeclaration.getStartPosition();
			startAbsolutePosition = typeDeclaration.getStartPosition();
			endAbsolutePosition = startAbsolutePosition + typeDeclaration.getLength();
		}
		return new Pair<Integer, Integer>(startAbsolutePosition,endAbsolutePosition);
	}
}
