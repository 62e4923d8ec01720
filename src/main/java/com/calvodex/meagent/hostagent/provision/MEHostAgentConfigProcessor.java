package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.applicationagent.provision.MEAgentHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A host agent's metadata beans by tag, read from its two metadata files or handed in.
 */
public class MEHostAgentConfigProcessor {
	private Map<String, MEHostAgentMetadataBean> hostAgentTags = new HashMap<>();

	public MEHostAgentConfigProcessor() {
	}

	public MEHostAgentConfigProcessor(String agentMetadataFile, String serverMetadataFile) throws IOException {
		hostAgentTags = MEAgentHandler.readMetadataFiles(agentMetadataFile, serverMetadataFile, MEHostAgentMetadataBean::new);
	}

	public Map<String, MEHostAgentMetadataBean> getHostAgentTags() {
		return hostAgentTags;
	}

	public void setHostAgentTags(Map<String, MEHostAgentMetadataBean> hostAgentTags) {
		this.hostAgentTags = hostAgentTags;
	}

	public void setHostAgentTag(String applicationTag, MEHostAgentMetadataBean metadataBean) {
		hostAgentTags.put(applicationTag, metadataBean);
	}

	/** The bean of the tag, or null for a tag this host agent does not hold. */
	public MEHostAgentMetadataBean getConfigForAgentTag(String applicationTag) {
		return hostAgentTags.get(applicationTag);
	}
}
