/*
 * Reads application-agent records from the persistence layer as DataObjects built from select
 * queries over MeApplication, MeApplicationAgent, MeApplicationAgentMetadata,
 * MeApplicationAgentVersion and MeAplAgentDependenciesMapping, optionally filtered and sorted by
 * caller criteria. Read methods catch and log query failures and return null rather than throwing.
 * The write path loads the joined agent graph and matches each metadata row to a bean by agent id
 * and tag. It then creates or refreshes one version row per metadata id inside that same
 * DataObject and persists everything with a single update. updateDetachedSign changes only the
 * signature column of a row the caller already holds and persists the caller's DataObject.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.service.MEAgentServerConstants;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentMetadataProvider {    	
	/**
	 * Set once by the constructor from the framework persistence API and used by every query and
	 * update here; it is protected, so subclasses use the same handle.
	 */
	protected Persistence persistence = null;
	private final Logger logger = MELoggerHandler.getServerLogger();
    	
	/**
	 * Each getInstance call builds a new provider and fetches the persistence handle again, so no
	 * state is kept between callers.
	 */
	protected MEAgentMetadataProvider() {
		this.persistence = ASApiFactoryProvider.getPersistenceAPI().getPersistence();
	}

	public static MEAgentMetadataProvider getInstance() {
		return new MEAgentMetadataProvider();
	}
    
	/**
	 * Reads MeApplicationAgent alone with all its columns, and null criteria select every row. The
	 * result is null when the query throws and may be empty when nothing matches.
	 */
	public DataObject getMeApplicationAgentNoJoin(Criteria criteria) {


		DataObject meApplicationAgentInfoDo = null;

		try {

			logger.log(Level.FINE, "getMeApplicationAgentNoJoin(): Fetch AppAgent details for: ", criteria);

			SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgent"));
			meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*"));
			if (criteria != null) {
				meApplicationAgentSeletQuery.setCriteria(criteria);
			}
			meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);
		} catch (Exception ex) {

			logger.log(Level.SEVERE, "getMeApplicationAgentNoJoin(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
		}
		return meApplicationAgentInfoDo;
	}
    
   /**
    * The joins chain MeApplication to MeApplicationAgent to MeApplicationAgentMetadata to
    * MeApplicationAgentVersion, so the result holds rows of all four tables.
    * addUpdatedMetadataToDo later reads those rows back by table name.
    */
   public DataObject getMeApplicationAgent(Criteria criteria) {
		DataObject meApplicationAgentInfoDo = null;
		try {
			logger.log(Level.FINE, "getMeApplicationAgent(): Fetch AppAgent details for: ", criteria);
			SelectQuery meApplicationAgentSeletQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
			meApplicationAgentSeletQuery.addSelectColumn(new Column(null, "*"));
				meApplicationAgentSeletQuery.addJoin(new Join("MeApplication", "MeApplicationAgent",
                                                            new String[] { "ME_APPLICATION_ID" }, new String[] { "ME_APPLICATION_ID" }, 1));
				meApplicationAgentSeletQuery.addJoin(
                new Join("MeApplicationAgent", "MeApplicationAgentMetadata",
                        new String[] { "APPLICATION_AGENT_ID" }, new String[] { "APPLICATION_AGENT_ID" },
                        1));
                                    meApplicationAgentSeletQuery.addJoin(
                                        new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion",
                                                new String[] { "METADATA_ID" }, new String[] { "METADATA_ID" },
                                                1));
                        // This APPLICATION_NAME condition is always part of the query; caller
                        // criteria are ANDed onto it and never replace it.
                        Criteria excludeHostCriteria = new Criteria(Column.getColumn("MeApplication","APPLICATION_NAME"),"ME Agent Framework", 1);
                        if(criteria != null ){ 
			     meApplicationAgentSeletQuery.setCriteria(excludeHostCriteria.and(criteria));
                        } else {
			     meApplicationAgentSeletQuery.setCriteria(excludeHostCriteria);
                        }
			meApplicationAgentInfoDo = persistence.get(meApplicationAgentSeletQuery);

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", ex);
		}
		return meApplicationAgentInfoDo;
    }
    
    /**
     * The values are matched against the APPLICATION_AGENT_ID column of MeApplicationAgent.
     * A null or empty list returns null without querying, so no unfiltered
     * read happens here. For example, the list [5, 7] becomes one criteria holding both values for
     * that column.
     */
    public DataObject getMeApplicationAgent(List<Long> meApplicationAgentIds){
        Criteria meAppIdsCriteria = null;
        if (meApplicationAgentIds != null && !meApplicationAgentIds.isEmpty()) {
            meAppIdsCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_ID"), meApplicationAgentIds.toArray(), 8);
            return getMeApplicationAgent(meAppIdsCriteria);
        }
        return null;
    }

    /**
     * Same pattern as the id lookup, but over APPLICATION_AGENT_NAME; a null or empty list returns
     * null without running a query.
     */
    public DataObject getMeApplicationAgentByNames(List<String> meApplicationAgentNames){
        Criteria meAppNamesCriteria = null;
        if (meApplicationAgentNames != null && !meApplicationAgentNames.isEmpty()) {
            meAppNamesCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), meApplicationAgentNames.toArray(), 8);
            return getMeApplicationAgent(meAppNamesCriteria);
        }
        return null;
    }
    
    /**
     * Turns each row from the single-table read into a bean carrying id, name, UUID and both
     * metadata file columns; no other columns are copied. Beans come out in DataObject row order.
     * If a DataAccessException occurs mid-loop, the beans built so far are still returned; a failed
     * query gives an empty list.
     */
    public List<MEApplicationAgentBean> fetchApplicationAgents(Criteria criteria) {
        DataObject dataObject = getMeApplicationAgentNoJoin(criteria);
        List<MEApplicationAgentBean> meApplicationAgentBeans = new ArrayList<>();
        if (dataObject != null && !dataObject.isEmpty()) {
            try {
                Iterator<Row> meApplicationAgentRows = dataObject.getRows("MeApplicationAgent");
                while (meApplicationAgentRows.hasNext()) {
                    Row meApplicationAgentRow = meApplicationAgentRows.next();
                    Long applicationAgentId = (Long)meApplicationAgentRow.get("APPLICATION_AGENT_ID");
                    String applicationName = (String)meApplicationAgentRow.get("APPLICATION_AGENT_NAME");
                    String applicationUUID = (String)meApplicationAgentRow.get("APPLICATION_AGENT_UUID");
                    String serverMetadataFile = (String) meApplicationAgentRow.get("SERVER_METADATA_FILE");
                    String agentMetadataFile = (String) meApplicationAgentRow.get("AGENT_METADATA_FILE");
                    MEApplicationAgentBean meApplicationAgentBean = new MEApplicationAgentBean(applicationAgentId);
                    meApplicationAgentBean.setMeApplicationAgentName(applicationName);
                    meApplicationAgentBean.setMeApplicationAgentUUID(applicationUUID);
                    meApplicationAgentBean.setServerMetadataFile(serverMetadataFile);
                    meApplicationAgentBean.setAgentMetadataFile(agentMetadataFile);
                    meApplicationAgentBeans.add(meApplicationAgentBean);
                }
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "getMeApplicationAgent(): Caught exception while retrieving ME AppAgent Info from DB.", e);
            }
        }
        return meApplicationAgentBeans;
    }
    
    /**
     * To fetch the dependencies details of MEApplicationagent
     */
	public DataObject getAllDependencies() {
		// Delegates with null criteria, so every MeAplAgentDependenciesMapping row is returned.
		return getAllDependencies(null);
	}
	
	/**
	 * To fetch the dependencies details of MEApplicationagent
	 */
	public DataObject getAllDependencies(Criteria criteria) {
		// Only DataAccessException is caught here, so other runtime exceptions from building or
		// running the query reach the caller.
		DataObject meDependenciesDo = null;
		try {
	    	logger.log(Level.FINE, "getAllDependencies(): Fetch AppAgent dependencies details for criteria ", criteria == null ? "--" : criteria);

	  		SelectQuery meDependenciesSelectQuery = new SelectQueryImpl(Table.getTable("MeAplAgentDependenciesMapping"));
	    	meDependenciesSelectQuery.addSelectColumn(Column.getColumn("MeAplAgentDependenciesMapping", "*"));
	    	
	    	if(criteria != null){
	    		meDependenciesSelectQuery.setCriteria(criteria);
	    	}
	    	
	    	meDependenciesDo = persistence.get(meDependenciesSelectQuery);		
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "getAllDependencies(): Caught exception while retrieving ME AGENT dependency Info", e);
		}
		return meDependenciesDo;
	}

	/**
	 * To insert or update the MEApplicationAgentVersion table details
	 * @throws MEAgentException
	 */
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(DataObject meApplicationAgentDo, Map<Long, MEApplicationAgentBean> applicationAgentBeanMap) throws MEAgentException {
        try {
            // A null or empty DataObject skips all work, including the persistence update, and the
            // bean map is returned unchanged.
            if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
                // The metadata rows are copied into a list first, so the loop below walks a fixed
                // snapshot even though it adds version rows to the same DataObject.
                Iterator meAppMetaIterator = meApplicationAgentDo.getRows("MeApplicationAgentMetadata");
                List<Row> meAppMetaRows = new ArrayList<>();
                while (meAppMetaIterator.hasNext()) {
                    meAppMetaRows.add((Row)meAppMetaIterator.next());
                }
                // Indexes agent rows by APPLICATION_AGENT_ID, keeping the first row seen for each
                // id.
                Map<Long, Row> meAppAgentRows = new HashMap<>();
                Iterator meAppAgentIterator = meApplicationAgentDo.getRows("MeApplicationAgent");
                while (meAppAgentIterator.hasNext()) {
                    Row meAppAgentRow = (Row)meAppAgentIterator.next();
                    Long appAgentId = (Long)meAppAgentRow.get("APPLICATION_AGENT_ID");
                    if (!meAppAgentRows.containsKey(appAgentId)) {
                        meAppAgentRows.put(appAgentId, meAppAgentRow);
                    }
                }
                
                // Existing version rows are indexed by METADATA_ID. The map is extended when a row
                // is created, so a second metadata row with the same METADATA_ID updates that row
                // instead of adding another.
                Map<Long, Row> meAgentVersionRows = new HashMap<>();
                Iterator meAgentVersionIterator = meApplicationAgentDo.getRows("MeApplicationAgentVersion");
                while (meAgentVersionIterator.hasNext()) {
                    Row meAgentVersionRow = (Row)meAgentVersionIterator.next();
                    Long metadataId = (Long)meAgentVersionRow.get("METADATA_ID");
                    if (!meAgentVersionRows.containsKey(metadataId)) {
                        meAgentVersionRows.put(metadataId, meAgentVersionRow);
                    }
                }
                
                Row meAppAgentRow = null;
                for (Row meAppMetaRow : meAppMetaRows) {
                    Long appAgentId = (Long)meAppMetaRow.get("APPLICATION_AGENT_ID");
                    // This lookup depends on the metadata row's agent row being present in the
                    // same DataObject, as the joined read provides.
                    meAppAgentRow = meAppAgentRows.get(appAgentId);
                    String appNAme = (String) meAppAgentRow.get("APPLICATION_AGENT_NAME");
                    logger.log(Level.FINE,"Updated VERSION DB for :{0} ",appNAme);
                    String agentMetaTag = (String)meAppMetaRow.get("APPLICATION_TAG_NAME");
                    Long metadataID = (Long)meAppMetaRow.get("METADATA_ID");
                    
                    // Only agents present in the bean map that have a metadata bean for this row's
                    // APPLICATION_TAG_NAME are written. For example, with beans for agent 10
                    // holding only tag "a", and metadata rows (10,"a"), (10,"b") and (11,"a"),
                    // only (10,"a") gets a version row.
                    if (applicationAgentBeanMap.containsKey(appAgentId)) {
                        MEApplicationAgentBean appAgentData = applicationAgentBeanMap.get(appAgentId);
                        MEApplicationMetadataBean metadataBean = appAgentData.getMEApplicationAgentMetadata(agentMetaTag);
                        if (metadataBean != null) {
                            // The bean gets the database METADATA_ID and the AGENT_BINARY type
                            // before the version row is filled, because addOrUpdateVersionRow
                            // reads both from the bean. The bean is then stored back into the map
                            // that is returned.
                            metadataBean.setMeAppMetadataId(metadataID);
                            metadataBean.setApplicationType(MEAgentServerConstants.AGENT_BINARY);
                            appAgentData.addMEApplicationMetadata(metadataBean);
                            applicationAgentBeanMap.put(appAgentId, appAgentData);
                            Row meAgentVersionRow = meAgentVersionRows.get(metadataID);
                            
                            // With no version row for this metadata id, a new one is built and
                            // added to the DataObject; otherwise the existing row's fields are
                            // overwritten and the row is marked as updated.
                            if (meAgentVersionRow == null) {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.addRow(meAgentVersionRow);
                                meAgentVersionRows.put(metadataID, meAgentVersionRow);
                            }
                            else {
                                meAgentVersionRow = addOrUpdateVersionRow(meAgentVersionRow, metadataBean);
                                meApplicationAgentDo.updateRow(meAgentVersionRow);
                            }
                            logger.log(Level.INFO, "Update Agent {0} version Info for tag {1} ",new Object[]{appNAme,agentMetaTag});
                        }
                    }
                }
                // One update call after the loop persists every added and changed version row
                // together.
                persistence.update(meApplicationAgentDo);
            }
            return applicationAgentBeanMap;
        }
        catch (Exception e) {
            // Any failure, including one from the persistence update or from Base64 decoding, is
            // logged and rethrown as MEAgentException with EXTERNAL_ERROR and the original
            // message.
            logger.log(Level.SEVERE, "Caught exception while addUpdatedMetadataToDo", e);
            throw new MEAgentException(e.getMessage(), MEAgentErrorCodes.EXTERNAL_ERROR);
        }
    }

    /**
     * If the bean's metadata id is null, nothing is set and the input row is returned unchanged,
     * which may be null. New rows get METADATA_ID from the bean, while existing rows keep their
     * own. Both paths set PUBLISHED_TIME to the current millis.
     */
    private Row addOrUpdateVersionRow(Row meAgentVersionRow, MEApplicationMetadataBean configData) {
        Long metadataId = configData.getMeAppMetadataId();
        // The signature arrives as Base64 text and is stored as decoded bytes. A null or empty
        // string leaves the value null, so updating an existing row also clears any stored
        // signature.
        byte[] detachedSign = null;
        if (configData.getDetachedSign() != null && !configData.getDetachedSign().isEmpty()) {
            detachedSign = Base64.getDecoder().decode(configData.getDetachedSign());
        }
       
        if (metadataId != null && meAgentVersionRow == null) {
            meAgentVersionRow = new Row("MeApplicationAgentVersion");
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL",configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH",configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION",configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE",configData.getApplicationType());
            meAgentVersionRow.set("METADATA_ID",configData.getMeAppMetadataId());
            meAgentVersionRow.set("DETACHED_SIGNATURE",detachedSign);
            logger.log(Level.FINE, "Added MEAPPLICATIONAGENTVERSION row for metadata id:{0}", metadataId);
        } else if(metadataId != null){
            meAgentVersionRow.set("PUBLISHED_TIME", System.currentTimeMillis());
            meAgentVersionRow.set("APPLICATION_CHECKSUM", configData.getApplicationChecksum());
            meAgentVersionRow.set("PUBLISH_URL",configData.getApplicationPublishUrl());
            meAgentVersionRow.set("LOCAL_PATH",configData.getApplicationLocalUrl());
            meAgentVersionRow.set("APPLICATION_VERSION",configData.getApplicationVersion());
            meAgentVersionRow.set("APPLICATION_TYPE",configData.getApplicationType());
            meAgentVersionRow.set("DETACHED_SIGNATURE",detachedSign);
            logger.log(Level.FINE, "Updated MEAPPLICATIONAGENTVERSION row for metadata id:{0}", metadataId);
        }
       return meAgentVersionRow;
    }
    
    /**
     * Sets DETACHED_SIGNATURE on the caller's row, marks it updated and persists the caller's
     * whole DataObject, so the row must belong to that DataObject. A null bean or a missing or
     * empty signature does nothing. Errors, including malformed Base64, are only logged, so the
     * caller gets no failure signal.
     */
    public void updateDetachedSign(DataObject dataObject, Row row, MEApplicationMetadataBean configData){
        try{
            if(configData!=null && configData.getDetachedSign()!=null && !configData.getDetachedSign().isEmpty()){
                byte[] detachedSign = Base64.getDecoder().decode(configData.getDetachedSign());
                row.set("DETACHED_SIGNATURE",detachedSign);
                dataObject.updateRow(row);
                persistence.update(dataObject);
                logger.log(Level.INFO, "Updated detached sign for metadata id:{0}", configData.getMeAppMetadataId());
            }
            
        }catch(Exception e){
            logger.log(Level.SEVERE, "Caught exception while updateDetachedSign", e);
        }
    }
    
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataToDo(List<Long> appIds) throws Exception {  
        // Loads the joined graph for the ids, which are matched as in getMeApplicationAgent(List).
        // The bean map is built from that same DataObject through
        // MEAgentHandler.fetchApplicationAgent before the version rows are written. It returns
        // null when the list is empty, the query fails or no rows match.
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Map<Long, MEApplicationAgentBean> configurationMetaDataMap = MEAgentHandler.getInstance().fetchApplicationAgent(meApplicationAgentDo);
            return addUpdatedMetadataToDo(meApplicationAgentDo, configurationMetaDataMap);
        }
        return null;
    }
    
    public Map<Long, MEApplicationAgentBean> addUpdatedMetadataVersionToDB(MEApplicationAgentBean meApplicationAgentBean) throws Exception {
        // The bean's id is used both to load the joined graph and as the only key in the bean map.
        // So only metadata rows whose APPLICATION_AGENT_ID equals that id, and whose tag the bean
        // holds, get version rows written. It returns null when nothing is found.
        ArrayList<Long> appIds = new ArrayList<>();
        appIds.add(meApplicationAgentBean.getMeApplicationAgentId());
        DataObject meApplicationAgentDo = getMeApplicationAgent(appIds);
        if (meApplicationAgentDo != null && !meApplicationAgentDo.isEmpty()) {
            Map<Long, MEApplicationAgentBean> applicationAgentBeanMap = new HashMap<>();
            applicationAgentBeanMap.put(meApplicationAgentBean.getMeApplicationAgentId(), meApplicationAgentBean);
            return addUpdatedMetadataToDo(meApplicationAgentDo, applicationAgentBeanMap);
        }
        return null;
    }
    
    
    protected DataObject getMEApplicationAgentWithDependencies(Criteria criteria, SortColumn sortColumn) {
        // Builds the same four-table chain as getMeApplicationAgent, plus
        // MeAplAgentDependenciesMapping joined from MeApplicationAgent, with an optional sort.
        // Caller criteria are ANDed with the fixed APPLICATION_NAME condition, which always
        // applies. Only DataAccessException is caught, and the result is null when that happens.
        DataObject meDependenciesDo = null;
        try {
            logger.log(Level.FINE, "getMEApplicationAgentWithDependencies(): Fetch AppAgent dependencies details for criteria ", criteria == null ? "--" : criteria);
            
            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
           Criteria excludeHostAgent = new Criteria(Column.getColumn("MeApplication","APPLICATION_NAME"),"ME Agent Framework", 1);                
            meApplicationAgentQuery.addSelectColumn(new Column(null, "*")); 
		  meApplicationAgentQuery.addJoin(new Join("MeApplication", "MeApplicationAgent",
                        new String[] { "ME_APPLICATION_ID" }, new String[] { "ME_APPLICATION_ID" }, 1));
	    meApplicationAgentQuery.addJoin(
                        new Join("MeApplicationAgent", "MeApplicationAgentMetadata",new String[] { "APPLICATION_AGENT_ID" }, new String[] { "APPLICATION_AGENT_ID" },
                        1));
            meApplicationAgentQuery.addJoin(
                        new Join("MeApplicationAgent", "MeAplAgentDependenciesMapping",
                                new String[] { "APPLICATION_AGENT_ID" }, new String[] { "APPLICATION_AGENT_ID" },
                                1));
	      meApplicationAgentQuery.addJoin(
                        new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion",
                                new String[] { "METADATA_ID" }, new String[] { "METADATA_ID" },
                                1));
            
            if(criteria != null){
                meApplicationAgentQuery.setCriteria(criteria.and(excludeHostAgent));
            }
            else{
                meApplicationAgentQuery.setCriteria(excludeHostAgent);
            }

            if(sortColumn != null){
                meApplicationAgentQuery.addSortColumn(sortColumn);
            }
	    
            meDependenciesDo = persistence.get(meApplicationAgentQuery);		
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMEApplicationAgentWithDependencies(): Caught exception while retrieving ME AGENT dependency Info", e);
        }
        return meDependenciesDo;
  }
    
    
    protected DataObject getMeApplicationAgentMetaData(Criteria criteria, SortColumn sortColumn) {
        
        // Joins MeApplicationAgent to MeApplicationAgentMetadata with a different join type
        // constant from the other queries here. Criteria and sort are both optional.
        DataObject meAppAgentMetaDataDo = null;
        try {
            logger.log(Level.FINE, "getMeApplicationAgentMetaData(): Fetch AppAgent metadata details for criteria ", criteria == null ? "--" : criteria);
            
            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgent"));
            
            meApplicationAgentQuery.addSelectColumn(new Column(null, "*")); 
            Join joinMeApplicationAndMeAppMetaData = new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[]{"APPLICATION_AGENT_ID"}, new String[]{"APPLICATION_AGENT_ID"}, 2);
            meApplicationAgentQuery.addJoin(joinMeApplicationAndMeAppMetaData);
            
            if(criteria != null){
                meApplicationAgentQuery.setCriteria(criteria);
            }
            
            if(sortColumn != null){
                meApplicationAgentQuery.addSortColumn(sortColumn);
            }
            
            meAppAgentMetaDataDo = persistence.get(meApplicationAgentQuery);		
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "getMeApplicationAgentMetaData(): Caught exception while retrieving ME AGENT metadata Info", e);
        }
        return meAppAgentMetaDataDo;
    }

    public DataObject getMeApplicationAgentMetaData(Criteria criteria) {
        
        // Reads MeApplicationAgentMetadata alone, and null criteria return every row. The result
        // is null only when a DataAccessException is caught.
        DataObject meAppAgentMetaDataDo = null;
        try {
            logger.log(Level.FINE, "Fetch metaData for criteria: {0}", criteria == null ? "--" : criteria);
            
            SelectQuery meApplicationAgentQuery = new SelectQueryImpl(Table.getTable("MeApplicationAgentMetadata"));
            
            meApplicationAgentQuery.addSelectColumn(new Column(null, "*")); 
    
             if(criteria != null){
                 meApplicationAgentQuery.setCriteria(criteria);
             }
             meAppAgentMetaDataDo = persistence.get(meApplicationAgentQuery);		
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE," Caught exception while retrieving ME AGENT metadata Info", e);
        }
        return meAppAgentMetaDataDo;
    }

}
