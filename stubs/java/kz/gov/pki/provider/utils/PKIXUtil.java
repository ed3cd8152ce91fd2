/*
 * Stand-in for the utility library's certification path check (kz.gov.pki.provider.utils.PKIXUtil),
 * which no registry serves; hands on to the JDK's PKIX CertPathBuilder and, with withOCSP, its
 * PKIXRevocationChecker.
 */
package kz.gov.pki.provider.utils;

import java.net.URI;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kz.gov.pki.kalkan.jce.exception.ExtCertPathValidatorException;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;

public class PKIXUtil {

    private final X509Certificate cert;
    private final Collection<X509Certificate> caCerts;
    private Date date;
    private boolean ocsp;

    public PKIXUtil(X509Certificate cert, Collection<X509Certificate> caCerts) {
        this.cert = cert;
        this.caCerts = caCerts;
    }

    /** Validates at this date instead of now. */
    public PKIXUtil withDate(Date date) {
        this.date = date;
        return this;
    }

    /** Checks the end entity's revocation by OCSP (responder from knca.ocspresponderURL). */
    public PKIXUtil withOCSP() {
        this.ocsp = true;
        return this;
    }

    public void validate() throws ProviderUtilException {
        if (caCerts.stream().noneMatch(ca -> ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND,
                    "issuer certificate not found: " + cert.getIssuerX500Principal());
        }
        try {
            cert.checkValidity(date != null ? date : new Date());
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_NOT_VALIDATED, e.getMessage(),
                    new CertPathBuilderException(e.getMessage(), new ExtCertPathValidatorException(e.getMessage(), e)));
        }
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            List<X509Certificate> others = new ArrayList<>();
            for (X509Certificate ca : caCerts) {
                if (ca.getSubjectX500Principal().equals(ca.getIssuerX500Principal())) {
                    anchors.add(new TrustAnchor(ca, null));
                } else {
                    others.add(ca);
                }
            }
            others.add(cert);
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));
            params.setDate(date);
            params.setRevocationEnabled(false);
            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
            if (ocsp) {
                PKIXRevocationChecker checker = (PKIXRevocationChecker) builder.getRevocationChecker();
                checker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.ONLY_END_ENTITY,
                        PKIXRevocationChecker.Option.NO_FALLBACK));
                String url = System.getProperty("knca.ocspresponderURL");
                if (url != null) {
                    checker.setOcspResponder(URI.create(url));
                }
                params.addCertPathChecker(checker);
            }
            builder.build(params);
        } catch (CertPathBuilderException e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_NOT_VALIDATED, e.getMessage(), e);
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CERT_PATH_NOT_VALIDATED, e.getMessage(),
                    new CertPathBuilderException(e.getMessage(), e));
        }
    }
}
