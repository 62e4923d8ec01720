package com.calvodex.meagent.applicationagent.provision;

import com.calvodex.meagent.exception.MEAgentErrorCodes;
import com.calvodex.meagent.exception.MEAgentException;
import com.calvodex.meagent.service.MEAgentServerSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Builds and validates the checksums of agent files, and publishes the files under the agent root
 * directory.
 */
public class MEManifestGenerationHandler {

	public static MEManifestGenerationHandler getInstance() {
		return new MEManifestGenerationHandler();
	}

	/**
	 * With neither flag, the checksum given. Otherwise the SHA-256 (hex) of the file at localUrl,
	 * which with isValidateChecksum must equal the checksum given, case ignored.
	 */
	public String getChecksumBased(boolean isBuildChecksum, boolean isValidateChecksum, String localUrl, String checksum) throws MEAgentException {
		if (!isBuildChecksum && !isValidateChecksum) {
			return checksum;
		}
		String fileChecksum;
		try (DigestInputStream in = new DigestInputStream(Files.newInputStream(Paths.get(localUrl)), MessageDigest.getInstance("SHA-256"))) {
			in.transferTo(OutputStream.nullOutputStream());
			fileChecksum = HexFormat.of().formatHex(in.getMessageDigest().digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new MEAgentException("Cannot build the checksum of " + localUrl + ": " + e, MEAgentErrorCodes.EXTERNAL_ERROR);
		}
		if (isValidateChecksum && !fileChecksum.equalsIgnoreCase(checksum)) {
			throw new MEAgentException("Checksum of " + localUrl + " is " + fileChecksum + ", not " + checksum, MEAgentErrorCodes.EXTERNAL_ERROR);
		}
		return fileChecksum;
	}

	/**
	 * Copies the file into the agent root directory under appName/osType/sysArch/ and returns its
	 * publish URL: the copy's path relative to the agent root, with '/' between the parts.
	 */
	public String copyAppAgentFiles(String appName, String sysArch, String osType, String localUrl) throws IOException {
		Path source = Paths.get(localUrl);
		Path root = Paths.get(MEAgentServerSettings.getInstance().getAgentRootDir());
		Path target = root.resolve(appName).resolve(osType).resolve(sysArch).resolve(source.getFileName());
		Files.createDirectories(target.getParent());
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
		return root.relativize(target).toString().replace('\\', '/');
	}
}
