/*
 * Runs EEFrameworkUtil's probe-side steps, then its central-side decryption, in one process. The
 * NmsUtil edition flags decide which side EEFrameworkUtil acts as, so they are switched between
 * the two halves. The install paths and the conf file's properties are set before any
 * EEFrameworkUtil call.
 */
package com.me.opmanager.itomee.fw;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Plays the server's part, a probe and then the central, on the install folder args[0], sending the text args[1].
 */
public class EEFrameworkExample {

    public static void main(String[] args) throws Exception {
        PureUtils.rootDir = args[0];
        FileConstants.BIN_DIR = args[0] + File.separator + "bin" + File.separator;
        // Later steps read settings such as regionId, Enterprise_Communication.CENTRAL_PRIMARY and
        // opm.encryptionKey as system properties. A missing conf file throws
        // FileNotFoundException.
        try (FileInputStream fin = new FileInputStream(new File(args[0], "conf/system_properties.conf"))) {
            System.getProperties().load(fin);
        }
        byte[] text = args[1].getBytes();

        NmsUtil.isOPMProbe = NmsUtil.isOPMProbe_OR_OPMPlusProbe = true;
        System.out.println("Probe modes (lite, scalability, unified console, basic sync): " + EEFrameworkUtil.isLiteModeProbe() + " "
                + EEFrameworkUtil.isScalabilityModeProbe() + " " + EEFrameworkUtil.isUnifiedConsoleViewEnabledProbe() + " " + EEFrameworkUtil.isBasicSyncSettingsEnabledProbe());
        EEFrameworkUtil.updatePerformSync();
        EEFrameworkUtil.doPPMEEFreshStartOperations(EEFrameworkUtil.PPMFILEINTERGRITYCHANGES);
        String central = System.getProperty("Enterprise_Communication.CENTRAL_PRIMARY");
        // openConnection only builds the connection object and does not connect, so the verifier
        // can be checked with no server reachable.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + central + "/").openConnection();
        EEFrameworkUtil.setHNV(connection);
        System.out.println("Verifier accepts " + central + ": " + connection.getHostnameVerifier().verify(central, null));
        byte[] encrypted = EEFrameworkUtil.doAdvancedEncryption(text);
        System.out.println("Probe sends: " + new String(encrypted));

        NmsUtil.isOPMProbe = NmsUtil.isOPMProbe_OR_OPMPlusProbe = false;
        NmsUtil.isCentral = NmsUtil.isOPMCentral = NmsUtil.isOPMCentral_OR_OPMPlusCentral = true;
        // The central looks up the key for the region it is given, so this round-trips only if
        // that key equals the one the probe used.
        System.out.println("Central decrypts: " + new String(EEFrameworkUtil.doAdvancedDecryption(encrypted, System.getProperty("regionId"))));
        // Plain "AES" means ECB with PKCS5 padding in the JDK's provider, and the key must be 16,
        // 24 or 32 bytes long.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(System.getProperty("opm.encryptionKey").getBytes(), "AES"));
        System.out.println("Central decrypts external: " + new String(EEFrameworkUtil.decryptDataObject(cipher.doFinal(text))));
    }
}
