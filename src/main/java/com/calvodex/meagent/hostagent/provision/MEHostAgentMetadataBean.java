/*
 * Adds the upgrader's checksum, local URL and publish URL to the application metadata bean.
 * MEHostAgentConfigProcessor passes this class's constructor to readMetadataFiles, so the same
 * "tag.field" parsing fills these extra fields.
 */
package com.calvodex.meagent.hostagent.provision;

import com.calvodex.meagent.applicationagent.provision.MEApplicationMetadataBean;

/**
 * One tag's metadata of a host agent: the agent's own metadata, and its upgrader's checksum,
 * local URL and publish URL.
 */
public class MEHostAgentMetadataBean extends MEApplicationMetadataBean {
	private String applicationUpgraderChecksum;
	private String applicationUpgraderLocalUrl;
	private String applicationUpgraderPublishUrl;

	/**
	 * The three upgrader keys are handled here and every other field goes to the parent's switch.
	 * So "win64.upgraderChecksum" sets the upgrader checksum, "win64.version" still sets the
	 * version, and unknown fields are still ignored.
	 */
	@Override
	protected void setMetadataField(String field, String value) {
		switch (field) {
		case "upgraderChecksum" -> setApplicationUpgraderChecksum(value);
		case "upgraderPublishUrl" -> setApplicationUpgraderPublishUrl(value);
		case "upgraderLocalUrl" -> setApplicationUpgraderLocalUrl(value);
		default -> super.setMetadataField(field, value);
		}
	}

	public String getApplicationUpgraderChecksum() {
		return applicationUpgraderChecksum;
	}

	public void setApplicationUpgraderChecksum(String applicationUpgraderChecksum) {
		this.applicationUpgraderChecksum = applicationUpgraderChecksum;
	}

	public String getApplicationUpgraderLocalUrl() {
		return applicationUpgraderLocalUrl;
	}

	public void setApplicationUpgraderLocalUrl(String applicationUpgraderLocalUrl) {
		this.applicationUpgraderLocalUrl = applicationUpgraderLocalUrl;
	}

	public String getApplicationUpgraderPublishUrl() {
		return applicationUpgraderPublishUrl;
	}

	public void setApplicationUpgraderPublishUrl(String applicationUpgraderPublishUrl) {
		this.applicationUpgraderPublishUrl = applicationUpgraderPublishUrl;
	}
}
