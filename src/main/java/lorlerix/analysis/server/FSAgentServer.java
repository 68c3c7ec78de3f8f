/*
 * Sends a project's dependencies to a LorlerixService and reshapes the vulnerability answer into
 * AnalysisVulnerabilityElements keyed by sha1. A check runs from send through
 * sendCheckVulnerabilities to getCheckVulnerabilitiesResult, which copies the stored project info,
 * flattens its dependencies, checks them in batches of 50 and merges the results. The raw answer
 * may then be written to a JSON dump file before getResult converts it. sendDependencies and
 * getOFfline build the same inventory payload through getAgentProjectInfos. The service, API key,
 * optional user key and project info are fixed at construction, while the dump file is set
 * separately and applies to every later check.
 */
package lorlerix.analysis.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang.SerializationUtils;
import org.lorlerix.agent.api.dispatch.CheckVulnerabilitiesResult;
import org.lorlerix.agent.api.dispatch.UpdateInventoryRequest;
import org.lorlerix.agent.api.dispatch.UpdateInventoryResult;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.ProjectSetupStatus;
import org.lorlerix.agent.api.model.VulnerabilityInfo;
import org.lorlerix.agent.api.model.VulnerableEntity;
import org.lorlerix.agent.client.LorlerixService;
import org.lorlerix.agent.client.WssServiceException;

import unnamed.AnalysisVulnerabilitySender;
import unnamed.ServiceCloner;
import unnamed.TypeResolver;
import unnamed.ViaNotEnabledException;
import unnamed.VulnerabilityChecker;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

public class FSAgentServer extends AnalysisVulnerabilitySender
{
	public static final String EUA_NOT_ENABLED_EXCEPTION_MESSAGE = "Server error: VIA is not Enabled in this Organization";
	/**
	 * sendDependencies appends this prefix and the returned project id to APP_URL to build the
	 * link it prints.
	 */
	public static final String PROJECT_URL_PREFIX = "/Wss/WSS.html#!project;id=";
	private static final String APP_URL = "https://saas.vendor.example";
	/**
	 * Example: 120 flattened dependencies are checked as batches of 50, 50 and 20.
	 */
	private static final int MAX_DEPS_PER_BATCH = 50;
	private static final Gson gson = new Gson();

	private AgentProjectInfo agentProjectInfo;
	private LorlerixService lorlerixService;
	private String apiKey;
	private String userKey;
	/**
	 * Null unless setDumpFileName is called; when set, every check overwrites this file with the
	 * pretty-printed raw result.
	 */
	private String dumpFileName;

	public FSAgentServer(AgentProjectInfo agentProjectInfo, LorlerixService lorlerixService, String apiKey)
	{
		super();
		this.agentProjectInfo = agentProjectInfo;
		this.lorlerixService = lorlerixService;
		this.apiKey = apiKey;
	}

	/**
	 * Only this constructor sets userKey; it is passed on to the VulnerabilityChecker, and the
	 * other constructor leaves it null.
	 */
	public FSAgentServer(AgentProjectInfo agentProjectInfo, LorlerixService lorlerixService, String apiKey,
						 String userKey)
	{
		this(agentProjectInfo, lorlerixService, apiKey);
		this.userKey = userKey;
	}

	/**
	 * Each sha1 in the answer becomes one key whose value holds an AnalysisLibVulnerableElement
	 * per vulnerability, named by the artifactId of the first dependency grouped under that sha1.
	 * A sha1 with no grouped local dependency adds nothing, and a key is stored only when at least
	 * one entity was built.
	 */
	public static AnalysisVulnerabilityElements getResult(Collection<DependencyInfo> dependencyNodes,
														  CheckVulnerabilitiesResult checkVulnerabilitiesResult, Utils utils)
	{
		final Map<String, Collection<VulnerabilityInfo>> sha1ToVulnerabilitiesMap = checkVulnerabilitiesResult
				.getSha1ToVulnerabilitiesMap();
		final Map<String, List<DependencyInfo>> map = utils.groupDependencies(dependencyNodes);
		AnalysisVulnerabilityElements result = new AnalysisVulnerabilityElements();

		for (final String key : sha1ToVulnerabilitiesMap.keySet())
		{
			Collection<AnalysisLibVulnerableElement> vulns = new HashSet<AnalysisLibVulnerableElement>();
			for (final VulnerabilityInfo vi : sha1ToVulnerabilitiesMap.get(key))
			{
				Collection<DependencyInfo> deps;
				if ((deps = map.get(key)) != null && deps.size() > 0)
				{
					AnalysisLibVulnerableElement currentEntity = new AnalysisLibVulnerableElement(key, deps.iterator()
							.next().getArtifactId());
					currentEntity.setVulnerability(vi.getName());
					Collection<VulnerableEntity> vulnerableEntities = vi.getVulnerableEntities();
					Collection<VulnerableElement> elements = new LinkedList<VulnerableElement>();
					if (vulnerableEntities.size() > 0)
					{
						for (VulnerableEntity entity : vulnerableEntities)
						{
							int startLine = entity.getStartLine();
							// Any exception while building a located element falls back to lines
							// -1, -1, so the entity's element name is still kept.
							try
							{
								elements.add(new VulnerableElement(startLine, entity.getEndLine(), entity.getElement()));
							}
							catch (Exception ex)
							{
								//TODO add debug message
								elements.add(new VulnerableElement(-1, -1, entity.getElement()));
							}
						}
						currentEntity.setElements(elements);
						vulns.add(currentEntity);
					}
					else
					{
						// With no vulnerable entities, each plain element name becomes an element
						// with no location (-1, -1).
						for (String element : vi.getElements())
						{
							elements.add(new VulnerableElement(-1, -1, element));
							currentEntity.setElements(elements);
							vulns.add(currentEntity);
						}
					}

					// This runs after both branches, so a vulnerability with neither entities nor
					// element names still yields an entity with an empty element list.
					currentEntity.setElements(elements);
					vulns.add(currentEntity);
				}
			}
			if (vulns.size() > 0)
			{
				result.getSha1ToElements().put(key, vulns);
			}
		}

		return result;
	}

	/**
	 * A serialization round trip gives a deep copy, so the whole object graph must be
	 * Serializable; the cast is unchecked.
	 */
	public static <T extends Serializable> T clone(T object)
	{
		return (T) SerializationUtils.clone(object);
	}

	public UpdateInventoryResult sendDependencies(List<DependencyInfo> dependencyNodes, String orgToken, String name)
			throws WssServiceException
	{
		final List<AgentProjectInfo> update = getAgentProjectInfos(dependencyNodes, name);
		UpdateInventoryResult updateInventoryResult = lorlerixService.update(apiKey, orgToken, "1.0",
				update);

		Map<String, String> nameToTokens = updateInventoryResult.getProjectNamesToIds();
		// Only the first project in the returned map is reported; an empty map makes next() throw
		// NoSuchElementException.
		final Map.Entry<String, String> next = nameToTokens.entrySet().iterator().next();

		String projectUrl = new StringBuilder(APP_URL).append(PROJECT_URL_PREFIX).append(next.getValue()).toString();
		String message = new StringBuilder().append("Project name: ").append(next.getKey()).append(" URL: ")
				.append(projectUrl).toString();
		System.out.println(message);
		LoggerQueueSingleton.getInstance().infoWithDebug( message, FSAgentServer.class);
		return updateInventoryResult;
	}

	/**
	 * The list holds two projects: a new one carrying the given dependencies, coordinates with an
	 * empty group, the given name and "1.0", and status SUCCESS, followed by the stored
	 * agentProjectInfo.
	 */
	private List<AgentProjectInfo> getAgentProjectInfos(List<DependencyInfo> dependencyNodes, String name)
	{
		final List<AgentProjectInfo> update = new ArrayList<AgentProjectInfo>();
		final AgentProjectInfo info = new AgentProjectInfo();
		update.add(info);
		info.setDependencies(dependencyNodes);
		Coordinates coords = new Coordinates("", name, "1.0");
		info.setCoordinates(coords);
		update.add(agentProjectInfo);
		info.setProjectSetupStatus(ProjectSetupStatus.SUCCESS);
		return update;
	}

	/**
	 * Builds the same payload as sendDependencies but returns the request from offlineUpdate
	 * rather than reporting a project, with the last two arguments passed as null.
	 */
	public UpdateInventoryRequest getOFfline(List<DependencyInfo> dependencyNodes, String orgToken, String name)
	{
		return lorlerixService.offlineUpdate(apiKey, orgToken, "1.0",
				getAgentProjectInfos(dependencyNodes, name), null, null);
	}

	@Override
	public AnalysisVulnerabilityElements send(Collection<DependencyInfo> dependencyNodes, boolean sendDependencies)
	{
		return sendCheckVulnerabilities(dependencyNodes, new Utils(), sendDependencies);
	}

	/**
	 * Lombok's SneakyThrows lets the checked service exceptions and the dump writer's IOException
	 * pass out without being declared.
	 */
	@SneakyThrows
	public AnalysisVulnerabilityElements sendCheckVulnerabilities(Collection<DependencyInfo> dependencyNodes,
																  Utils utils, boolean sendDependencies)
	{
		CheckVulnerabilitiesResult checkVulnerabilitiesResult = getCheckVulnerabilitiesResult(dependencyNodes);

		if (dumpFileName != null)
		{
			// try-with-resources closes the writer even when serialization fails.
			try (Writer fw = new FileWriter(dumpFileName))
			{
				new GsonBuilder().setPrettyPrinting().create().toJson(checkVulnerabilitiesResult, fw);
			}
		}

		LoggerQueueSingleton.getInstance().infoWithDebug("checkVulnerabilitiesResult  " + checkVulnerabilitiesResult,FSAgentServer.class);
		return getResult(dependencyNodes, checkVulnerabilitiesResult, utils);
	}

	private CheckVulnerabilitiesResult getCheckVulnerabilitiesResult(Collection<DependencyInfo> dependencies)
			throws WssServiceException, ViaNotEnabledException
	{
		VulnerabilityChecker vulnerabilityChecker = new VulnerabilityChecker(new ServiceCloner(lorlerixService),
				apiKey, userKey);

		// TODO remove clones?
		AgentProjectInfo agentProject = clone(agentProjectInfo);
		agentProject.setDependencies(TypeResolver.toDependencies(dependencies));

		final Collection<DependencyInfo> deps = vulnerabilityChecker.flattenWithChildren(agentProject.getDependencies());
		final List<List<DependencyInfo>> asLists = new ArrayList<List<DependencyInfo>>();

		List<DependencyInfo> currentChunk = new ArrayList<DependencyInfo>(MAX_DEPS_PER_BATCH);
		int counter = 0;
		for (final DependencyInfo di : deps)
		{
			currentChunk.add(di);

			counter++;
			if (counter == MAX_DEPS_PER_BATCH)
			{
				asLists.add(currentChunk);
				currentChunk = new ArrayList<DependencyInfo>();
				counter = 0;
			}
		}

		// The trailing partial batch is added here; when the count is an exact multiple of 50 the
		// new chunk is empty and is skipped, and with no dependencies at all no batch is sent.
		if (!asLists.contains(currentChunk) && !currentChunk.isEmpty())
		{
			asLists.add(currentChunk);
		}

		CheckVulnerabilitiesResult checkVulnerabilitiesResultIntermediate = vulnerabilityChecker.checkAll(asLists,
				agentProject);
		return vulnerabilityChecker.mergeResults(checkVulnerabilitiesResultIntermediate);
	}

	public void setDumpFileName(String dumpFileName)
	{
		this.dumpFileName = dumpFileName;
	}
}
