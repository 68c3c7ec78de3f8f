package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/**
 * An end point of a call-path search: a file under a root directory, optional element names and an
 * inclusive line range ({@code 0..MAX} is the whole file, {@code 0..0} matches by element name only).
 */
public class LineNumberElement {

	private final File rootDir;
	private final File fileName;
	/**
	 * Held as given; toString reads it, so it must be non-null.
	 */
	private final Set<String> elements;
	private final int startLine;
	private final int endLine;

	public LineNumberElement(File rootDir, File fileName, Set<String> elements, int startLine, int endLine) {
		this.rootDir = rootDir;
		this.fileName = fileName;
		this.elements = elements;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	public File getRootDir() {
		return rootDir;
	}

	public File getFileName() {
		return fileName;
	}

	public Set<String> getElements() {
		return elements;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	@Override
	public String toString() {
		return fileName + elements.toString() + ":" + startLine + "-" + endLine;
	}
}
