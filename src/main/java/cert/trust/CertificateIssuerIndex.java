/*
 * Indexes CA certificates by their subject X.500 principal so that the issuer of a certificate can
 * be found from its issuer principal plus a signature check. The constructor groups certificates
 * that share a subject into insertion-ordered sets. findByIssuerAndSignature looks up the set for
 * the certificate's issuer and tries each candidate's public key with verify, returning the first
 * that succeeds or null. Equality and hash code depend only on the map.
 */
package cert.trust;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import okhttp3.internal.tls.TrustRootIndex;
import runtime.RuntimeChecks;

public final class CertificateIssuerIndex implements TrustRootIndex {
    /**
     * Raw map from X500Principal to a LinkedHashSet of certificates with that subject; the cast in
     * the lookup relies on the constructor storing only such sets.
     */
    private final LinkedHashMap issuersByPrincipal;

    public CertificateIssuerIndex(X509Certificate... caCerts) {
        LinkedHashMap index;
        index = new LinkedHashMap();
        final int totalCerts = caCerts.length;
        int processedCerts = 0;
        while (processedCerts < totalCerts) {
            X509Certificate caCert;
            caCert = caCerts[processedCerts];
            X500Principal subjectPrincipal = caCert.getSubjectX500Principal();
            Object certificates = index.get(subjectPrincipal);
            // The first certificate seen for a subject creates the set; an equal certificate
            // passed twice is kept once.
            if (certificates == null) {
                certificates = new LinkedHashSet();
                index.put(subjectPrincipal, certificates);
            }
            ((Set) certificates).add(caCert);
            ++processedCerts;
        }
        this.issuersByPrincipal = index;
    }

    @Override
    public final X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        X500Principal issuerPrincipal;
        Set<X509Certificate> potentialCerts;
        X509Certificate issuer = null;
        issuerPrincipal = cert.getIssuerX500Principal();

        potentialCerts = (Set<X509Certificate>) issuersByPrincipal.get(issuerPrincipal);
        // A null set means no indexed certificate has this issuer as its subject, so the method
        // returns null.
        if (potentialCerts != null) {
           for (X509Certificate potentialCert : potentialCerts) {
               boolean verified = false;
                try {
                    cert.verify(potentialCert.getPublicKey());
                    verified = true;
                } catch (Exception ignored) {
                    verified = false;
                }
                if (verified) {
                    issuer = potentialCert;
                    break;
                }
            }
        }

        return issuer;
    }

    @Override
    public final boolean equals(Object other) {
        return other == this || other instanceof CertificateIssuerIndex && RuntimeChecks.areEqual(((CertificateIssuerIndex) other).issuersByPrincipal, this.issuersByPrincipal);
    }

    @Override
    public final int hashCode() {
        return this.issuersByPrincipal.hashCode();
    }
}
