package com.calvodex.meagent.applicationagent.provision;

import java.util.HashMap;
import java.util.Map;

/**
 * One application agent: its MeApplicationAgent columns and its metadata beans by tag.
 */
public class MEApplicationAgentBean {
	private final Long meApplicationAgentId;
	private String meApplicationAgentName;
	private String meApplicationAgentUUID;
	private String agentMetadataFile;
	private String serverMetadataFile;
	private final Map<String, MEApplicationMetadataBean> metadataByTag = new HashMap<>();

	public MEApplicationAgentBean(Long meApplicationAgentId) {
		this.meApplicationAgentId = meApplicationAgentId;
	}

	public Long getMeApplicationAgentId() {
		return meApplicationAgentId;
	}

	public String getMeApplicationAgentName() {
		return meApplicationAgentName;
	}

	public void setMeApplicationAgentName(String meApplicationAgentName) {
		this.meApplicationAgentName = meApplicationAgentName;
	}

	public String getMeApplicationAgentUUID() {
		return meApplicationAgentUUID;
	}

	public void setMeApplicationAgentUUID(String meApplicationAgentUUID) {
		this.meApplicationAgentUUID = meApplicationAgentUUID;
	}

	public String getAgentMetadataFile() {
		return agentMetadataFile;
	}

	public void setAgentMetadataFile(String agentMetadataFile) {
		this.agentMetadataFile = agentMetadataFile;
	}

	public String getServerMetadataFile() {
		return serverMetadataFile;
	}

	public void setServerMetadataFile(String serverMetadataFile) {
		this.serverMetadataFile = serverMetadataFile;
	}

	/** The metadata bean of the tag, or null for a tag this agent does not hold. */
	public MEApplicationMetadataBean getMEApplicationAgentMetadata(String applicationTag) {
		return metadataByTag.get(applicationTag);
	}

	/** Holds the bean under its tag, replacing the bean held for that tag before. */
	public void addMEApplicationMetadata(MEApplicationMetadataBean metadataBean) {
		metadataByTag.put(metadataBean.getApplicationTag(), metadataBean);
	}
}
