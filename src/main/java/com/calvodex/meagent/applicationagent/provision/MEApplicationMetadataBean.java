package com.calvodex.meagent.applicationagent.provision;

/**
 * One tag's metadata of an agent: what the agent is told (version, checksum, publish URL and
 * detached signature as Base64 text), where the server finds the file (local URL), and the
 * METADATA_ID and APPLICATION_TYPE of its database rows.
 */
public class MEApplicationMetadataBean {
	private String applicationTag;
	private Long meAppMetadataId;
	private Integer applicationType;
	private String applicationVersion;
	private String applicationChecksum;
	private String applicationLocalUrl;
	private String applicationPublishUrl;
	private String detachedSign;

	/**
	 * Sets the field that a metadata file names after the tag ("version" for "win64.version");
	 * a field this bean does not hold is ignored.
	 */
	protected void setMetadataField(String field, String value) {
		switch (field) {
		case "version" -> setApplicationVersion(value);
		case "checksum" -> setApplicationChecksum(value);
		case "publishUrl" -> setApplicationPublishUrl(value);
		case "detachedSign" -> setDetachedSign(value);
		case "localUrl" -> setApplicationLocalUrl(value);
		default -> { }
		}
	}

	public String getApplicationTag() {
		return applicationTag;
	}

	public void setApplicationTag(String applicationTag) {
		this.applicationTag = applicationTag;
	}

	public Long getMeAppMetadataId() {
		return meAppMetadataId;
	}

	public void setMeAppMetadataId(Long meAppMetadataId) {
		this.meAppMetadataId = meAppMetadataId;
	}

	public Integer getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(Integer applicationType) {
		this.applicationType = applicationType;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getApplicationChecksum() {
		return applicationChecksum;
	}

	public void setApplicationChecksum(String applicationChecksum) {
		this.applicationChecksum = applicationChecksum;
	}

	public String getApplicationLocalUrl() {
		return applicationLocalUrl;
	}

	public void setApplicationLocalUrl(String applicationLocalUrl) {
		this.applicationLocalUrl = applicationLocalUrl;
	}

	public String getApplicationPublishUrl() {
		return applicationPublishUrl;
	}

	public void setApplicationPublishUrl(String applicationPublishUrl) {
		this.applicationPublishUrl = applicationPublishUrl;
	}

	public String getDetachedSign() {
		return detachedSign;
	}

	public void setDetachedSign(String detachedSign) {
		this.detachedSign = detachedSign;
	}
}
