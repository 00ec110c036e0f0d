/*
 * Runs EEFrameworkUtil against the stub services, which keep their data in a temporary install
 * folder and in system properties. Before each test, all edition and mode flags are cleared and
 * the process becomes probe R1 with id 1. Afterwards the system properties are put back, so one
 * test's settings cannot reach the next.
 */
package com.me.opmanager.itomee.fw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EEFrameworkUtilTest {

    /**
     * Tail of a tray icon's whitelist line. runFileIntegrity fills every icon with "icon" and the
     * stub hashes content only, so this fits any icon name.
     */
    private static final String ICON_CHECKSUM = "\tc2d4b446a44ce54fab8e01150e24dd24f3d850c7c14dcfe31f6321341dd86874\tWhitelisted";
    private static final byte[] TEXT = "a probe's poll data, long enough to take more than one line of Base64".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private Path install;

    @Before
    public void startAsProbe() throws Exception {
        // Every public field of the NmsUtil stub is a static boolean, so setBoolean(null, false)
        // clears them all; a field of another type would make it throw.
        for (Field edition : NmsUtil.class.getFields()) {
            edition.setBoolean(null, false);
        }
        // Tests set these static flags, so they are reset here rather than carried over from an
        // earlier test.
        EEFrameworkUtil.isOPMEELiteMode = EEFrameworkUtil.isOPMEEScalabilityMode = false;
        EEFrameworkUtil.isOPMEEUnifiedConsoleView = EEFrameworkUtil.isOPMEEBasicSyncEnabled = false;
        NmsUtil.isOPMProbe = NmsUtil.isOPMProbe_OR_OPMPlusProbe = true;
        install = folder.getRoot().toPath();
        PureUtils.rootDir = install.toString();
        FileConstants.BIN_DIR = install.resolve("bin") + File.separator;
        write("conf/system_properties.conf", "regionId=R1\n");
        System.setProperty("probeId", "1");
        System.setProperty("regionId", "R1");
    }

    @After
    public void restoreProperties() {
        System.setProperties(savedProperties);
    }

    private void write(String file, String content) throws Exception {
        Files.createDirectories(install.resolve(file).getParent());
        Files.write(install.resolve(file), content.getBytes());
    }

    /**
     * The tests' thresholds move with the middle value. So the build compared is the first SUCCESS
     * row's, not the FAILED row before it or the SUCCESS row after it.
     */
    private void upgradedFrom(int build) throws Exception {
        write("conf/InstalledPatchDetails.txt", "100000,FAILED\n" + build + ",SUCCESS\n200000,SUCCESS\n");
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(install.resolve(file)));
    }

    /**
     * Both files must exist, since the whitelist stub reads each one to hash it.
     */
    private void runFileIntegrity(String trayIcon) throws Exception {
        write("bin/sum_check.bat", "echo");
        write("bin/" + trayIcon, "icon");
        EEFrameworkUtil.doPPMEEFreshStartOperations(EEFrameworkUtil.PPMFILEINTERGRITYCHANGES);
    }

    private void startAsCentral() {
        NmsUtil.isOPMProbe = NmsUtil.isOPMProbe_OR_OPMPlusProbe = false;
        NmsUtil.isCentral = NmsUtil.isOPMCentral = NmsUtil.isOPMCentral_OR_OPMPlusCentral = true;
    }

    @Test
    public void updatePerformSyncAppendsItBelowItsBuild() throws Exception {
        // 127194 is below the threshold. The line is appended after a platform line separator with
        // no trailing newline, and the property is also set in this process.
        upgradedFrom(127194);
        EEFrameworkUtil.updatePerformSync();
        assertEquals("regionId=R1\n" + System.lineSeparator() + "performSync=true", read("conf/system_properties.conf"));
        assertEquals("true", System.getProperty("performSync"));
    }

    @Test
    public void updatePerformSyncLeavesANewerBuildOrAnExistingSetting() throws Exception {
        upgradedFrom(127195);
        EEFrameworkUtil.updatePerformSync();
        assertEquals("regionId=R1\n", read("conf/system_properties.conf"));

        upgradedFrom(127194);
        // With the build low enough, an existing performSync setting wins: the file stays as it
        // was and no property is set.
        write("conf/system_properties.conf", "performSync=false\n");
        EEFrameworkUtil.updatePerformSync();
        assertEquals("performSync=false\n", read("conf/system_properties.conf"));
        assertNull(System.getProperty("performSync"));
    }

    @Test
    public void fileIntegrityWhitelistsSumCheckAndTrayIconBelowItsBuild() throws Exception {
        upgradedFrom(127133);
        runFileIntegrity("OpManagerProbeTrayIcon-R1.exe");
        assertEquals(Arrays.asList("bin\tsum_check.bat\t092c79e8f80e559e404bcf660c48f3522b67aba9ff1484b0367e1a4ddef7431d\tWhitelisted",
                "bin\tOpManagerProbeTrayIcon-R1.exe" + ICON_CHECKSUM),
                Files.readAllLines(install.resolve("conf/whitelist.txt")));
    }

    @Test
    public void fileIntegrityWhitelistsNothingAtItsBuildOrForAnotherOperation() throws Exception {
        // 127134 is the first build that gets no entries, and 127133 with any other operation code
        // gets none either, so whitelist.txt is never created.
        upgradedFrom(127134);
        runFileIntegrity("OpManagerProbeTrayIcon-R1.exe");
        upgradedFrom(127133);
        EEFrameworkUtil.doPPMEEFreshStartOperations(EEFrameworkUtil.PPMFILEINTERGRITYCHANGES + 1);
        assertFalse(Files.exists(install.resolve("conf/whitelist.txt")));
    }

    @Test
    public void fileIntegrityLeavesSumCheckFromTheProbeIdLimitAndNamesTheTrayIconByEdition() throws Exception {
        upgradedFrom(127133);
        // With this probe id, neither run writes a sum_check.bat entry.
        System.setProperty("probeId", "10000000001");
        // An MSP probe names its icon after the region's display name, here Branch, instead of
        // after the region id.
        NmsUtil.isMSPProbe = true;
        System.setProperty("displayName.R1", "Branch");
        runFileIntegrity("OpManagerProbeTrayIcon-Branch.exe");
        // The second run shows the OpManager Plus form, which keeps the region id. The first entry
        // stays because only an entry with the same folder and name is replaced.
        NmsUtil.isMSPProbe = false;
        NmsUtil.isOPMPlusProbe = true;
        runFileIntegrity("OpManagerPlusProbeTrayIcon-R1.exe");
        assertEquals(Arrays.asList("bin\tOpManagerProbeTrayIcon-Branch.exe" + ICON_CHECKSUM, "bin\tOpManagerPlusProbeTrayIcon-R1.exe" + ICON_CHECKSUM),
                Files.readAllLines(install.resolve("conf/whitelist.txt")));
    }

    @Test
    public void modeChecksFollowEditionAndSide() {
        // As a probe, the probe checks follow the two flags set here, while the central lite and
        // basic sync checks stay false.
        EEFrameworkUtil.isOPMEELiteMode = EEFrameworkUtil.isOPMEEBasicSyncEnabled = true;
        assertTrue(EEFrameworkUtil.isLiteModeProbe() && EEFrameworkUtil.isBasicSyncSettingsEnabledProbe());
        assertFalse(EEFrameworkUtil.isUnifiedConsoleViewEnabledProbe() || EEFrameworkUtil.isScalabilityModeProbe()
                || EEFrameworkUtil.isLiteModeCentral() || EEFrameworkUtil.isBasicSyncSettingsEnabledCentral());

        EEFrameworkUtil.isOPMEELiteMode = false;
        // On an OpManager Plus central, the lite and unified console checks are expected to be
        // true although isOPMEELiteMode and isOPMEEUnifiedConsoleView are false.
        NmsUtil.isOPMProbe = NmsUtil.isOPMProbe_OR_OPMPlusProbe = false;
        NmsUtil.isOPMPlusCentral = NmsUtil.isOPMCentral_OR_OPMPlusCentral = true;
        assertTrue(EEFrameworkUtil.isLiteModeCentral() && EEFrameworkUtil.isUnifiedConsoleViewEnabledCentral()
                && EEFrameworkUtil.isBasicSyncSettingsEnabledCentral());
        assertFalse(EEFrameworkUtil.isScalabilityModeCentral() || EEFrameworkUtil.isLiteModeProbe() || EEFrameworkUtil.isBasicSyncSettingsEnabledProbe());
    }

    @Test
    public void setHNVAcceptsTheCentralsOrTheRegionsHostsOrPutsTheDefault() throws Exception {
        System.setProperty("Enterprise_Communication.CENTRAL_SECONDARY", "central.local");
        System.setProperty("Enterprise_Communication.R1_SECONDARY", "r1.local");
        // openConnection does not connect, so no host needs to be reachable; only the verifier is
        // checked.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://central.local/").openConnection();
        EEFrameworkUtil.setHNV(connection);
        HostnameVerifier verifier = connection.getHostnameVerifier();
        // The one-argument form accepts the central's secondary host, ignoring case, and rejects
        // the region's host.
        assertTrue(verifier.verify("Central.local", null));
        assertFalse(verifier.verify("r1.local", null));
        // Passing false with a region id accepts that region's hosts instead; passing true alone
        // puts back the JDK's default verifier.
        EEFrameworkUtil.setHNV(connection, false, "R1");
        assertTrue(connection.getHostnameVerifier().verify("r1.local", null));
        assertFalse(connection.getHostnameVerifier().verify("central.local", null));
        EEFrameworkUtil.setHNV(connection, true);
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), connection.getHostnameVerifier());
    }

    @Test
    public void centralDecryptsWhatTheProbeEncryptsWithItsAuthKey() {
        // The probe encrypts with authKey and the central decrypts with authKey.R1, so both must
        // hold the same key.
        System.setProperty("authKey", "0123456789abcdef");
        byte[] encrypted = EEFrameworkUtil.doAdvancedEncryption(TEXT);
        assertFalse(Arrays.equals(TEXT, encrypted));
        startAsCentral();
        System.setProperty("authKey.R1", "0123456789abcdef");
        assertArrayEquals(TEXT, EEFrameworkUtil.doAdvancedDecryption(encrypted, "R1"));
    }

    @Test
    public void centralPassesItsOwnDataAndRefusesANullRegion() {
        startAsCentral();
        // On the central, encryption returns the very same array, and decrypting for the region id
        // "null" gives null.
        assertSame(TEXT, EEFrameworkUtil.doAdvancedEncryption(TEXT));
        assertNull(EEFrameworkUtil.doAdvancedDecryption(TEXT, "null"));
    }

    @Test
    public void decryptDataObjectUsesTheExternalKey() throws Exception {
        System.setProperty("opm.encryptionKey", "fedcba9876543210");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("fedcba9876543210".getBytes(), "AES"));
        assertArrayEquals(TEXT, EEFrameworkUtil.decryptDataObject(cipher.doFinal(TEXT)));
    }
}
