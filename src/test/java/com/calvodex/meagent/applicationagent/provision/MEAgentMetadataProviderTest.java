/*
 * Checks the application-agent provider against a fresh in-memory database seeded in setUp. The
 * tests cover joined graph reads, bean listings, dependency and metadata reads, and writing
 * version rows from an agent's metadata files. setUp writes the two properties files of agent 20
 * and stores their paths in its row, so only that agent has files for addUpdatedMetadataToDo to
 * read. At the start, metadata rows 200 and 201 belong to agent 20, and of those only 201 has a
 * version row.
 */
package com.calvodex.meagent.applicationagent.provision;

import static com.calvodex.meagent.TestDatabase.query;
import static com.calvodex.meagent.TestDatabase.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.meagent.TestDatabase;
import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MEAgentMetadataProviderTest {
    /**
     * JUnit gives each test a new temporary directory, so the properties files never carry over
     * from one test to the next.
     */
    @TempDir
    Path dir;
    Path agentFile;
    /**
     * One provider serves every test in the class; each test's data comes from the database that
     * setUp creates and selects through the JDBC URL system property.
     */
    final MEAgentMetadataProvider provider = MEAgentMetadataProvider.getInstance();

    // Agent ids differ from their applications' ids; agent 10 is the host agent.
    @BeforeEach
    void setUp() throws Exception {
        // The agent file path is kept in a field so that tests can rewrite the file later.
        agentFile = dir.resolve("backup-agent.properties");
        Path serverFile = dir.resolve("backup-server.properties");
        // Keys take the form "tag.field", all for tag "a". The agent file carries what the agent
        // is told and the server file carries only the local path; readMetadataFiles merges both
        // into one bean for the tag.
        Files.writeString(agentFile, "a.version=2.0\na.checksum=ab12\na.publishUrl=BackupAgent/a.zip\na.detachedSign=AQID\n");
        Files.writeString(serverFile, "a.localUrl=/opt/agents/a.zip\n");
        TestDatabase.create(
                "INSERT INTO MeApplication VALUES (1, 'ME Agent Framework'), (2, 'Backup'), (3, 'Patch')",
                "INSERT INTO MeApplicationAgent VALUES (10, 1, 'HostAgent', 'u-10', NULL, NULL, NULL), (30, 3, 'PatchAgent', 'u-30', NULL, NULL, NULL)",
                "INSERT INTO MeApplicationAgentMetadata VALUES (100, 10, 'a', 'x64', 'windows'),"
                        + " (200, 20, 'a', 'x64', 'linux'), (201, 20, 'b', 'x86', 'linux'), (300, 30, 'a', 'x64', 'windows')",
                "INSERT INTO MeApplicationAgentVersion (METADATA_ID, APPLICATION_TYPE, APPLICATION_VERSION, DETACHED_SIGNATURE)"
                        + " VALUES (201, 1, '0.9', X'0506'), (100, 1, '5.0', NULL)",
                "INSERT INTO MeAplAgentDependenciesMapping VALUES (20, 30), (30, 10)");
        // Agent 20 is inserted on its own, with JDBC parameters, because its file paths come from
        // the temporary directory at run time.
        TestDatabase.update("INSERT INTO MeApplicationAgent VALUES (20, 2, 'BackupAgent', 'u-20', ?, ?, NULL)", agentFile.toString(), serverFile.toString());
    }

    /**
     * Matches on the named table's APPLICATION_AGENT_ID, using the same comparison code 0 that the
     * host-agent query uses for its name match. Tests pass either the agent table or a child
     * table.
     */
    private static Criteria agent(String table, long id) {
        return new Criteria(Column.getColumn(table, "APPLICATION_AGENT_ID"), id, 0);
    }

    @Test
    void readsTheJoinedAgentGraphWithoutTheHostAgent() throws Exception {
        // The cast selects the Criteria overload rather than the List overload, since null fits
        // both.
        DataObject all = provider.getMeApplicationAgent((Criteria) null);
        // Application 1 and its agent 10 are left out. Version row 100 belongs to the host agent,
        // and rows 200 and 300 have no version row, so only 201's version appears.
        assertEquals(List.of(2L, 3L), values(all, "MeApplication", "ME_APPLICATION_ID"));
        assertEquals(List.of(20L, 30L), values(all, "MeApplicationAgent", "APPLICATION_AGENT_ID"));
        assertEquals(List.of(200L, 201L, 300L), values(all, "MeApplicationAgentMetadata", "METADATA_ID"));
        assertEquals(List.of("0.9"), values(all, "MeApplicationAgentVersion", "APPLICATION_VERSION"));

        assertEquals(List.of("BackupAgent"), values(provider.getMeApplicationAgent(List.of(20L)), "MeApplicationAgent", "APPLICATION_AGENT_NAME"));
        assertEquals(List.of(30L), values(provider.getMeApplicationAgentByNames(List.of("PatchAgent")), "MeApplicationAgent", "APPLICATION_AGENT_ID"));
        // Asking for the host agent by id or by name gives an empty graph, not null.
        assertEquals(List.of(), values(provider.getMeApplicationAgent(List.of(10L)), "MeApplicationAgent", "APPLICATION_AGENT_ID"));
        assertEquals(List.of(), values(provider.getMeApplicationAgentByNames(List.of("HostAgent")), "MeApplicationAgent", "APPLICATION_AGENT_ID"));
    }

    @Test
    void nullOrEmptyIdOrNameListsGiveNull() {
        // Null or empty id and name lists give null rather than an empty graph, so callers must
        // check for null.
        assertNull(provider.getMeApplicationAgent((List<Long>) null));
        assertNull(provider.getMeApplicationAgent(List.<Long>of()));
        assertNull(provider.getMeApplicationAgentByNames(null));
        assertNull(provider.getMeApplicationAgentByNames(List.of()));
    }

    @Test
    void listsAgentsAsBeans() throws Exception {
        // The read without joins returns host agent 10 as well, unlike the joined reads.
        assertEquals(List.of(10L, 20L, 30L), values(provider.getMeApplicationAgentNoJoin(null), "MeApplicationAgent", "APPLICATION_AGENT_ID"));
        List<MEApplicationAgentBean> beans = provider.fetchApplicationAgents(agent("MeApplicationAgent", 20));
        assertEquals(1, beans.size());
        assertEquals("BackupAgent", beans.get(0).getMeApplicationAgentName());
        assertEquals("u-20", beans.get(0).getMeApplicationAgentUUID());
        assertEquals(agentFile.toString(), beans.get(0).getAgentMetadataFile());
        // A query that fails gives no beans.
        assertEquals(List.of(), provider.fetchApplicationAgents(new Criteria(Column.getColumn("MeApplicationAgent", "NO_SUCH_COLUMN"), 1L, 0)));
    }

    @Test
    void readsDependenciesAndTheSortedDependencyGraph() throws Exception {
        // The mapping holds the rows (20, 30) and (30, 10), returned here in agent-id order.
        assertEquals(List.of(20L, 30L), values(provider.getAllDependencies(), "MeAplAgentDependenciesMapping", "APPLICATION_AGENT_ID"));
        assertEquals(List.of(30L), values(provider.getAllDependencies(agent("MeAplAgentDependenciesMapping", 20)), "MeAplAgentDependenciesMapping", "DEPENDS_ON_AGENT_ID"));
        // Sorting by name in descending order puts PatchAgent first. Agent 30's dependency on host
        // agent 10 still comes back even though agent 10's own row does not.
        DataObject graph = provider.getMEApplicationAgentWithDependencies(null, new SortColumn(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), false));
        assertEquals(List.of("PatchAgent", "BackupAgent"), values(graph, "MeApplicationAgent", "APPLICATION_AGENT_NAME"));
        assertEquals(List.of(10L, 30L), values(graph, "MeAplAgentDependenciesMapping", "DEPENDS_ON_AGENT_ID"));
    }

    @Test
    void readsMetadataRowsPlainAndSorted() throws Exception {
        // Criteria on the metadata table returns both rows of agent 20.
        assertEquals(List.of(200L, 201L), values(provider.getMeApplicationAgentMetaData(agent("MeApplicationAgentMetadata", 20)), "MeApplicationAgentMetadata", "METADATA_ID"));
        // Criteria on the agent table also works, because this read joins MeApplicationAgent,
        // whose row is returned with the metadata. Sorting by tag in descending order puts "b"
        // before "a".
        DataObject sorted = provider.getMeApplicationAgentMetaData(agent("MeApplicationAgent", 20), new SortColumn(Column.getColumn("MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"), false));
        assertEquals(List.of("b", "a"), values(sorted, "MeApplicationAgentMetadata", "APPLICATION_TAG_NAME"));
        assertEquals(List.of("BackupAgent"), values(sorted, "MeApplicationAgent", "APPLICATION_AGENT_NAME"));
    }

    @Test
    void recordsVersionsFromTheMetadataFilesInsertingThenUpdating() throws Exception {
        // Row 200 had no version row, so this call inserts one of type 1 (AGENT_BINARY) from the
        // files' fields and sets the bean's metadata id from the row whose tag matches.
        Map<Long, MEApplicationAgentBean> beans = provider.addUpdatedMetadataToDo(List.of(20L));
        assertEquals(200L, beans.get(20L).getMEApplicationAgentMetadata("a").getMeAppMetadataId());
        String versions = "SELECT METADATA_ID, APPLICATION_TYPE, APPLICATION_VERSION, APPLICATION_CHECKSUM, PUBLISH_URL, LOCAL_PATH"
                + " FROM MeApplicationAgentVersion WHERE METADATA_ID IN (200, 201) ORDER BY METADATA_ID";
        // Only tag "a" is in the files, so the row of tag "b" is left as it was.
        assertEquals(List.of(List.of(200L, 1, "2.0", "ab12", "BackupAgent/a.zip", "/opt/agents/a.zip"),
                Arrays.asList(201L, 1, "0.9", null, null, null)), query(versions));
        // The file's detachedSign text is stored as bytes; the assertion expects the bytes that
        // this Base64 text holds.
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) query("SELECT DETACHED_SIGNATURE FROM MeApplicationAgentVersion WHERE METADATA_ID = 200").get(0).get(0));

        // Changing 2.0 to 2.1 makes the second call update the existing row 200 instead of
        // inserting a new one.
        Files.writeString(agentFile, Files.readString(agentFile).replace("2.0", "2.1"));
        provider.addUpdatedMetadataToDo(List.of(20L));
        // A bean built by hand, with only tag "b" and a version, is written without any files and
        // moves row 201 from 0.9 to 1.0.
        MEApplicationAgentBean bean = new MEApplicationAgentBean(20L);
        MEApplicationMetadataBean tagB = new MEApplicationMetadataBean();
        tagB.setApplicationTag("b");
        tagB.setApplicationVersion("1.0");
        bean.addMEApplicationMetadata(tagB);
        provider.addUpdatedMetadataVersionToDB(bean);
        assertEquals(List.of(List.of(200L, "2.1"), List.of(201L, "1.0")),
                query("SELECT METADATA_ID, APPLICATION_VERSION FROM MeApplicationAgentVersion WHERE METADATA_ID IN (200, 201) ORDER BY METADATA_ID"));
    }

    @Test
    void aBadSignatureFailsTheVersionWriteWithAnExternalError() throws Exception {
        // A detachedSign that is not valid Base64 must fail the write with EXTERNAL_ERROR and
        // leave row 200 with no version row at all.
        Files.writeString(agentFile, "a.version=2.0\na.detachedSign=not base64!\n");
        MEAgentException failure = assertThrows(MEAgentException.class, () -> provider.addUpdatedMetadataToDo(List.of(20L)));
        assertEquals(MEAgentErrorCodes.EXTERNAL_ERROR, failure.getErrorCode());
        assertEquals(List.of(), query("SELECT * FROM MeApplicationAgentVersion WHERE METADATA_ID = 200"));
    }

    @Test
    void storesADetachedSignatureAndKeepsTheStoredOneForAnEmptySignature() throws Exception {
        // Row 201 is the only version row in agent 20's graph.
        DataObject graph = provider.getMeApplicationAgent(List.of(20L));
        Row version = graph.getFirstRow("MeApplicationAgentVersion");
        MEApplicationMetadataBean bean = new MEApplicationMetadataBean();
        // An empty signature must leave the stored bytes 5 and 6 from setUp unchanged.
        bean.setDetachedSign("");
        provider.updateDetachedSign(graph, version, bean);
        String signature = "SELECT DETACHED_SIGNATURE FROM MeApplicationAgentVersion WHERE METADATA_ID = 201";
        assertArrayEquals(new byte[] { 5, 6 }, (byte[]) query(signature).get(0).get(0));
        // A non-empty Base64 text replaces the stored bytes; the assertion expects 7, 8, 9.
        bean.setDetachedSign("BwgJ");
        provider.updateDetachedSign(graph, version, bean);
        assertArrayEquals(new byte[] { 7, 8, 9 }, (byte[]) query(signature).get(0).get(0));
    }
}
