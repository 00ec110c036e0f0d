/*
 * Holds process-wide edition flags and helpers shared by central and probe installs: mode queries
 * that combine the NmsUtil install-type flags with four mutable static booleans, hostname-verifier
 * setup for HTTPS connections, AES encryption and decryption of byte payloads, and one-time
 * startup steps gated on the installed build number. The encryption pair derives both key and IV
 * from one auth key, chosen per region on central and taken from the probe's own key elsewhere, so
 * both sides must resolve the same key to round-trip. The shown code only reads the four static
 * flags, so their values depend on assignments made before the queries run.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.itom.framework.hnv.ITOMHNVerifier;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class EEFrameworkUtil {

    /**
     * Operation code accepted by doPPMEEFreshStartOperations; it is the only value the switch
     * handles, and any other code is logged and ignored.
     */
    public static final int PPMFILEINTERGRITYCHANGES = 1;
    /**
     * Read by the lite-mode queries only on plain central or probe installs; Plus installs report
     * lite mode as on whatever this holds.
     */
    public static boolean isOPMEELiteMode = false;
    /**
     * Read on central or probe installs of either kind; unlike lite mode, Plus installs do not
     * force it on.
     */
    public static boolean isOPMEEScalabilityMode = false;
    /**
     * Read by the unified-console queries only on plain installs; Plus installs always report the
     * view as enabled.
     */
    public static boolean isOPMEEUnifiedConsoleView = false;
    /**
     * Read only on the matching install kind; every other install reports basic sync as off
     * regardless of this value.
     */
    public static boolean isOPMEEBasicSyncEnabled = false;

    public static boolean isBasicSyncSettingsEnabledProbe() {
        if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
            return isOPMEEBasicSyncEnabled;
        }
        return false;
    }

    public static boolean isBasicSyncSettingsEnabledCentral() {
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
            return isOPMEEBasicSyncEnabled;
        }
        return false;
    }

    /**
     * Plus central is always on, plain central follows the flag, and any other install, probes
     * included, gets false; e.g. a plain central with the flag false returns false.
     */
    public static boolean isUnifiedConsoleViewEnabledCentral() {
        if (NmsUtil.isOPMPlusCentral) {
            return true;
        } else if (NmsUtil.isOPMCentral) {
            return isOPMEEUnifiedConsoleView;
        }
        return false;
    }

    public static boolean isUnifiedConsoleViewEnabledProbe() {
        if (NmsUtil.isOPMPlusProbe) {
            return true;
        } else if (NmsUtil.isOPMProbe) {
            return isOPMEEUnifiedConsoleView;
        }
        return false;
    }

    /*
     * In OPMPlus Lite mode will be enabled by default.
     * For OPMEE , Lite mode depends on the config parameter
     */
    public static boolean isLiteModeCentral() {
        if (NmsUtil.isOPMPlusCentral) {
            return true;
        } else if (NmsUtil.isOPMCentral) {
            return isOPMEELiteMode;
        }
        return false;
    }

    public static boolean isLiteModeProbe() {
        if (NmsUtil.isOPMPlusProbe) {
            return true;
        } else if (NmsUtil.isOPMProbe) {
            return isOPMEELiteMode;
        }
        return false;
    }
    
    /**
     * Plus central does not force scalability on; both central kinds return the shared flag.
     */
    public static boolean isScalabilityModeCentral() {
        if (NmsUtil.isOPMCentral_OR_OPMPlusCentral) {
            return isOPMEEScalabilityMode;
        }
        return false;
    }

    public static boolean isScalabilityModeProbe() {
        if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
            return isOPMEEScalabilityMode;
        }
        return false;
    }
    
    /**
     * Set HNV with ITOM HNV
     *
     * @param url
     */
    public static void setHNV(URLConnection url) {
        // A null region makes the three-argument form build the verifier for CENTRAL_PRIMARY and
        // CENTRAL_SECONDARY.
        setHNV(url, false, null);
    }

    /**
     * Set HNV as per requirement
     *
     * @param url
     * @param skipItomHNV
     */
    public static void setHNV(URLConnection url, boolean skipItomHNV) {
        setHNV(url, skipItomHNV, null);
    }

    /**
     * Set HNV as per requirement and set region-specific ITOM HNV (if regionName
     * passed)
     *
     * @param url
     * @param skipItomHNV
     * @param regionName
     */
 public static void setHNV(URLConnection url, boolean skipItomHNV, String regionName) {
        // The connection is cast without a check, so url must be an HttpsURLConnection or a
        // ClassCastException is thrown. With a region name the ITOM verifier covers that region's
        // pair, e.g. region R1 gives R1_PRIMARY and R1_SECONDARY.
        if (skipItomHNV) {
            // Skipping puts the JVM-wide default verifier on this connection, replacing any
            // verifier set on it earlier.
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            ((HttpsURLConnection) url).setHostnameVerifier(defaultVerifier);
        } else {
            ((HttpsURLConnection) url).setHostnameVerifier(new ITOMHNVerifier("Enterprise_Communication", (regionName == null) ? new String[]{"CENTRAL_PRIMARY", "CENTRAL_SECONDARY"} : new String[]{regionName + "_PRIMARY", regionName + "_SECONDARY"}));
        }
    }
    /**
     * Description: Encrypts passed byte array for OPMEE with the probe's auth
     * key. On central the array is returned unchanged.
     *
     * @param result - byte array for encryption
     * @return byte[] - encrypted byte array
     */
    public static byte[] doAdvancedEncryption(byte[] result) {
        // Central gets its input array back unencrypted; probes pass a null region, which getKey
        // and getIv ignore because probes use their own auth key.
        if (NmsUtil.isCentral) {
            return result;
        } else {
            return EEFrameworkUtil.doAdvancedEncryption(result, null);
        }
    }

    /**
     * @param result - byte array for encryption
     * @param regionId - region id as input for getting key value for encryption
     * from auth key
     * @return byte[] - encrypted byte array
     */
    public static byte[] doAdvancedEncryption(byte[] result, String regionId) {
        try {
            // Key and IV come from the same auth key, so the receiving side must resolve the
            // identical key for this region to decrypt.
            Key key = getKey(regionId);
            AlgorithmParameterSpec ivSpec = getIv(regionId);

            final String ALGO = "AES/CBC/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(ALGO);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            // The result is Base64 text encoded as UTF-8 bytes, not raw cipher bytes;
            // doAdvancedDecryption reverses this by decoding Base64 before decrypting.
            byte[] outputBytes = cipher.doFinal(result);
            String output = new BASE64Encoder().encode(outputBytes);
            return output.getBytes("UTF-8");

        } catch (Exception ex) {
            // Any failure, such as a null auth key or a key whose byte length AES rejects, is
            // printed and the method returns null, so callers must check for null.
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * The IV is the first 16 bytes of the auth key in the platform default charset, zero-padded
     * when shorter; e.g. a 10-byte key gives those 10 bytes followed by 6 zero bytes.
     */
    private static IvParameterSpec getIv(String regionId) throws Exception {
        String authKey = null;

        if (NmsUtil.isCentral) {
            // Only the four-character text "null" is rejected here; any other region id goes to
            // the per-region lookup.
            if ("null".equals(regionId)) {
                OpManagerLogger.DISTOUT.log("RegionId received as null ", 3);
                throw new Exception("RegionId is null");
            }

            authKey = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(regionId);
        } else {
            // Probes ignore regionId and always use their own auth key.
            authKey = DistributedProbeUtil.getAuthKey();
        }

        byte[] iv = new byte[16]; // 16 byte IV
        final byte[] inputAuth = authKey.getBytes();
        final int len = Math.min(inputAuth.length, iv.length);
        System.arraycopy(inputAuth, 0, iv, 0, len);
        return new IvParameterSpec(iv);

    }

    private static Key getKey(String regionId) throws Exception {
        String authKey = null;

        if (NmsUtil.isCentral) {
            if ("null".equals(regionId)) {
                OpManagerLogger.DISTOUT.log("RegionId received as null ", 3);
                throw new Exception("RegionId is null");
            }

            authKey = ProbeAuthenticationHandler.getInstance().getAuthKeyForRegion(regionId);
        } else {
            authKey = DistributedProbeUtil.getAuthKey();
        }

        String ALGO = "AES";
        // The whole auth key becomes the AES key, so its byte length must be 16, 24 or 32 for
        // Cipher.init to accept it; other lengths make the callers return null.
        byte[] authKeyValue = authKey.getBytes();
        return new SecretKeySpec(authKeyValue, ALGO);
    }

    /**
     * Key used only by decryptDataObject, read from the external auth key store under opm and
     * encryptionKey, with no region involved.
     */
    private static Key generateKey() {
        String decryptedKey = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "encryptionKey");
        String ALGO = "AES";
        byte[] keyValue = decryptedKey.getBytes();
        return new SecretKeySpec(keyValue, ALGO);
    }

    /**
     * Decrypts received byte array for OPMEE using the external encryption key
     *
     * @param result - encrypted byte array
     * @return byte[] - Decrypted byte array
     */
    public static byte[] decryptDataObject(byte[] result) {
        try {
            Key key = generateKey();
            String ALGO = "AES";
            // Plain AES uses the provider default mode and padding (ECB with PKCS5 padding in the
            // standard JDK providers) and no IV, so input must be raw cipher bytes rather than
            // Base64 output of doAdvancedEncryption.
            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(result);
        } catch (Exception e) {
            // Any failure is printed and null is returned.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects Base64 text bytes, turns them into a String with the default charset, decodes them,
     * then decrypts with the region's key and IV; regionID follows the same rules as getKey, and
     * any failure returns null.
     */
    public static byte[] doAdvancedDecryption(byte[] result, String regionID) {
        try {
            Key key = getKey(regionID);
            AlgorithmParameterSpec ivParameterSpec = getIv(regionID);

            String encoded = new String(result);
            byte[] decoded = new BASE64Decoder().decodeBuffer(encoded);
            final String ALGO = "AES/CBC/PKCS5Padding";
            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            return c.doFinal(decoded);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void doPPMEEFreshStartOperations(int operationType) {
        switch (operationType) {
            case EEFrameworkUtil.PPMFILEINTERGRITYCHANGES: {
                doPPMFileIntegrityChanges();
                break;
            }
            default: {
                OpManagerLogger.DISTOUT.log("id not found for PPMFreshStartOperations" + operationType, 3);
            }
        }
    }

    private static void doPPMFileIntegrityChanges() {
        try {
            // The step runs only when the last successful installed build is below this number;
            // otherwise, or when no record exists, the method returns early.
            int fileIntegrityBuild = 127134;
            // build check
            if (!buildCheckForPPMStartup(fileIntegrityBuild)) {
                OpManagerLogger.DISTOUT.log("FILE INTEGRITY : skipping trayicon fileintegrity as build in lesser version", 3);
                return;
            }
            long probeId = NOCServerCommAPI.getInstance().getProbeID();
            if (probeId < 10000000001L) {// sum_check.bat only applies to probes below this id range
                // The whitelist checksum for sum_check.bat under /bin is refreshed only when the
                // file exists.
                if (new File(FileConstants.BIN_DIR + "sum_check.bat").exists()) {
                    WhitelistHandler.getInstance().updateWhitelistedFileChecksum("/bin", "sum_check.bat");
                    OpManagerLogger.DISTOUT.log("FILE INTEGRITY : sum_check.bat whitelisted", 3);
                } else {
                    OpManagerLogger.DISTOUT.log("FILE INTEGRITY : sum_check.bat not present", 3);
                }
            }
            // Probe kinds matched by neither branch keep the empty name, giving a tray icon name
            // with nothing between the dash and .exe.
            String probeName = "";
            // MSP and RMM probes look up a display name for their region id; other probes use the
            // region id itself.
            if (NmsUtil.isMSPProbe || NmsUtil.isRMMProbe) {
                probeName
                        = OpmeeHandler.getInstance().getProbeDisplayName(NOCServerCommAPI.getInstance().getRegionID());
            } else if (NmsUtil.isOPMProbe_OR_OPMPlusProbe) {
                probeName = NOCServerCommAPI.getInstance().getRegionID();
            }
            // Plus probes use the Plus prefix; e.g. region R1 gives the matching prefix followed
            // by -R1.exe.
            String trayIconName = NmsUtil.isOPMPlusProbe ? "OpManagerPlusProbeTrayIcon-" + probeName + ".exe" : "OpManagerProbeTrayIcon-" + probeName + ".exe";
            if (new File(FileConstants.BIN_DIR + trayIconName).exists()) {
                // The tray icon is added as a new whitelist entry under bin with status
                // Whitelisted, unlike sum_check.bat, whose existing checksum is updated.
                WhitelistHandler.getInstance().addNewWhitelistedFile("bin", trayIconName, "Whitelisted");
                OpManagerLogger.DISTOUT.log("FILE INTEGRITY : " + trayIconName + " whitelisted", 3);
            } else {
                OpManagerLogger.DISTOUT.log("FILE INTEGRITY : TrayIcon not present", 3);
            }
        } catch (Exception ex) {
            // Any exception, including a failed build lookup, is logged and swallowed so startup
            // continues.
            OpManagerLogger.DISTERR.fail("Exception occurred while updating CheckSum On PPM startup", ex);
        }
    }

    /**
     * Compares BUILD_NUMBER from the first InstalledPatchDetails row of the SUCCESS records; e.g.
     * stored 127100 against 127134 returns true, while 127134 itself returns false. With no data
     * object it returns false, and an unparsable number throws to the caller.
     */
    private static boolean buildCheckForPPMStartup(int migrationBuildNumber) throws Exception {
        DataObject doForBuildNumber = APIDBUtil.getInstance().getInstalledPatchDetailsDO("SUCCESS");
        if (doForBuildNumber != null) {
            Row installedPatchDetails = doForBuildNumber.getFirstRow("InstalledPatchDetails");
            int previousBuildNumber = Integer.parseInt(installedPatchDetails.get("BUILD_NUMBER").toString());
            return previousBuildNumber < migrationBuildNumber;
        }
        return false;
    }
    
   /**
    * Below the build threshold, makes sure system_properties.conf under the root conf directory
    * holds performSync, adding it as true when the key is absent.
    */
   public static void updatePerformSync() {
        try {
            int updatePerformSyncBuild = 127195;
            // build check
            if (!buildCheckForPPMStartup(updatePerformSyncBuild)) {
                return;
            }
            OpManagerLogger.DISTOUT.log("Checking and setting the perform sync Operation", 3);
            File systemPropFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");
            Properties systemProp = new Properties();
            // A missing or unreadable file leaves the properties empty, so the key counts as
            // absent.
            if (systemPropFile.exists()) {
                try (FileInputStream fin = new FileInputStream(systemPropFile)) {
                    systemProp.load(fin);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!systemProp.containsKey("performSync")) {
                // The system property applies the value in this run while the appended line keeps
                // it for later starts; the leading line separator keeps it off the file's last
                // existing line.
                System.setProperty("performSync", "true");
                String performSyncValStr = System.lineSeparator() + "performSync=true";
                // APPEND without CREATE throws NoSuchFileException when the file is missing; the
                // outer catch logs it after the system property has already been set.
                Files.write(Paths.get(systemPropFile.getAbsolutePath()), performSyncValStr.getBytes(), StandardOpenOption.APPEND);
                OpManagerLogger.DISTOUT.log("The perform sync Operation is successfully set ", 3);
            } else {
                OpManagerLogger.DISTOUT.log("The perform sync Operation is already present", 3);
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("Exception occurred while checking / setting performSync", e);
        }
    }
}
