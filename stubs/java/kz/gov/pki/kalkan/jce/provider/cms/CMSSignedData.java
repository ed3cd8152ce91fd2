/*
 * Stand-in for the KALKAN provider's CMS signed data (kz.gov.pki.kalkan.jce.provider.cms), which
 * no registry serves: a thin wrapper around BouncyCastle's CMSSignedData.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSTypedData;

public class CMSSignedData {

    private final org.bouncycastle.cms.CMSSignedData bc;

    public CMSSignedData(byte[] encoded) throws CMSException {
        try {
            bc = new org.bouncycastle.cms.CMSSignedData(encoded);
        } catch (Exception e) {
            throw new CMSException("not a CMS signed data: " + e.getMessage(), e);
        }
    }

    public CMSSignedData(org.bouncycastle.cms.CMSSignedData bc) {
        this.bc = bc;
    }

    /** The BouncyCastle object behind this one. */
    public org.bouncycastle.cms.CMSSignedData toBC() {
        return bc;
    }

    /** The certificates and CRLs the CMS carries, as a CertStore of the given type. */
    public CertStore getCertificatesAndCRLs(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        Provider p = Security.getProvider(provider);
        if (p == null) {
            throw new NoSuchProviderException(provider);
        }
        List<Object> all = new ArrayList<>();
        try {
            for (X509CertificateHolder h : bc.getCertificates().getMatches(null)) {
                all.add(new JcaX509CertificateConverter().setProvider(p).getCertificate(h));
            }
            for (X509CRLHolder h : bc.getCRLs().getMatches(null)) {
                all.add(new JcaX509CRLConverter().setProvider(p).getCRL(h));
            }
            return CertStore.getInstance(type, new CollectionCertStoreParameters(all), p);
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (Exception e) {
            throw new CMSException("cannot read certificates: " + e.getMessage(), e);
        }
    }

    public SignerInformationStore getSignerInfos() {
        List<SignerInformation> signers = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation s : bc.getSignerInfos().getSigners()) {
            signers.add(new SignerInformation(s));
        }
        return new SignerInformationStore(signers);
    }

    /** The encapsulated content (write(OutputStream)), or null when it is detached. */
    public CMSTypedData getSignedContent() {
        return bc.getSignedContent();
    }

    public byte[] getEncoded() throws IOException {
        return bc.getEncoded();
    }
}
