/*
 * Factory for the checker of which framework classes to analyze: getServer throws
 * NotImplementedException for PROD and otherwise returns a VulnerableClassChecker.
 */
package lorlerix.analysis.server;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

import unnamed.AnalysisOptions;
import unnamed.DeploymentMode;
import unnamed.VulnerableClassChecker;

public class FrameworkClassToBeAnalyzedChecker extends ServerSender<AnalysisOptions>
{	
	protected AnalysisOptions vulnerableClassesCallers;
	
	protected FrameworkClassToBeAnalyzedChecker() {
		
	}
	
	public AnalysisOptions getvulnerableClassesCallers() {
		return vulnerableClassesCallers;
	}
	
	public static FrameworkClassToBeAnalyzedChecker getServer(DeploymentMode mode) {
		if (mode.equals(DeploymentMode.PROD)) {
			throw new NotImplementedException();
		}
		else {
			// With assertions disabled, any mode other than PROD also reaches this return.
			assert(mode.equals(DeploymentMode.TESTING));
			return new VulnerableClassChecker();
		}
	}
}
