package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the app's backend (test only): the TLS side of the stand-in server.
 *
 * The app talks to its backend over https with its own host names. Here a throw-away CA and a
 * server certificate for those names are generated at run time (no key material is kept in the
 * repository), and the CA is made trusted for the whole test JVM: through the javax.net.ssl
 * trust-store properties (read by OkHttp's platform trust manager) and through the default
 * SSLContext / HttpsURLConnection socket factory (used by HttpURLConnection). The JDK's own CA
 * certificates stay trusted as well.
 */
final class Tls {

    private static final char[] PASSWORD = "stubserver".toCharArray();

    private Tls() {
    }

    /** Creates the certificates, installs the trust JVM-wide and returns the server's context. */
    static SSLContext install(String... hostNames) throws Exception {
        initJdkTlsClasses();
        HeldCertificate root = new HeldCertificate.Builder()
                .certificateAuthority(0)
                .commonName("stand-in backend test CA")
                .build();
        HeldCertificate.Builder serverBuilder = new HeldCertificate.Builder()
                .commonName(hostNames[0])
                .signedBy(root);
        for (String host : hostNames) {
            serverBuilder.addSubjectAlternativeName(host);
        }
        HeldCertificate server = serverBuilder.build();

        // Server side: key and chain in an in-memory key store, JDK provider.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", server.keyPair().getPrivate(), PASSWORD,
                new Certificate[] {server.certificate(), root.certificate()});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        // Client side: the JDK's CA certificates plus the test CA, written to a temporary file.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        copyJdkCaCertificates(trustStore);
        trustStore.setCertificateEntry("stand-in-backend-ca", root.certificate());
        File file = File.createTempFile("stubserver-truststore", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trustStore);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        return serverContext;
    }

    /**
     * Robolectric may put its Conscrypt provider first. The JDK's TLS classes look up EC
     * parameters through the providers once, when they are first initialised, and Conscrypt
     * rejects some of them; so let them initialise with the JDK's providers only.
     */
    private static void initJdkTlsClasses() throws Exception {
        Provider[] providers = Security.getProviders();
        int sun = 0;
        while (sun < providers.length && !"SUN".equals(providers[sun].getName())) {
            sun++;
        }
        if (sun == providers.length) {
            sun = 0;
        }
        for (int i = 0; i < sun; i++) {
            Security.removeProvider(providers[i].getName());
        }
        try {
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            jdk.init(null, null, null);
            jdk.createSSLEngine().getSSLParameters();
        } finally {
            for (int i = 0; i < sun; i++) {
                Security.insertProviderAt(providers[i], i + 1);
            }
        }
    }

    private static void copyJdkCaCertificates(KeyStore target) {
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (!cacerts.isFile()) {
            return;
        }
        for (String type : new String[] {KeyStore.getDefaultType(), "JKS", "PKCS12"}) {
            try (InputStream in = new FileInputStream(cacerts)) {
                KeyStore ks = KeyStore.getInstance(type);
                ks.load(in, "changeit".toCharArray());
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate c = ks.getCertificate(alias);
                    if (c != null) {
                        target.setCertificateEntry("jdk-" + alias, c);
                    }
                }
                return;
            } catch (Exception e) {
                // try the next store type
            }
        }
    }
}
