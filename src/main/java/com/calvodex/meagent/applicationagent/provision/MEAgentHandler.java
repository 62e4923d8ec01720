package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Builds agent beans from the joined agent graph and the agents' metadata files.
 */
public class MEAgentHandler {

	public static MEAgentHandler getInstance() {
		return new MEAgentHandler();
	}

	/**
	 * A bean for each MeApplicationAgent row, keyed by APPLICATION_AGENT_ID, holding a metadata
	 * bean for each tag of the agent's two metadata files.
	 */
	public Map<Long, MEApplicationAgentBean> fetchApplicationAgent(DataObject meApplicationAgentDo) throws Exception {
		Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<>();
		Iterator<Row> meAppAgentRows = meApplicationAgentDo.getRows("MeApplicationAgent");
		while (meAppAgentRows.hasNext()) {
			Row meAppAgentRow = meAppAgentRows.next();
			MEApplicationAgentBean agentBean = new MEApplicationAgentBean((Long) meAppAgentRow.get("APPLICATION_AGENT_ID"));
			agentBean.setMeApplicationAgentName((String) meAppAgentRow.get("APPLICATION_AGENT_NAME"));
			agentBean.setMeApplicationAgentUUID((String) meAppAgentRow.get("APPLICATION_AGENT_UUID"));
			agentBean.setAgentMetadataFile((String) meAppAgentRow.get("AGENT_METADATA_FILE"));
			agentBean.setServerMetadataFile((String) meAppAgentRow.get("SERVER_METADATA_FILE"));
			for (MEApplicationMetadataBean metadataBean : readMetadataFiles(agentBean.getAgentMetadataFile(), agentBean.getServerMetadataFile(), MEApplicationMetadataBean::new).values()) {
				agentBean.addMEApplicationMetadata(metadataBean);
			}
			applicationAgentBeanMap.put(agentBean.getMeApplicationAgentId(), agentBean);
		}
		return applicationAgentBeanMap;
	}

	/**
	 * Reads an agent's two metadata files, Java properties files keyed "tag.field", into one bean
	 * per tag. The agent file holds what the agent is told, the server file where the server
	 * finds the files; a missing file is an exception for the caller.
	 */
	public static <T extends MEApplicationMetadataBean> Map<String, T> readMetadataFiles(String agentMetadataFile, String serverMetadataFile, Supplier<T> newBean) throws IOException {
		Properties metadata = new Properties();
		for (String file : new String[] { agentMetadataFile, serverMetadataFile }) {
			try (InputStream in = Files.newInputStream(Paths.get(file))) {
				metadata.load(in);
			}
		}
		Map<String, T> beansByTag = new HashMap<>();
		for (String key : metadata.stringPropertyNames()) {
			int dot = key.lastIndexOf('.');
			if (dot > 0) {
				T bean = beansByTag.computeIfAbsent(key.substring(0, dot), tag -> {
					T newTagBean = newBean.get();
					newTagBean.setApplicationTag(tag);
					return newTagBean;
				});
				bean.setMetadataField(key.substring(dot + 1), metadata.getProperty(key).trim());
			}
		}
		return beansByTag;
	}
}
