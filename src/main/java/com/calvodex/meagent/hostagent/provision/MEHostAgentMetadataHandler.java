/*
 * Works out which host agent packages need new database records, fresh checksums or republished
 * files, by comparing metadata read from configuration against the agent tables in a DataObject.
 * readMetadataInfoFromFile builds one MEHostAgentConfigProcessor per agent, either from its two
 * metadata file paths or from a custom parser class. getUpdatedHostAgentMetadata and
 * getUpdatedHostAgentMetadataByBeanMap keep only the tags whose stored binary or upgrader version
 * row is missing or differs. updateChecksumForHostAgents and copyHostAgentFiles then work on maps
 * shaped the same way, keyed by APPLICATION_AGENT_ID with beans keyed by application tag, and each
 * returns a new map holding only the beans it handled successfully.
 */
package com.calvodex.meagent.hostagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.applicationagent.provision.MEManifestGenerationHandler;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.calvodex.meagent.util.MEAgentApiFactoryProvider;
import com.calvodex.meagent.util.MEApplicationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides method to read the Host Agent configuration metadata from specific
 * file.
 */
public class MEHostAgentMetadataHandler {

    /**
     * Server log for progress, warnings and comparison details; set once in the constructor and
     * never reassigned.
     */
    private final Logger logger;
    /**
     * Separate activity log that records only the tags found to need a zip or upgrader update.
     */
    private final Logger activityLogger;

    public MEHostAgentMetadataHandler() {
        logger = MELoggerHandler.getServerLogger();
        activityLogger = MELoggerHandler.getActivityLogger();
    }

    /**
     * Returns a new handler on every call, so no state is shared between callers; the only state
     * is the two loggers.
     */
    public static MEHostAgentMetadataHandler getInstance() {
        return new MEHostAgentMetadataHandler();
    }

    /**
     * Takes the MeApplicationAgent rows and gives back APPLICATION_AGENT_ID mapped to that agent's
     * parsed metadata. The DataObject must not be null, because isEmpty is called on it directly;
     * an empty one gives an empty map. Any exception from reading files or building a custom
     * handler goes to the caller.
     */
    public Map<Long, MEHostAgentConfigProcessor> readMetadataInfoFromFile(DataObject meApplicationAgentDo) throws Exception {
        
        // The result is always a new map, even when the DataObject has no rows, so callers can
        // iterate it without a null check.
        final Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap = new HashMap<>();

        if (!meApplicationAgentDo.isEmpty()) {

            Iterator meAgentDoRows = meApplicationAgentDo.getRows("MeApplicationAgent");

            while (meAgentDoRows.hasNext()) {
                Row meAgentRow = (Row) meAgentDoRows.next();
                logger.log(Level.INFO, "Reading metadata files for: {0} ", meAgentRow.get("APPLICATION_AGENT_NAME"));
                String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");
                Long appId = (Long) meAgentRow.get("APPLICATION_AGENT_ID");
                // When META_HANDLER_CLASS is set, it takes precedence and the two file path
                // columns are ignored for this row.
                String customMetaHandler = (String) meAgentRow.get("META_HANDLER_CLASS");

                MEHostAgentConfigProcessor metaData = null;
                // A blank or empty class name counts as unset, so the file based
                // MEHostAgentConfigProcessor constructor is used instead.
                if (!MEApplicationUtil.isEmptyString(customMetaHandler)) {
                    metaData = getMetadataFromCustomMetaHandler(customMetaHandler);
                } else {
                    //default implementation to read application tag from file
                    metaData = new MEHostAgentConfigProcessor(agentMetadata_file_path, serverMetadata_file_path);
                }
                // If two rows carry the same APPLICATION_AGENT_ID, the later row overwrites the
                // earlier one in the map.
                configurationMetaDataMap.put(appId, metaData);
            }
        }

        return configurationMetaDataMap;
    }
     
    /**
     * Builds a processor whose tags come from a configured parser class rather than from files.
     * Beans are keyed by their application tag, so if two beans share a tag the last one in the
     * list wins. A null class name gives null, although the only caller already filters out empty
     * names.
     */
    private MEHostAgentConfigProcessor getMetadataFromCustomMetaHandler(String className) throws Exception {
        MEHostAgentConfigProcessor configurationMetaData;
        if (className != null) {
            configurationMetaData = new MEHostAgentConfigProcessor();
            // The configured class is created through the factory and cast to
            // MEHostAgentMetadataConfigParser; a class of any other type fails here with a
            // ClassCastException that reaches the caller.
            MEHostAgentMetadataConfigParser metadataConfigParser = (MEHostAgentMetadataConfigParser) MEAgentApiFactoryProvider.getImplClassInstanceFromConf(className);
            List<MEHostAgentMetadataBean> metaObjList = metadataConfigParser.hostAgentProvisioning();
            Map<String, MEHostAgentMetadataBean> meApplicationMetadataBeanMap = new HashMap<>();
            for (MEHostAgentMetadataBean metadataBean : metaObjList) {
                meApplicationMetadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
            }
            configurationMetaData.setHostAgentTags(meApplicationMetadataBeanMap);
            return configurationMetaData;
        }
        return null;
    }
    
    
    /**
     * Gathers, for every MeApplicationAgentMetadata row, the configured bean for that row's tag,
     * and passes them on for comparison. The result is keyed by APPLICATION_AGENT_ID and holds
     * only the changed tags. It expects every metadata row to have a matching MeApplicationAgent
     * row and an entry in hostConfigMetaDataMap; if either is absent, the dereference below fails.
     */
    public Map<Long, MEHostAgentConfigProcessor> getUpdatedHostAgentMetadata(DataObject meApplicationAgentDo, Map<Long, MEHostAgentConfigProcessor> hostConfigMetaDataMap) throws Exception {

        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaData = new HashMap<>();

        // A null or empty DataObject skips all work and returns an empty map rather than null.
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {

            // Keyed by tag alone, not by agent and tag, so the same tag name under two agents
            // collapses to whichever metadata row comes last.
            Map<String, MEHostAgentMetadataBean> metadataBeansMap = new HashMap<>();

            Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
            while (meAppMetaIterator.hasNext()) {
                Row meAppMetaRow = (Row) meAppMetaIterator.next();

                // The 0 comparator asks for equality, so this finds the MeApplicationAgent row
                // that owns this metadata row.
                Criteria appAgentCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meAppMetaRow.get("APPLICATION_AGENT_ID"), 0);
                Row meAppAgentRow = meApplicationAgentDo.getRow("MeApplicationAgent", appAgentCriteria);

                Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
                String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
                MEHostAgentConfigProcessor configMetaData = hostConfigMetaDataMap.get(appAgentId);
                // getConfigForAgentTag may give null for a tag the configuration does not know;
                // the bean map then holds null, and that tag is skipped later.
                metadataBeansMap.put(agentMetaTag, configMetaData.getConfigForAgentTag(agentMetaTag));
            }

            updatedConfigurationMetaData = getUpdatedHostAgentMetadataByBeanMap(meApplicationAgentDo, metadataBeansMap);
        }
        return updatedConfigurationMetaData;
    }

    /**
     * Reads metadata only for the first MeApplicationAgent row, from its two file paths, and
     * returns that row's tag-to-bean map. It gives null when the table is empty, when either path
     * is null, or when any exception occurs; the exception is logged and not rethrown.
     */
    public Map<String, MEHostAgentMetadataBean> getHostAgentMetaDataBeanMap() {
        try {
            logger.log(Level.INFO, "Reading host agent metadata file path from MEAPPLICATIONAGENT table within getHostAgentMetaDataBeanMap method");
            // A null argument is passed to the provider; what the provider reads with it is up to
            // that provider.
            DataObject meApplicationAgentDo = MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);

            if (!meApplicationAgentDo.isEmpty()) {

                Row meAgentRow = meApplicationAgentDo.getFirstRow("MeApplicationAgent");
                String agentMetadata_file_path = (String) meAgentRow.get("AGENT_METADATA_FILE");
                String serverMetadata_file_path = (String) meAgentRow.get("SERVER_METADATA_FILE");

                // Both paths are required; if only one of them is set, the warning is logged and
                // null is returned.
                if (agentMetadata_file_path != null && serverMetadata_file_path != null) {
                    MEHostAgentConfigProcessor metaData = new MEHostAgentConfigProcessor(agentMetadata_file_path, serverMetadata_file_path);
                    return metaData.getHostAgentTags();
                } else {
                    logger.log(Level.WARNING, "Agent metadata file path is null in MEAPPLICATIONAGENT table");
                }
            } else {
                logger.log(Level.WARNING, "No data found in MEAPPLICATIONAGENT table");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in reading host agent metadata file: {0}", e);
        }
        return null;
    }

    /**
     * Core comparison step. It indexes the agent rows by id, and the version rows by METADATA_ID,
     * split into binary and upgrader types. Then, for each metadata row whose tag has a configured
     * bean, it decides whether the binary or the upgrader version row is missing or out of date.
     * The beans are changed in place: each one gets its METADATA_ID, and an empty detached
     * signature may be filled in before the comparison runs.
     */
    public Map<Long, MEHostAgentConfigProcessor> getUpdatedHostAgentMetadataByBeanMap(DataObject meApplicationAgentDo, Map<String, MEHostAgentMetadataBean> hostConfigMetaDataMap) throws DataAccessException {

        final Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaData = new HashMap<>();

        //MeApplication Metadata
        final Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
        // The metadata rows are copied into a list first, so that the two index maps below are
        // complete before the main loop looks anything up.
        final List<Row> meAppMetaRows = new ArrayList<>();
        while (meAppMetaIterator.hasNext()) {
            meAppMetaRows.add((Row) meAppMetaIterator.next());
        }
        
        //MeApplication Agent
        final Map<Long, Row> meAppAgentRows = new HashMap<>();

        final Iterator meAppAgentIterator = meApplicationAgentDo.getRows("MeApplicationAgent");
        while (meAppAgentIterator.hasNext()) {
            Row meAppAgentRow = (Row) meAppAgentIterator.next();
            Long appAgentId = (Long) meAppAgentRow.get("APPLICATION_AGENT_ID");
            // The first row for an id is kept and later duplicates are ignored, unlike
            // readMetadataInfoFromFile, where the later row wins.
            if (!meAppAgentRows.containsKey(appAgentId)) {
                meAppAgentRows.put(appAgentId, meAppAgentRow);
            }
        }

        //MeApplicationAgentVersion rows
        final Map<Long, Row> binaryVersionRows = new HashMap<>();
        // Version rows whose APPLICATION_TYPE is null or is neither AGENT_BINARY nor
        // AGENT_UPGRADER go into neither map, so they are never compared.
        final Map<Long, Row> upgraderVersionRows = new HashMap<>();

        final Iterator meAgentVersionIterator = meApplicationAgentDo.getRows("MeApplicationAgentVersion");
        while (meAgentVersionIterator.hasNext()) {
            Row meAgentVersionRow = (Row) meAgentVersionIterator.next();
            Long metadataId = (Long) meAgentVersionRow.get("METADATA_ID");
            Integer applicationType = (Integer) meAgentVersionRow.get("APPLICATION_TYPE");
            // The comparison uses intValue, so it compares numbers and does not depend on whether
            // the two Integer objects are the same instance.
            if ((applicationType != null) && (applicationType.intValue() == MEAgentServerConstants.AGENT_BINARY.intValue())) {
                if (!binaryVersionRows.containsKey(metadataId)) {
                    binaryVersionRows.put(metadataId, meAgentVersionRow);
                }
            } else if ((applicationType != null) && applicationType.intValue() == MEAgentServerConstants.AGENT_UPGRADER.intValue()) {
                if (!upgraderVersionRows.containsKey(metadataId)) {
                    upgraderVersionRows.put(metadataId, meAgentVersionRow);
                }
            }
        }
        for (Row meAppMetaRow : meAppMetaRows) {
            //MeApplicationAgent and MeApplicationAgentMetadata tables parameter
            Long appAgentId = (Long) meAppMetaRow.get("APPLICATION_AGENT_ID");
            Row meAppAgentRow = meAppAgentRows.get(appAgentId);
            String agentMetaTag = (String) meAppMetaRow.get("APPLICATION_TAG_NAME");
            logger.log(Level.INFO, "Checking for metadata update for {0}", agentMetaTag);

            Long metadataID = (Long) meAppMetaRow.get("METADATA_ID");
            // The bean map may hold tags that no metadata row refers to; those beans are never
            // looked at here.
            MEHostAgentMetadataBean metadataBean = hostConfigMetaDataMap.get(agentMetaTag);
            
            // A tag with no bean, because it is not configured or getConfigForAgentTag gave null,
            // is skipped without a log entry.
            if(metadataBean == null ){
                continue;
            }    
            // copyHostAgentFiles later finds the metadata row through this id, so it must be
            // stamped on the bean before the bean can appear in any result map.
            metadataBean.setMeAppMetadataId(metadataID);
            Row meAgentVersionRow = binaryVersionRows.get(metadataID);
            boolean isUpdate = false;
            
            // The detached signature is filled in only when the stored column is null; a value
            // that is already there is never overwritten here.
            if (meAgentVersionRow != null) {
                Object detachedSignRow = meAgentVersionRow.get("DETACHED_SIGNATURE");
                if (detachedSignRow == null) {
                    MEHostAgentMetadataProvider.getInstance().updateDetachedSign(meApplicationAgentDo, meAgentVersionRow, metadataBean);
                }
            }

            // A null version row counts as an update, so a tag that has no stored binary row yet
            // is always returned.
            isUpdate = isVersionHostRowUpdated(meAgentVersionRow, metadataBean);
            if (isUpdate) {
                // updating/inserting the changed agent bean in a map keyed by application agent id
                logger.log(Level.INFO, " AVAILABLE metadata update for {0} Zip", agentMetaTag);
                activityLogger.log(Level.INFO, "Update Zip binary: {0} ", agentMetaTag);
                // Both the binary check and the upgrader check put the bean under the same tag
                // key, so a tag that changed in both is stored once.
                if (!updatedConfigurationMetaData.containsKey(appAgentId)) {
                    Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<>();
                    metadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
                    MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
                    configurationMetaData.setHostAgentTags(metadataBeanMap);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                } else {
                    MEHostAgentConfigProcessor configurationMetaData = updatedConfigurationMetaData.get(appAgentId);
                    configurationMetaData.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                }
            }

            // The same steps are repeated for the upgrader row of this metadata id, reusing the
            // same bean and the same result map.
            meAgentVersionRow = upgraderVersionRows.get(metadataID);
            if (meAgentVersionRow != null) {
                Object detachedSignRow = meAgentVersionRow.get("DETACHED_SIGNATURE");
                if (detachedSignRow == null) {
                    MEHostAgentMetadataProvider.getInstance().updateDetachedSign(meApplicationAgentDo, meAgentVersionRow, metadataBean);
                }
            }
            
            
            // A tag with no stored upgrader row is also reported as an update, even when its
            // binary row matched.
            isUpdate = isVersionHostRowUpdated(meAgentVersionRow, metadataBean);
            if (isUpdate) {
                logger.log(Level.INFO, " AVAILABLE metadata update for {0} upgrader", agentMetaTag);
                activityLogger.log(Level.INFO, "Update upgrader binary: {0} ", agentMetaTag);
                if (!updatedConfigurationMetaData.containsKey(appAgentId)) {
                    Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<>();
                    metadataBeanMap.put(metadataBean.getApplicationTag(), metadataBean);
                    MEHostAgentConfigProcessor configurationMetaData = new MEHostAgentConfigProcessor();
                    configurationMetaData.setHostAgentTags(metadataBeanMap);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                } else {
                    MEHostAgentConfigProcessor configurationMetaData = updatedConfigurationMetaData.get(appAgentId);
                    configurationMetaData.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                    updatedConfigurationMetaData.put(appAgentId, configurationMetaData);
                }
            }

        }

        return updatedConfigurationMetaData;
    }

    /**
     * Returns true when the stored row is missing, or when any of version, checksum or local path
     * differs from the configuration, ignoring case. A configured value that is null never
     * triggers an update. For example, a stored APPLICATION_VERSION of 1.0 against a configured
     * 1.1 returns true; a configured version of null with matching checksum and path returns
     * false. Every field is checked so that each difference is logged.
     */
    private boolean isVersionHostRowUpdated(Row meAgentVersionRow, MEHostAgentMetadataBean configData) {
        boolean isUpdate = false;
        Long metadataId = configData.getMeAppMetadataId();
        String tag = configData.getApplicationTag();
        if (meAgentVersionRow != null) {
            // Rows reach this method only from the two type-filtered maps, so APPLICATION_TYPE is
            // non-null here; any type other than AGENT_BINARY is treated as the upgrader.
            if (meAgentVersionRow.get("APPLICATION_TYPE").equals(MEAgentServerConstants.AGENT_BINARY)) {
                String agentVersion = (String) meAgentVersionRow.get("APPLICATION_VERSION");
                String agentVersionConf = configData.getApplicationVersion();

                // Both branches compare the row with the same getApplicationVersion value; only
                // the checksum and local path fields differ between binary and upgrader.
                if (agentVersionConf != null && !agentVersionConf.equalsIgnoreCase(agentVersion)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for agent version for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }

                String checksum = (String) meAgentVersionRow.get("APPLICATION_CHECKSUM");
                String checksumConf = configData.getApplicationChecksum();

                if (checksumConf != null && !checksumConf.equalsIgnoreCase(checksum)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Zip checksum for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }

                String localPath = (String) meAgentVersionRow.get("LOCAL_PATH");
                String localPathConf = configData.getApplicationLocalUrl();

                if (localPathConf != null && !localPathConf.equalsIgnoreCase(localPath)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Zip local path for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
            } else {
                // Upgrader branch: compares the same application version, then the upgrader
                // checksum and the upgrader local URL.
                String agentVersion = (String) meAgentVersionRow.get("APPLICATION_VERSION");
                String agentVersionConf = configData.getApplicationVersion();

                if (agentVersionConf != null && !agentVersionConf.equalsIgnoreCase(agentVersion)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for agent version for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }

                String checksum = (String) meAgentVersionRow.get("APPLICATION_CHECKSUM");
                String checksumConf = configData.getApplicationUpgraderChecksum();

                if (checksumConf != null && !checksumConf.equalsIgnoreCase(checksum)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Upgrader checksum for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }

                String localPath = (String) meAgentVersionRow.get("LOCAL_PATH");
                String localPathConf = configData.getApplicationUpgraderLocalUrl();

                if (localPathConf != null && !localPathConf.equalsIgnoreCase(localPath)) {
                    isUpdate = true;
                    logger.log(Level.FINE, "Update available for Upgrader local path for metadata id:{0} {1}", new Object[]{metadataId, tag});
                }
            }
        } else {
            // There is no version row for this type, so the tag counts as a new entry to insert.
            logger.log(Level.FINE, "New entry available to table MEAPPLICATIONAGENTVERSION for metadata id:{0} {1}", new Object[]{metadataId, tag});
            isUpdate = true;
        }
        return isUpdate;

    }

    /**
     * For every bean, computes or validates both the upgrader checksum and the zip checksum
     * through getChecksumBased, using the bean's local URLs and current checksums together with
     * the two flags. The new values are written into the beans given to it. The returned map holds
     * only the beans that finished without an exception.
     */
    public Map<Long, MEHostAgentConfigProcessor> updateChecksumForHostAgents(
            Map<Long, MEHostAgentConfigProcessor> configurationMetaDataMap, boolean isBuildChecksum, boolean isValidateChecksum) {

        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaDataMap = new HashMap<>();

        for (Map.Entry<Long, MEHostAgentConfigProcessor> entry : configurationMetaDataMap.entrySet()) {
            MEHostAgentConfigProcessor configurationMetaData = entry.getValue();
            Long appAgentId = entry.getKey();

            // Expects getHostAgentTags to be non-null for every processor in the input map.
            for (Map.Entry<String, MEHostAgentMetadataBean> metadataBeanEntry : configurationMetaData.getHostAgentTags().entrySet()) {
                MEHostAgentMetadataBean metadataBean = metadataBeanEntry.getValue();
                try {
                    String upgraderChecksum = metadataBean.getApplicationUpgraderChecksum();
                    String localUrl = metadataBean.getApplicationUpgraderLocalUrl();
                   
                    logger.log(Level.INFO, "Process Checksum for ME Host agent upgrader tag {0}", metadataBean.getApplicationTag());
                    // The upgrader is handled first; if it succeeds and the zip step then throws,
                    // the bean keeps the new upgrader checksum but is left out of the result.
                    String upgraderChecksumCal = MEManifestGenerationHandler.getInstance().getChecksumBased(isBuildChecksum, isValidateChecksum, localUrl, upgraderChecksum);
                    // The result of getChecksumBased replaces the bean's checksum outright,
                    // whatever it returns.
                    metadataBean.setApplicationUpgraderChecksum(upgraderChecksumCal);

                    String checksum = metadataBean.getApplicationChecksum();
                    localUrl = metadataBean.getApplicationLocalUrl();
                    logger.log(Level.INFO, "Process Checksum for ME Host Agent Metadata tag {0}", metadataBean.getApplicationTag());
                    // Same calculation for the main zip, using the non-upgrader local URL and
                    // checksum.
                    String checksumCal = MEManifestGenerationHandler.getInstance().getChecksumBased(isBuildChecksum, isValidateChecksum, localUrl, checksum);

                    metadataBean.setApplicationChecksum(checksumCal);


                    // The processor for an agent id is created on its first successful bean and
                    // then extended tag by tag.
                    if (!updatedConfigurationMetaDataMap.containsKey(appAgentId)) {
                        Map<String, MEHostAgentMetadataBean> metadataBeanTemp = new HashMap<>();
                        metadataBeanTemp.put(metadataBean.getApplicationTag(), metadataBean);
                        MEHostAgentConfigProcessor configurationMetaDataTemp = new MEHostAgentConfigProcessor();
                        configurationMetaDataTemp.setHostAgentTags(metadataBeanTemp);
                        updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                        logger.log(Level.INFO, "Checksum added for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                    } else {
                        MEHostAgentConfigProcessor configurationMetaDataTemp = updatedConfigurationMetaDataMap.get(appAgentId);
                        configurationMetaDataTemp.setHostAgentTag(metadataBean.getApplicationTag(), metadataBean);
                        updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                        logger.log(Level.INFO, "Checksum updated for ME Metadata tag: {0}", metadataBean.getApplicationTag());
                    }
                } catch (Exception e) {
                    // A failure only drops this bean; the loop goes on with the remaining tags and
                    // agents.
                    logger.log(Level.SEVERE, "Exception in Checksum calculation. Checksum Error for ME Metadata tag: {0} {1}", new Object[]{metadataBean.getApplicationTag(), e});
                }

            }
        }
        return updatedConfigurationMetaDataMap;
    }

    /**
     * Publishes the zip and upgrader files for each bean and returns only the beans that end up
     * with both publish URLs. It relies on getMeAppMetadataId having been set, as
     * getUpdatedHostAgentMetadataByBeanMap does, to find the bean's metadata row, and from it the
     * agent name, architecture and OS type that copyAppAgentFiles receives. A null or empty
     * DataObject or map returns an empty map.
     */
    public Map<Long, MEHostAgentConfigProcessor> copyHostAgentFiles(DataObject meAppDo, Map<Long, MEHostAgentConfigProcessor> configMetadataMap) throws Exception {

        Map<Long, MEHostAgentConfigProcessor> updatedConfigurationMetaDataMap = new HashMap<>();

        if (meAppDo != null && !meAppDo.isEmpty() && configMetadataMap != null && !configMetadataMap.isEmpty()) {

            for (Map.Entry<Long, MEHostAgentConfigProcessor> entry : configMetadataMap.entrySet()) {
                MEHostAgentConfigProcessor configurationMetaData = entry.getValue();
                Long appAgentId = entry.getKey();

                for (Map.Entry<String, MEHostAgentMetadataBean> updatedMetadataEntry : configurationMetaData.getHostAgentTags().entrySet()) {

                    MEHostAgentMetadataBean updatedMetadata = updatedMetadataEntry.getValue();

                    // A bean whose metadata id matches no MeApplicationAgentMetadata row is
                    // skipped without logging.
                    Long meMetadataId = updatedMetadata.getMeAppMetadataId();
                    Criteria meAppMetaCriteria = new Criteria(Column.getColumn("MeApplicationAgentMetadata", "METADATA_ID"), meMetadataId, 0);

                    Row meMetadataRow = meAppDo.getRow("MeApplicationAgentMetadata", meAppMetaCriteria);

                    if (meMetadataRow != null) {
                        Long appId = (Long) meMetadataRow.get("APPLICATION_AGENT_ID");
                        Criteria meAppCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), appId, 0);

                        Row meAppRow = meAppDo.getRow("MeApplicationAgent", meAppCriteria);
                        String sysArch = (String) meMetadataRow.get("SYSTEM_ARCHITECTURE");
                        String osType = (String) meMetadataRow.get("OS_TYPE");

                        String localUrl = updatedMetadata.getApplicationLocalUrl();
                        String upgraderLocal = updatedMetadata.getApplicationUpgraderLocalUrl();

                        String zipChecksum = updatedMetadata.getApplicationChecksum();
                        String upgraderChecksum = updatedMetadata.getApplicationUpgraderChecksum();

                        String publishUrl = null;
                        String upgraderpublishUrl = null;

                        // The setting is read once per bean. When copying is disabled, the publish
                        // URLs already held in the bean are used as they are.
                        Boolean iscopy = MEAgentServerSettings.getInstance().getBinaryCopyEnable();

                        if (meAppRow != null) {
                            String appName = (String) meAppRow.get("APPLICATION_AGENT_NAME");

                            // A null checksum means this zip takes no part; its publishUrl stays
                            // null, so the bean cannot be returned.
                            if (zipChecksum != null) {
                                if (iscopy) {
                                    publishUrl = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(appName, sysArch, osType, localUrl);
                                    updatedMetadata.setApplicationPublishUrl(publishUrl);
                                }
                                // Read back from the bean so that the same variable holds either
                                // the new copy result or the URL that was already set.
                                publishUrl = updatedMetadata.getApplicationPublishUrl();
                            }

                            if (upgraderChecksum != null) {
                                if (iscopy) {
                                    upgraderpublishUrl = MEManifestGenerationHandler.getInstance().copyAppAgentFiles(appName, sysArch, osType, upgraderLocal);
                                    updatedMetadata.setApplicationUpgraderPublishUrl(upgraderpublishUrl);
                                }
                                upgraderpublishUrl = updatedMetadata.getApplicationUpgraderPublishUrl();
                            }

                            // Both files must have a publish URL; a bean with only one is dropped.
                            if ((publishUrl != null) && (upgraderpublishUrl != null)) {
                                logger.log(Level.INFO, "Generating Publish URL for {0} after copying file to ME Agent root dir ", updatedMetadata.getApplicationTag());
                                if (!updatedConfigurationMetaDataMap.containsKey(appAgentId)) {
                                    Map<String, MEHostAgentMetadataBean> metadataBeanMap = new HashMap<>();
                                    metadataBeanMap.put(updatedMetadata.getApplicationTag(), updatedMetadata);
                                    MEHostAgentConfigProcessor configurationMetaDataTemp = new MEHostAgentConfigProcessor();
                                    configurationMetaDataTemp.setHostAgentTags(metadataBeanMap);
                                    updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                                } else {
                                    MEHostAgentConfigProcessor configurationMetaDataTemp = updatedConfigurationMetaDataMap.get(appAgentId);
                                    configurationMetaDataTemp.setHostAgentTag(updatedMetadata.getApplicationTag(), updatedMetadata);
                                    updatedConfigurationMetaDataMap.put(appAgentId, configurationMetaDataTemp);
                                }
                            } else {
                                // A warning is logged only when copying is disabled; when copying
                                // is on but yields no URL, the bean is dropped without a log
                                // entry.
                                if (!iscopy && (publishUrl == null || upgraderpublishUrl == null)) {
                                    logger.log(Level.WARNING, "Copy flag disabled. Publish URL for {0} not available given, Hence failed to add Metadata details to DB", updatedMetadata.getApplicationTag());
                                }
                            }
                        }
                    }
                }
            }
        }
        // A new map, separate from configMetadataMap, although its beans are the same objects that
        // were updated above.
        return updatedConfigurationMetaDataMap;
    }
}
