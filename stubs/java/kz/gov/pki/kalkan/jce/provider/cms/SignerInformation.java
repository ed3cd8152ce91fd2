/*
 * Stand-in for the KALKAN provider's signer information (kz.gov.pki.kalkan.jce.provider.cms),
 * which no registry serves: a thin wrapper around BouncyCastle's SignerInformation.
 */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertSelector;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class SignerInformation {

    private final org.bouncycastle.cms.SignerInformation bc;

    public SignerInformation(org.bouncycastle.cms.SignerInformation bc) {
        this.bc = bc;
    }

    /** The BouncyCastle object behind this one. */
    public org.bouncycastle.cms.SignerInformation toBC() {
        return bc;
    }

    /** Selects the signer's certificate by issuer and serial number or by subject key identifier. */
    public CertSelector getSID() {
        SignerId sid = bc.getSID();
        X509CertSelector selector = new X509CertSelector();
        try {
            if (sid.getIssuer() != null) {
                selector.setIssuer(new X500Principal(sid.getIssuer().getEncoded()));
                selector.setSerialNumber(sid.getSerialNumber());
            }
            if (sid.getSubjectKeyIdentifier() != null) {
                selector.setSubjectKeyIdentifier(new DEROctetString(sid.getSubjectKeyIdentifier()).getEncoded());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return selector;
    }

    /** The signature value. */
    public byte[] getSignature() {
        return bc.getSignature();
    }

    /**
     * Checks the certificate at the signed signing time, when there is one, then the signature with
     * the certificate's public key. A content that does not match the message digest gives false.
     */
    public boolean verify(X509Certificate cert, String provider) throws CertificateExpiredException,
            CertificateNotYetValidException, NoSuchProviderException, NoSuchAlgorithmException, CMSException {
        if (Security.getProvider(provider) == null) {
            throw new NoSuchProviderException(provider);
        }
        AttributeTable signed = bc.getSignedAttributes();
        Attribute signingTime = signed == null ? null : signed.get(CMSAttributes.signingTime);
        if (signingTime != null) {
            cert.checkValidity(Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate());
        }
        try {
            return bc.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert.getPublicKey()));
        } catch (CMSSignerDigestMismatchException e) {
            return false;
        } catch (Exception e) {
            throw new CMSException("cannot verify the signature: " + e.getMessage(), e);
        }
    }
}
