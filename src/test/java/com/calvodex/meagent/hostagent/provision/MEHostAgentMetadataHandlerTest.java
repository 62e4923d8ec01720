/*
 * Drives MEHostAgentMetadataHandler against a test database seeded before each test. It covers
 * four steps: reading each host agent's tag metadata from its properties files or from a parser
 * class named in its row, picking the tags whose version, checksum or local path differ from the
 * stored version rows, rebuilding and validating checksums, and publishing binaries by copying
 * them under a root directory or by keeping the beans' own publish URLs. Every test starts from
 * setUp's files and rows, rereads the agent through hostAgent() so database updates made mid-test
 * are seen, and relies on clearSettings to reset the copy settings it sets as system properties.
 */
package com.calvodex.meagent.hostagent.provision;

import static com.calvodex.meagent.TestDatabase.query;
import static com.calvodex.meagent.TestDatabase.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.calvodex.meagent.TestDatabase;
import com.calvodex.meagent.service.MEAgentServerSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MEHostAgentMetadataHandlerTest {
    /**
     * JUnit gives each test a new temporary directory, so the files written in setUp never outlive
     * one test.
     */
    @TempDir
    Path dir;
    Path zip;
    /**
     * Lowercase hex SHA-256 of the zip, as HexFormat.of() writes it; the checksum test expects the
     * handler's rebuilt value to equal it exactly.
     */
    String zipSum;
    String upgraderSum;
    final MEHostAgentMetadataHandler handler = MEHostAgentMetadataHandler.getInstance();

    /**
     * Named by class in the agent row's META_HANDLER_CLASS column in the first test; its single
     * bean tagged "parsed" shows that the parser's output replaced the files' win64 and lin64
     * tags.
     */
    public static class TagParser implements MEHostAgentMetadataConfigParser {
        public List<MEHostAgentMetadataBean> hostAgentProvisioning() {
            MEHostAgentMetadataBean bean = new MEHostAgentMetadataBean();
            bean.setApplicationTag("parsed");
            return List.of(bean);
        }
    }

    /**
     * Reads the whole file into memory, which suits the few bytes written here.
     */
    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    // Host agent 10 has tag win64, whose stored binary and upgrader rows match the files, and tag
    // lin64, which has no rows yet; agent 20 is an application agent.
    @BeforeEach
    void setUp() throws Exception {
        zip = Files.writeString(dir.resolve("agent.zip"), "zip");
        Path upgrader = Files.writeString(dir.resolve("upgrader.exe"), "upgrader");
        zipSum = sha256(zip);
        upgraderSum = sha256(upgrader);
        // win64 carries every key, including a detached signature and both publish URLs, while
        // lin64 has only its version and checksums, so it has no publish URL to keep when copying
        // is off.
        Path agentFile = Files.writeString(dir.resolve("host-agent.properties"), "win64.version=5.0\nwin64.checksum=" + zipSum
                + "\nwin64.upgraderChecksum=" + upgraderSum + "\nwin64.detachedSign=AQID\nwin64.publishUrl=cdn/agent.zip\nwin64.upgraderPublishUrl=cdn/upgrader.exe\n"
                + "lin64.version=5.1\nlin64.checksum=" + zipSum + "\nlin64.upgraderChecksum=" + upgraderSum + "\n");
        // Both tags' local URLs point at the temporary zip and upgrader, which the copy test finds
        // again under the root directory.
        Path serverFile = Files.writeString(dir.resolve("host-server.properties"), "win64.localUrl=" + zip + "\nwin64.upgraderLocalUrl=" + upgrader
                + "\nlin64.localUrl=" + zip + "\nlin64.upgraderLocalUrl=" + upgrader + "\n");
        // Agent 20 belongs to application 2 and has metadata row 200, and the host agent lookup is
        // expected to leave it out and return only agent 10.
        TestDatabase.create(
                "INSERT INTO MeApplication VALUES (1, 'ME Agent Framework'), (2, 'Backup')",
                "INSERT INTO MeApplicationAgent VALUES (20, 2, 'BackupAgent', 'u-20', NULL, NULL, NULL)",
                "INSERT INTO MeApplicationAgentMetadata VALUES (100, 10, 'win64', 'x64', 'windows'), (101, 10, 'lin64', 'x64', 'linux'),"
                        + " (200, 20, 'a', 'x64', 'linux')");
        // Agent 10 is inserted apart from the fixed statements above because its two file paths
        // are temporary and must be bound as parameters; the files stay the source until a test
        // sets META_HANDLER_CLASS.
        TestDatabase.update("INSERT INTO MeApplicationAgent VALUES (10, 1, 'HostAgent', 'u-10', ?, ?, NULL)", agentFile.toString(), serverFile.toString());
        // Only metadata 100 (win64) gets version rows: type 1 for the binary with a NULL signature
        // and type 2 for the upgrader with signature 09. Both match the files, so win64 starts
        // unchanged, while lin64 (101) has no rows and counts as changed.
        TestDatabase.update("INSERT INTO MeApplicationAgentVersion (METADATA_ID, APPLICATION_TYPE, APPLICATION_VERSION, APPLICATION_CHECKSUM, LOCAL_PATH, DETACHED_SIGNATURE)"
                + " VALUES (100, 1, '5.0', ?, ?, NULL), (100, 2, '5.0', ?, ?, X'09')", zipSum, zip.toString(), upgraderSum, upgrader.toString());
    }

    @AfterEach
    void clearSettings() {
        // System properties are global to the JVM, so a copy setting left by the publishing test
        // would otherwise change how later tests run.
        System.clearProperty(MEAgentServerSettings.BINARY_COPY_ENABLE);
        System.clearProperty(MEAgentServerSettings.AGENT_ROOT_DIR);
    }

    /**
     * Reads afresh on each call, so a row updated during a test is seen by the next read.
     */
    private static DataObject hostAgent() {
        return MEHostAgentMetadataProvider.getInstance().getMeHostAgent(null);
    }

    @Test
    void readsHostAgentMetadataFromTheFilesOrTheNamedParser() throws Exception {
        assertEquals(List.of(10L), values(hostAgent(), "MeApplicationAgent", "APPLICATION_AGENT_ID"));
        // The win64 values checked below come straight from the two properties files: the version
        // and upgrader checksum from the agent file, the local URL from the server file.
        Map<Long, MEHostAgentConfigProcessor> fromFiles = handler.readMetadataInfoFromFile(hostAgent());
        assertEquals(Set.of(10L), fromFiles.keySet());
        MEHostAgentMetadataBean win64 = fromFiles.get(10L).getConfigForAgentTag("win64");
        assertEquals("5.0", win64.getApplicationVersion());
        assertEquals(upgraderSum, win64.getApplicationUpgraderChecksum());
        assertEquals(zip.toString(), win64.getApplicationLocalUrl());
        assertEquals(Set.of("win64", "lin64"), handler.getHostAgentMetaDataBeanMap().keySet());

        // A parser class named in the agent row takes the files' place; a name of only spaces, set
        // next, counts as none, and the files are read again.
        TestDatabase.update("UPDATE MeApplicationAgent SET META_HANDLER_CLASS = ? WHERE APPLICATION_AGENT_ID = 10", TagParser.class.getName());
        assertEquals(Set.of("parsed"), handler.readMetadataInfoFromFile(hostAgent()).get(10L).getHostAgentTags().keySet());
        TestDatabase.execute("UPDATE MeApplicationAgent SET META_HANDLER_CLASS = '  ' WHERE APPLICATION_AGENT_ID = 10");
        assertEquals(Set.of("win64", "lin64"), handler.readMetadataInfoFromFile(hostAgent()).get(10L).getHostAgentTags().keySet());
    }

    @Test
    void findsChangedTagsAndFillsOnlyAMissingStoredSignature() throws Exception {
        DataObject hostAgent = hostAgent();
        // Only lin64 comes back, with metadata id 101 taken from its row; win64 matches its stored
        // rows and is left out.
        Map<Long, MEHostAgentConfigProcessor> updated = handler.getUpdatedHostAgentMetadata(hostAgent, handler.readMetadataInfoFromFile(hostAgent));
        assertEquals(Set.of("lin64"), updated.get(10L).getHostAgentTags().keySet());
        assertEquals(101L, updated.get(10L).getConfigForAgentTag("lin64").getMeAppMetadataId());
        // Ordered by type: the binary's signature, NULL in setUp, now holds the bytes from
        // win64.detachedSign, while the upgrader's stored 09 is kept, so only a missing signature
        // is filled.
        List<List<Object>> signatures = query("SELECT DETACHED_SIGNATURE FROM MeApplicationAgentVersion WHERE METADATA_ID = 100 ORDER BY APPLICATION_TYPE");
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) signatures.get(0).get(0));
        assertArrayEquals(new byte[] { 9 }, (byte[]) signatures.get(1).get(0));
    }

    @Test
    void aDifferentVersionChecksumOrLocalPathOfTheBinaryOrUpgraderIsAChange() throws Exception {
        List<Consumer<MEHostAgentMetadataBean>> changes = List.of(b -> b.setApplicationVersion("5.1"), b -> b.setApplicationChecksum("ff"),
                b -> b.setApplicationLocalUrl("/other.zip"), b -> b.setApplicationUpgraderChecksum("ff"), b -> b.setApplicationUpgraderLocalUrl("/other.exe"));
        for (Consumer<MEHostAgentMetadataBean> change : changes) {
            // Read afresh on each pass so that one change does not carry into the next and each
            // change on its own must mark win64 as changed.
            DataObject hostAgent = hostAgent();
            Map<String, MEHostAgentMetadataBean> beans = handler.readMetadataInfoFromFile(hostAgent).get(10L).getHostAgentTags();
            change.accept(beans.get("win64"));
            assertEquals(Set.of("win64", "lin64"), handler.getUpdatedHostAgentMetadataByBeanMap(hostAgent, beans).get(10L).getHostAgentTags().keySet());
        }
    }

    @Test
    void buildsChecksumsAndDropsOnlyABeanThatFailsValidation() throws Exception {
        Map<Long, MEHostAgentConfigProcessor> agents = handler.readMetadataInfoFromFile(hostAgent());
        MEHostAgentMetadataBean win64 = agents.get(10L).getConfigForAgentTag("win64");
        win64.setApplicationChecksum("stale");
        // With the second argument false the stale checksum is kept; with it true the checksum is
        // rebuilt from the file, giving zipSum.
        assertEquals("stale", handler.updateChecksumForHostAgents(agents, false, false).get(10L).getConfigForAgentTag("win64").getApplicationChecksum());
        assertEquals(zipSum, handler.updateChecksumForHostAgents(agents, true, false).get(10L).getConfigForAgentTag("win64").getApplicationChecksum());

        // An uppercase copy of the right upgrader checksum still passes validation, while win64's
        // "bad" checksum drops win64 alone; "bad" is set after the rebuild so that it is the value
        // validated.
        agents.get(10L).getConfigForAgentTag("lin64").setApplicationUpgraderChecksum(upgraderSum.toUpperCase());
        win64.setApplicationChecksum("bad");
        assertEquals(Set.of("lin64"), handler.updateChecksumForHostAgents(agents, false, true).get(10L).getHostAgentTags().keySet());
    }

    @Test
    void publishesByCopyingOrKeepsTheBeansOwnPublishUrls() throws Exception {
        DataObject hostAgent = hostAgent();
        Map<Long, MEHostAgentConfigProcessor> agents = handler.readMetadataInfoFromFile(hostAgent);
        // The ids are set by hand, as getUpdatedHostAgentMetadata would set them, because the copy
        // path takes its OS and architecture from that metadata row.
        agents.get(10L).getConfigForAgentTag("win64").setMeAppMetadataId(100L);
        agents.get(10L).getConfigForAgentTag("lin64").setMeAppMetadataId(101L);

        // With copying off, each bean keeps its own publish URL; lin64 has none in its file and is
        // dropped, leaving win64 with cdn/agent.zip.
        System.setProperty(MEAgentServerSettings.BINARY_COPY_ENABLE, "false");
        MEHostAgentConfigProcessor kept = handler.copyHostAgentFiles(hostAgent, agents).get(10L);
        assertEquals(Set.of("win64"), kept.getHostAgentTags().keySet());
        assertEquals("cdn/agent.zip", kept.getConfigForAgentTag("win64").getApplicationPublishUrl());

        Path root = dir.resolve("root");
        // With copying on, each file goes under the root as agent name/OS/architecture/file name,
        // for lin64 HostAgent/linux/x64 from row 101, and the publish URL becomes that path
        // relative to the root.
        System.setProperty(MEAgentServerSettings.BINARY_COPY_ENABLE, "true");
        System.setProperty(MEAgentServerSettings.AGENT_ROOT_DIR, root.toString());
        MEHostAgentConfigProcessor copied = handler.copyHostAgentFiles(hostAgent, agents).get(10L);
        MEHostAgentMetadataBean lin64 = copied.getConfigForAgentTag("lin64");
        assertEquals("HostAgent/linux/x64/agent.zip", lin64.getApplicationPublishUrl());
        assertEquals("HostAgent/linux/x64/upgrader.exe", lin64.getApplicationUpgraderPublishUrl());
        assertEquals("HostAgent/windows/x64/agent.zip", copied.getConfigForAgentTag("win64").getApplicationPublishUrl());
        // The copied upgrader holds the source's text, which shows the file itself was copied and
        // not only its URL rewritten.
        assertEquals("upgrader", Files.readString(root.resolve(lin64.getApplicationUpgraderPublishUrl())));
        assertTrue(Files.exists(root.resolve("HostAgent/windows/x64/upgrader.exe")));
    }
}
