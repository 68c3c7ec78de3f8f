/*
 * Reuses NameGetter's whole search and changes only the whitespace-insensitive body comparison of
 * DATA searches, handing it to a SourceTextMatcher instead.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import java.io.IOException;

import unnamed.SourceTextMatcher;

public class NameGetterData extends NameGetter
{

	public NameGetterData(String text, String file, String type,String baseDir) throws IOException
	{
		super(text, file, type,baseDir);
	}

	@Override
	protected final boolean matchesSourceText(final String code1, final String code2)
	{
		final SourceTextMatcher stm = new SourceTextMatcher();
		return stm.matchesSourceText(code1, code2);
	}
}
