/*
 * Stand-in for the utility library's CMS helpers (kz.gov.pki.provider.utils.CMSUtil), which no
 * registry serves: CAdES signatures and their RFC 3161 time stamps, handed on to BouncyCastle.
 * The TSA's URL is the system property knca.tsaURL.
 */
package kz.gov.pki.provider.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

public class CMSUtil {

    public static CMSSignedData parseAsCMS(byte[] bytes) throws CMSException {
        return new CMSSignedData(bytes);
    }

    /**
     * A CAdES-BES signature: SHA-256 with the key's algorithm; signed attributes content type,
     * message digest, signing time and ESS signing-certificate-v2; the certificate chain included.
     */
    public static CMSSignedData createCAdES(SigningEntity signingEntity, byte[] data, boolean attached, Provider provider)
            throws ProviderUtilException {
        try {
            PrivateKey key = signingEntity.getPrivateKey();
            X509Certificate cert = signingEntity.getCertificate();
            String keyAlgorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
            byte[] certHash = MessageDigest.getInstance("SHA-256", provider).digest(cert.getEncoded());
            IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
                    X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))), cert.getSerialNumber());
            SigningCertificateV2 signingCertificate = new SigningCertificateV2(new ESSCertIDv2(certHash, issuerSerial));
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertificate)));

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                    .build(new JcaContentSignerBuilder("SHA256with" + keyAlgorithm).setProvider(provider).build(key), cert));
            generator.addCertificates(new JcaCertStore(Arrays.asList(signingEntity.getCertificateChain())));
            return new CMSSignedData(generator.generate(new CMSProcessableByteArray(data), attached));
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.CMS_CREATE_ERROR, e.getMessage(), e);
        }
    }

    /**
     * Adds to each signer a time stamp over its signature value, asked of the TSA at knca.tsaURL,
     * as the signature-time-stamp unsigned attribute.
     */
    public static CMSSignedData applyCAdEST(CMSSignedData cms, SigningEntity signingEntity, TSAProfile profile, Provider provider)
            throws ProviderUtilException {
        String url = System.getProperty("knca.tsaURL");
        if (url == null) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_REQUEST_ERROR, "knca.tsaURL is not set");
        }
        List<org.bouncycastle.cms.SignerInformation> signers = new ArrayList<>();
        for (org.bouncycastle.cms.SignerInformation signer : cms.toBC().getSignerInfos().getSigners()) {
            org.bouncycastle.tsp.TimeStampToken token = requestTimeStamp(url, signer.getSignature(), profile, provider);
            AttributeTable unsigned = signer.getUnsignedAttributes();
            ASN1EncodableVector attributes = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
            attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    new DERSet(token.toCMSSignedData().toASN1Structure())));
            signers.add(org.bouncycastle.cms.SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attributes)));
        }
        return new CMSSignedData(org.bouncycastle.cms.CMSSignedData.replaceSigners(cms.toBC(), new SignerInformationStore(signers)));
    }

    /** The signer's signature-time-stamp token, or null when it has none. */
    public static TimeStampToken getTimestampToken(SignerInformation signer, Provider provider) throws TSPException {
        AttributeTable unsigned = signer.toBC().getUnsignedAttributes();
        Attribute attribute = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            return null;
        }
        try {
            return new TimeStampToken(new org.bouncycastle.tsp.TimeStampToken(
                    ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0))));
        } catch (Exception e) {
            throw new TSPException("cannot read the time stamp token: " + e.getMessage(), e);
        }
    }

    private static org.bouncycastle.tsp.TimeStampToken requestTimeStamp(String url, byte[] signature, TSAProfile profile,
            Provider provider) throws ProviderUtilException {
        TimeStampRequest request;
        byte[] reply;
        try {
            String hashOid = profile.getHashAlgorithm().getOID();
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            generator.setReqPolicy(new ASN1ObjectIdentifier(profile.getTsaPolicy().getOID()));
            request = generator.generate(new ASN1ObjectIdentifier(hashOid),
                    MessageDigest.getInstance(hashOid, provider).digest(signature), new BigInteger(64, new SecureRandom()));
            byte[] body = request.getEncoded();
            String encoded = URLEncoder.encode(Base64.getEncoder().encodeToString(body), StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    (url.endsWith("/") ? url : url + "/") + encoded).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200
                    || !String.valueOf(connection.getContentType()).startsWith("application/timestamp-reply")) {
                throw new IOException("TSA answered " + connection.getResponseCode() + " " + connection.getContentType());
            }
            try (InputStream in = connection.getInputStream()) {
                reply = in.readAllBytes();
            }
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_REQUEST_ERROR, e.getMessage(), e);
        }
        try {
            TimeStampResponse response = new TimeStampResponse(reply);
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new IOException("no token: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (Exception e) {
            throw new ProviderUtilException(ProviderUtilExceptionCode.TSA_RESPONSE_NOT_VALID, e.getMessage(), e);
        }
    }
}
