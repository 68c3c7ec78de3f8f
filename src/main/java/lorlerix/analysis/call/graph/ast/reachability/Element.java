package lorlerix.analysis.call.graph.ast.reachability;

import java.util.Objects;

/**
 * A located function, method, type or enum: its name, start and end (lines for JavaScript,
 * character offsets for Java), its body text as matched and as reported, and its file's path
 * relative to the search's base directory.
 */
public class Element
{
	public final String Name;

	/**
	 * Start and end are text so one field can hold either a line number or a character offset.
	 */
	public final String start;

	public final String end;

	public final String body;

	public final String source;

	public final String relativePath;

	public Element(String name, int startLine, int endLine, String body, String source, String relativePath)
	{
		// Ints become their decimal text, so an element built from 12 and 40 equals one built from
		// "12" and "40".
		this(name, String.valueOf(startLine), String.valueOf(endLine), body, source, relativePath);
	}

	public Element(String name, String start, String end, String body, String source, String relativePath)
	{
		this.Name = name;
		this.start = start;
		this.end = end;
		this.body = body;
		this.source = source;
		this.relativePath = relativePath;
	}

	public String getName()
	{
		return Name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Element)) {
			return false;
		}
		Element e = (Element) o;
		// All six fields count, with null matching null, so same-named hits at different places
		// stay distinct.
		return Objects.equals(Name, e.Name) && Objects.equals(start, e.start) && Objects.equals(end, e.end)
				&& Objects.equals(body, e.body) && Objects.equals(source, e.source)
				&& Objects.equals(relativePath, e.relativePath);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(Name, start, end, body, source, relativePath);
	}

}
