package com.calvodex.meagent.hostagent.provision;

import java.util.List;

/**
 * A parser of host-agent metadata that a META_HANDLER_CLASS names in place of the two metadata
 * files. Its implementations come with the deployment and are made by their no-argument
 * constructor.
 */
public interface MEHostAgentMetadataConfigParser {
	List<MEHostAgentMetadataBean> hostAgentProvisioning();
}
