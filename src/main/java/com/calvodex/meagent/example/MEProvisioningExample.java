/*
 * Runs the provisioning steps in order against the database whose JDBC URL comes first on the
 * command line. The host-agent steps form a chain: each one takes the map that the step before it
 * returned, and the same host-agent DataObject goes to the reading, updating and copying steps.
 * The remaining arguments are turned into application-agent ids for addUpdatedMetadataToDo. Every
 * intermediate map is printed through print, one line per agent and tag.
 */
package com.calvodex.meagent.example;

import com.adventnet.persistence.DataObject;
import com.calvodex.meagent.applicationagent.provision.MEAgentMetadataProvider;
import com.calvodex.meagent.applicationagent.provision.MEApplicationAgentBean;
import com.calvodex.meagent.hostagent.provision.MEHostAgentConfigProcessor;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataHandler;
import com.calvodex.meagent.hostagent.provision.MEHostAgentMetadataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the agent server's part: points the persistence setting at the database whose JDBC URL is
 * the first argument, runs the host-agent chain, then records the versions of the application
 * agents whose ids follow, printing what each step returns.
 */
public class MEProvisioningExample {

	public static void main(String[] args) throws Exception {
		// This must run before any read, because the database is chosen through this property.
		// args[0] is required: with no arguments the program throws ArrayIndexOutOfBoundsException
		// here.
		System.setProperty("persistence.jdbc.url", args[0]);
		MEHostAgentMetadataHandler handler = MEHostAgentMetadataHandler.getInstance();
		// Null criteria selects every host-agent record. getMeHostAgent returns null when its
		// query fails, and that null is passed on unchanged to the handler calls below.
		DataObject hostAgent = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
		Map<Long, MEHostAgentConfigProcessor> metadata = handler.readMetadataInfoFromFile(hostAgent);
		print("readMetadataInfoFromFile", metadata);
		Map<Long, MEHostAgentConfigProcessor> updated = handler.getUpdatedHostAgentMetadata(hostAgent, metadata);
		print("getUpdatedHostAgentMetadata", updated);
		Map<Long, MEHostAgentConfigProcessor> checksummed = handler.updateChecksumForHostAgents(updated, true, false);
		print("updateChecksumForHostAgents", checksummed);
		print("copyHostAgentFiles", handler.copyHostAgentFiles(hostAgent, checksummed));

		List<Long> agentIds = new ArrayList<>();
		// The loop starts at 1 because args[0] is the JDBC URL. With only the URL given, the id
		// list stays empty, and a non-numeric id throws NumberFormatException after the host-agent
		// steps have already run.
		for (int i = 1; i < args.length; i++) {
			agentIds.add(Long.valueOf(args[i]));
		}
		Map<Long, MEApplicationAgentBean> written = MEAgentMetadataProvider.getInstance().addUpdatedMetadataToDo(agentIds);
		// A null map is reported as "no agent found", and the if statement below skips the listing
		// so that forEach never runs on null.
		System.out.println("addUpdatedMetadataToDo:" + (written == null ? " null (no agent found)" : ""));
		if (written != null) {
			written.values().forEach(agent -> System.out.println("  agent " + agent.getMeApplicationAgentId() + " " + agent.getMeApplicationAgentName()));
		}
	}

	/**
	 * Prints the version, checksum and publish URL of both the agent binary and its upgrader for
	 * each tag; a field the files never set prints as null.
	 */
	private static void print(String step, Map<Long, MEHostAgentConfigProcessor> result) {
		System.out.println(step + ":");
		result.forEach((agentId, processor) -> processor.getHostAgentTags().forEach((tag, bean) -> System.out.println("  agent " + agentId + " tag " + tag
				+ ": version " + bean.getApplicationVersion() + ", checksum " + bean.getApplicationChecksum() + ", upgrader checksum "
				+ bean.getApplicationUpgraderChecksum() + ", publish URL " + bean.getApplicationPublishUrl() + ", upgrader publish URL "
				+ bean.getApplicationUpgraderPublishUrl())));
	}
}
