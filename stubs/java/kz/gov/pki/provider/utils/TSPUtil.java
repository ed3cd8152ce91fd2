/*
 * Stand-in for the utility library's time-stamp check (kz.gov.pki.provider.utils.TSPUtil), which
 * no registry serves; hands on to BouncyCastle's TimeStampToken.validate.
 */
package kz.gov.pki.provider.utils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.exception.ProviderUtilException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Checks a time-stamp token against a signature value: the value is hashed with the token's
 * imprint algorithm through the given provider and compared in constant time, then the first
 * carried certificate matching the signer id must be valid at the token's generation time and must
 * verify the token's signature.
 */
public class TSPUtil {

    /**
     * Checks that the token's message imprint is the hash of the signature value and that the
     * token is signed by the TSA certificate it carries, that certificate being valid at the
     * token's time.
     */
    @SuppressWarnings("unchecked")
    public static void validateTimeStampToken(TimeStampToken token, byte[] signatureValue, Provider provider)
            throws NoSuchAlgorithmException, IOException, CertStoreException, CMSException, NoSuchProviderException,
            CertificateExpiredException, CertificateNotYetValidException, ProviderUtilException, TSPException {
        org.bouncycastle.tsp.TimeStampToken bc = token.toBC();
        TimeStampTokenInfo info = bc.getTimeStampInfo();
        byte[] hash = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId(), provider).digest(signatureValue);
        if (!MessageDigest.isEqual(hash, info.getMessageImprintDigest())) {
            throw new TSPException("the time stamp is not over this signature value");
        }
        Collection<X509CertificateHolder> certs = bc.getCertificates().getMatches(bc.getSID());
        if (certs.isEmpty()) {
            throw new TSPException("the time stamp token carries no TSA certificate");
        }
        X509Certificate tsaCert;
        try {
            tsaCert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certs.iterator().next());
        } catch (CertificateException e) {
            throw new TSPException("cannot read the TSA certificate: " + e.getMessage(), e);
        }
        tsaCert.checkValidity(info.getGenTime());
        try {
            bc.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(tsaCert));
        } catch (Exception e) {
            throw new TSPException("the time stamp token is not valid: " + e.getMessage(), e);
        }
    }
}
