package com.calvodex.meagent.hostagent.provision;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.meagent.applicationagent.provision.MEAgentMetadataProvider;
import com.calvodex.meagent.logging.MELoggerHandler;

import java.util.logging.Level;

/**
 * Reads the host agent's records: the agent of the MeApplication named "ME Agent Framework",
 * which every application-agent read leaves out.
 */
public class MEHostAgentMetadataProvider extends MEAgentMetadataProvider {

	protected MEHostAgentMetadataProvider() {
	}

	public static MEHostAgentMetadataProvider getInstance() {
		return new MEHostAgentMetadataProvider();
	}

	/**
	 * The joined agent graph of getMeApplicationAgent, for the host agent's application only, with
	 * the caller's criteria ANDed on when given. Null when the query fails.
	 */
	public DataObject getMeHostAgent(Criteria criteria) {
		try {
			SelectQuery hostAgentQuery = new SelectQueryImpl(Table.getTable("MeApplication"));
			hostAgentQuery.addSelectColumn(new Column(null, "*"));
			hostAgentQuery.addJoin(new Join("MeApplication", "MeApplicationAgent", new String[] { "ME_APPLICATION_ID" }, new String[] { "ME_APPLICATION_ID" }, 1));
			hostAgentQuery.addJoin(new Join("MeApplicationAgent", "MeApplicationAgentMetadata", new String[] { "APPLICATION_AGENT_ID" }, new String[] { "APPLICATION_AGENT_ID" }, 1));
			hostAgentQuery.addJoin(new Join("MeApplicationAgentMetadata", "MeApplicationAgentVersion", new String[] { "METADATA_ID" }, new String[] { "METADATA_ID" }, 1));
			Criteria hostCriteria = new Criteria(Column.getColumn("MeApplication", "APPLICATION_NAME"), "ME Agent Framework", 0);
			hostAgentQuery.setCriteria(criteria == null ? hostCriteria : hostCriteria.and(criteria));
			return persistence.get(hostAgentQuery);
		} catch (DataAccessException ex) {
			MELoggerHandler.getServerLogger().log(Level.SEVERE, "getMeHostAgent(): Caught exception while retrieving ME Host Agent Info from DB.", ex);
			return null;
		}
	}
}
