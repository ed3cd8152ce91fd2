/*
 * Signs data as CAdES CMS and verifies, unpacks or renders existing CMS signatures, taking Base64
 * strings in and giving JSON strings back. Each public method decodes its input, hands it to
 * private helpers and wraps either the result or a localized error text into a ResponseForJS that
 * getJson serializes. Signing runs sign → getStorageInfo → key choice → checkCert → createCAdES →
 * saveFile. Verification runs verifyCMSResult, which for each signer calls fillFromCert, validates
 * the timestamp, then calls verifyCert and an OCSP check. Dialogs run on the JavaFX application
 * thread while the caller blocks on a latch, and the locale and lazily loaded CA certificates are
 * instance state shared by every call.
 */
package kz.valrinix.qoltanba;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

import javax.security.auth.x500.X500Principal;

import kz.valrinix.qoltanba.exception.ClientException;
import kz.valrinix.qoltanba.fx.JavaFXThread;
import kz.valrinix.qoltanba.pdf.PdfHelper;
import kz.valrinix.qoltanba.type.ResponseForJS;
import kz.valrinix.qoltanba.type.SignerInfo;
import kz.valrinix.qoltanba.type.StorageInfo;
import kz.valrinix.qoltanba.type.VerificationResult;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.kalkan.jce.exception.ExtCertPathValidatorException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.tsp.TSPException;
import kz.gov.pki.kalkan.tsp.TimeStampToken;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.exception.ProviderUtilExceptionCode;
import kz.gov.pki.provider.utils.CMSUtil;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.provider.utils.PKIXUtil;
import kz.gov.pki.provider.utils.TSPUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.provider.utils.model.TSAProfile;
import kz.gov.pki.provider.utils.verifier.VerifierFlags;
import kz.gov.pki.reference.KNCACertificateType;
import kz.gov.pki.reference.KNCAServiceRequestMethod;
import kz.gov.pki.reference.KalkanHashAlgorithm;
import kz.gov.pki.reference.KeyStoreEntry;
import kz.gov.pki.reference.TSAPolicy;

import org.json.JSONObject;

public class CMSSignUtil {

    /**
     * Receives the current locale in the constructor, and changeLang keeps it in step, so the
     * dialogs and getMessage use the same language.
     */
    private JavaFXThread javaFXThread;

    /**
     * Chooses the resource bundle in getMessage. It is always one of the two fields below and
     * starts as Russian.
     */
    private Locale locale;
    private Locale locale_ru = new Locale("ru");
    private Locale locale_kk = new Locale("kk");

    /**
     * Stays null until the first getCaCertList call and is loaded only once. If loading fails it
     * stays a non-null, possibly empty list, so the load is not retried.
     */
    private Collection<X509Certificate> caCertList;
    /**
     * Built once from caCertList and keyed by subject principal. If two CA certificates share a
     * subject, the one later in the list replaces the earlier.
     */
    private Map<X500Principal, X509Certificate> caCertsMap;

    VerifierFlags sigVerifierFlags = new VerifierFlags("SIGNATURE");

    /**
     * Formats the timestamp time and the certificate validity bounds that are stored in SignerInfo
     * as strings.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Used only by visualCMS to build and merge the PDF.
     */
    private PdfHelper helper = new PdfHelper();

    /**
     * The default language is Russian until changeLang is called.
     */
    public CMSSignUtil() {
        locale = locale_ru;
        javaFXThread = new JavaFXThread(locale);
    }

    /**
     * Queues the key chooser on the JavaFX thread and blocks until it has run. It returns the
     * chosen alias, or null if the chooser gave none. It must not be called from the JavaFX thread
     * itself, because await would then block the only thread that can run the queued task.
     */
    public String showKeyChooser(Collection<Map.Entry<String, KeyStoreEntry>> keyStoreEntrySet) {
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final.
        final String[] result = {null};
        CountDownLatch readyLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            javaFXThread.keyChooser(keyStoreEntrySet)
                    .ifPresent( r -> result[0] = r );
            // Counting down only after the chooser returns makes sure result[0] is set before the
            // waiting thread reads it.
            readyLatch.countDown();
        });
        // If the wait is interrupted, the method returns result[0] as it is at that moment, which
        // may still be null.
        try {
            readyLatch.await();
        } catch (Exception exc) {
        }
        return result[0];
    }

    /**
     * Для смена языка UI
     *
     * @param lang принимает kk - для казахского, все остальное - русская версия
     *
     */
    public void changeLang(String lang) {
        // The comparison is exact and case-sensitive, so "KK" or "en" select Russian, and a null
        // lang throws NullPointerException.
        if (lang.equals("kk"))
            locale = locale_kk;
        else
            locale = locale_ru;
        // Sends the new locale to the dialog side so prompts and returned messages stay in one
        // language.
        javaFXThread.setLocale(locale);
    }

    /**
     * Для подписания файла в CMS\P7S формате стандарта CAdES
     *
     * @param bytes принимает входной файл, закодированный в base64
     *
     * @param  storageName принимает название используемого хранилища
     *
     * @return обьект в JSON формате:
     * {@code {"code": "200", "message": "...", "responseObject": "sign-base64bytes"}}
     *
     * {@code responseObject } - подписанный CMS обьект в base64
     *
     */
    public String signFileBytes(String bytes, String storageName) {
        // The code stays "500" unless every step below succeeds. On failure only the message
        // changes.
        ResponseForJS responseForJS = new ResponseForJS("500");
        try {
            // This rejects whitespace-only names such as "  ", which the null/empty check inside
            // sign would let through.
            if(storageName == null || storageName.trim().isEmpty()) {
                throw new ClientException(getMessage("404"));
            }
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which ends in the
            // generic branch with the internalError text.
            responseForJS.setResponseObject(sign(Base64.getDecoder().decode(bytes), storageName));
            responseForJS.setCode("200");
            responseForJS.setMessage(getMessage("cms.signed"));
        } catch (ClientException clientException) {
            responseForJS.setMessage(clientException.getMessage());
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            responseForJS.setMessage(getMessage("internalError"));
        }
        return getJson(responseForJS);
    }

    /**
     * Для проверки расширения CMS/P7S формата
     *
     * @param bytes принимает входной файл, закодированный в base64
     *
     * @return обьект в JSON формате:
     * {@code {"code": "200", "responseObjects": [{"name": "name", "validSignature": true, "iin": "12356788", ...}]}}
     *
     * {@code getResponseObjects} - массив проверенных подписи в CMS обьекет, для уточнения см. обьект {@link SignerInfo}
     *
     */
    public String checkCMSBytes(String bytes) {
        ResponseForJS responseForJS = new ResponseForJS("500");
        try {
            // Code "200" here means the CMS was parsed and each signer was processed, not that the
            // signatures are valid. Validity is reported in each SignerInfo's validSignature.
            List<SignerInfo> listSignerInfo = verifyCMSResult(Base64.getDecoder().decode(bytes));
            responseForJS.setCode("200");
            responseForJS.setResponseObjects(listSignerInfo.toArray());
        } catch (ClientException clientException) {
            responseForJS.setMessage(clientException.getMessage());
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            responseForJS.setMessage(getMessage("internalError"));
        }
        return getJson(responseForJS);
    }

    /**
     * Для получения визуального вида проверенных подписи в CMS/P7S формате
     *
     * @param bytes принимает входной файл, закодированный в base64
     *
     * @return обьект в JSON формате:
     * {@code {"code": "200", "responseObject": "pdf-base64bytes"}}
     *
     * {@code responseObject } - PDF обьект в base64, который содержит в себе подписи CMS документа
     *
     */
    public String visualCMS(String bytes) {
        ResponseForJS responseForJS = new ResponseForJS("500");
        try {
            // Decoded once and used twice: for the signer report and for extracting the signed
            // content.
            byte[] signatureBytes = Base64.getDecoder().decode(bytes);
            List<SignerInfo> listSignerInfo = verifyCMSResult(signatureBytes);
            // The signer report is rendered to a PDF first. Then that PDF and the extracted signed
            // content are both passed to manipulatePdf, and its output becomes the response.
            byte[] pdfBytes = helper.createPdf(listSignerInfo);
            CMSSignedData cmsSignedData = CMSUtil.parseAsCMS(signatureBytes);
            try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // The whole signed content is buffered in memory before it is passed on.
                cmsSignedData.getSignedContent().write(baos);
                byte[] resultPdfBytes = helper.manipulatePdf(new ByteArrayInputStream(pdfBytes), new ByteArrayInputStream(baos.toByteArray()));
                responseForJS.setCode("200");
                responseForJS.setMessage(getMessage("file.saved"));
                responseForJS.setResponseObject(Base64.getEncoder().encodeToString(resultPdfBytes));
            }
        } catch (Exception e) {
            responseForJS.setMessage(getMessage("internalError"));
        }
        return getJson(responseForJS);
    }

    /**
     * Для получения оригинального вида (контента) CMS/P7S формате
     *
     * @param bytes принимает входной файл, закодированный в base64
     *
     * @return обьект в JSON формате:
     * {@code {"code": "200", "responseObject": "content-base64bytes"}}
     *
     * {@code responseObject } - Оригинальное содержание CMS/P7S обьекта в base64
     *
     */
    public String extractSignedFileBytes(String bytes) {
        ResponseForJS responseForJS = new ResponseForJS("500");
        try {
            // Only parses and unpacks the CMS. No signature, certificate or timestamp check is
            // done on this path.
            CMSSignedData cmsSignedData = CMSUtil.parseAsCMS(Base64.getDecoder().decode(bytes));

            try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                cmsSignedData.getSignedContent().write(baos);
                responseForJS.setCode("200");
                responseForJS.setMessage(getMessage("file.saved"));
                responseForJS.setResponseObject(Base64.getEncoder().encodeToString(baos.toByteArray()));
            }
        } catch (Exception e) {
            responseForJS.setMessage(getMessage("internalError"));
        }
        return getJson(responseForJS);
    }

    /**
     * Builds one SignerInfo per signer in the CMS. It finds the signer certificate among the
     * certificates embedded in the CMS, fills in identity fields, and sets timestamp, certificate
     * and signature results. Parse, certificate-store, provider and algorithm failures throw
     * ClientException and abort the whole list. Invalid certificates, timestamps or signatures
     * only mark that signer's result as false.
     */
    private List<SignerInfo> verifyCMSResult(byte[] bytes) throws ClientException {
        List<SignerInfo> signerInfos = new ArrayList<>();
        CMSSignedData cms = null;
        CertStore certs = null;
        try {
            cms = CMSUtil.parseAsCMS(bytes);
        } catch (CMSException cmsException) {
            BundleLog.LOG.error(cmsException.getMessage(), cmsException);
            throw new ClientException(getMessage("cms.exception"));
        }

        try {
            // A "Collection" store over the certificates and CRLs embedded in the CMS, so a signer
            // certificate is found only if it travels inside the signature.
            certs = cms.getCertificatesAndCRLs("Collection", BundleProvider.KALKAN.getProvider().getName());
        } catch (NoSuchProviderException | CMSException | NoSuchAlgorithmException e) {
            BundleLog.LOG.error(e.getMessage(), e);
            throw new ClientException(getMessage("cms.process.exception"));
        }
        for (Iterator<SignerInformation> it = cms.getSignerInfos().getSigners().iterator(); it.hasNext(); ) {
            SignerInfo signerInfo = new SignerInfo();

            SignerInformation signer = it.next();
            Collection certCollection = null;
            try {
                // The signer ID is used as the selector. If several certificates match, only the
                // first one returned is used below.
                certCollection = certs.getCertificates(signer.getSID());
            } catch (CertStoreException certStoreException) {
                BundleLog.LOG.error(certStoreException.getMessage(), certStoreException);
                throw new ClientException(getMessage("cms.process.exception"));
            }
            Iterator<?> certIt=certCollection.iterator();
            if (certIt.hasNext()) {
                X509Certificate cert = (X509Certificate) certIt.next();

                fillFromCert(signerInfo, cert);

                // таймстамп
                Date signDate = null;
                // A null token means the signer has no timestamp attribute, which is handled in
                // the else branch rather than as an error.
                TimeStampToken tsToken = null;
                try {
                    tsToken = CMSUtil.getTimestampToken(signer, BundleProvider.KALKAN.getProvider());
                } catch (Exception e) {
                    BundleLog.LOG.error(e.getMessage(), e);
                    throw new ClientException(getMessage("cms.process.exception"));
                }
                if (tsToken != null) {
                    try {
                        // The generation time is read and formatted before validation, so tspDate
                        // is filled in even when the token later fails a validity check.
                        signDate = tsToken.getTimeStampInfo().getGenTime();
                        signerInfo.setTspDate(df.format(signDate));
                        TSPUtil.validateTimeStampToken(tsToken, signer.getSignature(), BundleProvider.KALKAN.getProvider());
                        signerInfo.setTspVerificationResult(new VerificationResult(true));
                    } catch (NoSuchAlgorithmException | IOException | CertStoreException | CMSException | NoSuchProviderException e) {
                        BundleLog.LOG.error(e.getMessage(), e);
                        throw new ClientException(getMessage("cms.process.exception"));
                    } catch (CertificateExpiredException | CertificateNotYetValidException | ProviderUtilException | TSPException e) {
                        BundleLog.LOG.error(e.getMessage(), e);
                        signerInfo.setTspVerificationResult(new VerificationResult(false, getMessage("tsp.verification.error")));
                    }
                } else {
                    signerInfo.setTspVerificationResult(new VerificationResult(false, getMessage("tsp.notFound")));
                }

                // проверка сертификата
                VerificationResult certVR = verifyCert(cert, false, signDate);

                // Falling back to now affects only the revocation comparison below. Without a
                // timestamp, any revocation before the current moment counts as revoked.
                signDate = signDate == null ? new Date() : signDate;

                // OCSP is queried only when the path check already passed.
                if (certVR.isValid()) {
                    try {
                        KNCAOCSPChecker checker = new KNCAOCSPChecker(getCaCertsMap());
                        checker.check(cert);
                    } catch (CertPathValidatorException certPathValidatorException) {
                        // The path result is kept so that a revocation after signing time can
                        // restore it. Any cause that is not a KalkanException, or any code not
                        // listed, leaves the generic "ocsp.exception" result.
                        VerificationResult pathVR = certVR;
                        certVR = new VerificationResult(false, getMessage("ocsp.exception"));
                        if (certPathValidatorException.getCause() instanceof KalkanException) {
                            KalkanException ke = (KalkanException) certPathValidatorException.getCause();
                            if (ke.getErrorCode().equals(OCSPCode.STATUS_REVOKED)) {
                                Date revokeDate = (Date) ke.get("time");
                                // Example: the timestamp says time T. A revocation at R before T
                                // yields "ocsp.revoked". A revocation at R after T restores the
                                // earlier valid path result, so the signature remains acceptable.
                                if (revokeDate.before(signDate)) {
                                    certVR = new VerificationResult(false, getMessage("ocsp.revoked"));
                                } else {
                                    certVR = pathVR;
                                }
                            }
                            if (ke.getErrorCode().equals(OCSPCode.STATUS_UNKNOWN)) {
                                certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.unknown"));
                            }
                            if (ke.getErrorCode().equals(OCSPCode.NONCES_NOT_EQUAL)) {
                                certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.nonces"));
                            }
                            if (ke.getErrorCode().equals(OCSPCode.OCSP_RESP_NOT_VERIFIED)) {
                                certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.not_verified"));
                            }
                            // These three update and period codes map to the same generic message
                            // as the default above.
                            if (ke.getErrorCode().equals(OCSPCode.THIS_UPDATE_NOT_SATISFIED)
                                    || ke.getErrorCode().equals(OCSPCode.NEXT_UPDATE_NOT_SATISFIED)
                                    || ke.getErrorCode().equals(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED)) {
                                certVR = new VerificationResult(false, getMessage("ocsp.exception"));
                            }
                        }
                    }
                }
                signerInfo.setCertificateVerificationResult(certVR);

                try {
                    // The boolean from verify becomes the signature result.
                    signerInfo.setSignatureVerificationResult(new VerificationResult(signer.verify(cert, BundleProvider.KALKAN.getProvider().getName())));
                } catch (CertificateNotYetValidException | CertificateExpiredException certDateException) {
                    BundleLog.LOG.error(certDateException.getMessage(), certDateException);
                    signerInfo.setSignatureVerificationResult(new VerificationResult(false, getMessage("sign.validity.cert.invalid")));
                } catch (NoSuchProviderException | NoSuchAlgorithmException | CMSException e) {
                    BundleLog.LOG.error(e.getMessage(), e);
                    throw new ClientException(getMessage("cms.process.exception"));
                }
            } else {
                // With no matching embedded certificate, only the certificate result is set for
                // this signer.
                signerInfo.setCertificateVerificationResult(new VerificationResult(false, getMessage("cms.cert.404")));
            }

            // A signer is valid only if all three results are valid. Example: the signature and
            // certificate are valid but there is no timestamp ("tsp.notFound"), so validSignature
            // is false.
            signerInfo.setValidSignature(
                    signerInfo.getSignatureVerificationResult().isValid() &&
                            signerInfo.getCertificateVerificationResult().isValid() &&
                            signerInfo.getTspVerificationResult().isValid());
            signerInfos.add(signerInfo);
        }
        return signerInfos;
    }

    /**
     * Checks, in order, that the certificate type includes SIGNATURE, that a PKIX path builds
     * against the bundled CA list (optionally with OCSP and at checkDate), and that neither
     * excluded extended key usage is present. Expected failures return an invalid
     * VerificationResult with a message. Any other exception becomes ClientException with
     * "cert.process.exception". Both callers in this class pass ocsp as false.
     */
    private VerificationResult verifyCert(X509Certificate cert, boolean ocsp, Date checkDate) throws ClientException {
        try {
            // A certificate whose type lacks SIGNATURE is rejected before any chain building.
            if (!X509Util.getKNCACertificateType(cert).contains(KNCACertificateType.SIGNATURE))
                return new VerificationResult(false, getMessage("error.certificate.type"));

            try {
                PKIXUtil pkixUtil = new PKIXUtil(cert, getCaCertList());
                if (ocsp) {
                    pkixUtil = pkixUtil.withOCSP();
                }
                if (checkDate != null) {
                    pkixUtil.withDate(checkDate);
                }
                pkixUtil.validate();
            } catch (ProviderUtilException providerUtilException) {
                BundleLog.LOG.error(providerUtilException.getMessage(), providerUtilException);
                // Walks the chain ProviderUtilException → CertPathBuilderException →
                // ExtCertPathValidatorException → specific cause, and returns on the first match.
                // An expired or not-yet-valid certificate, an OCSP status, or an
                // InvalidKeyException each gets its own localized message.
                if (providerUtilException.getCause() != null && providerUtilException.getCause() instanceof CertPathBuilderException) {
                    CertPathBuilderException e = (CertPathBuilderException)providerUtilException.getCause();
                    if (e.getCause() != null && e.getCause() instanceof ExtCertPathValidatorException) {
                        ExtCertPathValidatorException ee = (ExtCertPathValidatorException) e.getCause();
                        if (ee.getCause() != null && ee.getCause() instanceof CertificateExpiredException) {
                            return new VerificationResult(false, getMessage("cert.expired"));
                        }
                        if (ee.getCause() != null && ee.getCause() instanceof CertificateNotYetValidException) {
                            return new VerificationResult(false, getMessage("cert.not_yet_valid"));
                        }
                        if (ee.getCause() != null && ee.getCause() instanceof CertPathValidatorException) {
                            CertPathValidatorException eee = (CertPathValidatorException) ee.getCause();
                            if (eee.getCause() != null && eee.getCause() instanceof KalkanException) {
                                KalkanException ke = (KalkanException) eee.getCause();
                                if (ke.getErrorCode().equals(OCSPCode.STATUS_REVOKED)) {
                                    return new VerificationResult(false, getMessage("ocsp.revoked"));
                                }
                                if (ke.getErrorCode().equals(OCSPCode.STATUS_UNKNOWN)) {
                                    return new VerificationResult(false, getMessage("error.certificate.ocsp.unknown"));
                                }
                                if (ke.getErrorCode().equals(OCSPCode.NONCES_NOT_EQUAL)) {
                                    return new VerificationResult(false, getMessage("error.certificate.ocsp.nonces"));
                                }
                                if (ke.getErrorCode().equals(OCSPCode.OCSP_RESP_NOT_VERIFIED)) {
                                    return new VerificationResult(false, getMessage("error.certificate.ocsp.not_verified"));
                                }
                                if (ke.getErrorCode().equals(OCSPCode.THIS_UPDATE_NOT_SATISFIED)
                                        || ke.getErrorCode().equals(OCSPCode.NEXT_UPDATE_NOT_SATISFIED)
                                        || ke.getErrorCode().equals(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED)) {
                                    return new VerificationResult(false, getMessage("ocsp.exception"));
                                }
                            }
                        }
                        // An InvalidKeyException at this depth is reported as a CA problem, the
                        // same message used for a missing issuer below.
                        if (ee.getCause() != null && ee.getCause() instanceof InvalidKeyException) {
                            return new VerificationResult(false, getMessage("error.certificate.ca"));
                        }
                    }


                }
                // When no nested cause matched, a missing issuer gets a localized message. Any
                // other code is returned as its raw enum text, not localized.
                if (providerUtilException.getCode().equals(ProviderUtilExceptionCode.ISSUER_CERT_NOT_FOUND)) {
                    return new VerificationResult(false, getMessage("error.certificate.ca"));
                }
                return new VerificationResult(false, providerUtilException.getCode().toString());
            }

            // Even a certificate that passes the path check is rejected if it carries either of
            // these two extended key usage OIDs.
            if (X509Util.containsExtKeyUsage(cert, "1.2.398.5.19.1.2.2.1.2") ||
                    X509Util.containsExtKeyUsage(cert, "1.2.398.5.19.1.2.2.1"))
                return new VerificationResult(false, getMessage("cert.verification.error"));

            return new VerificationResult(true);
        } catch (Exception exception) {
            BundleLog.LOG.error(exception.getMessage(), exception);
            throw new ClientException(getMessage("cert.process.exception"));
        }
    }

    /**
     * Follows getCause recursively and returns the deepest throwable. A throwable with no cause is
     * returned as is.
     */
    private Throwable getMainException(Throwable throwable) {
        Throwable cause = throwable.getCause();
        return cause != null ? getMainException(cause) : throwable;
    }

    /**
     * storageName is the storage name passed to signFileBytes. It is checked for
     * emptiness here as well as being checked for blankness by the caller.
     */
    private String sign(byte[] fileBytes, String storageName) throws Exception {
        if (storageName == null || storageName.isEmpty()) {
            throw new ClientException(getMessage("invalid.param"));
        }
        // May show a JavaFX dialog and blocks until the storage is opened or has failed.
        StorageInfo storageInfo = getStorageInfo(storageName);

        // Only entries whose certificate is of SIGNATURE type are returned. An empty map means
        // there is no usable signing key.
        Map<String, KeyStoreEntry> keyStoreEntries = KeyStoreUtil.getKeyStoreEntries(storageInfo.getStorage(), storageInfo.getContainer(), KNCACertificateType.SIGNATURE, storageInfo.getPassword(), BundleProvider.KALKAN.getProvider());
        if (keyStoreEntries.size() <= 0) {
            throw new ClientException(getMessage("keyNotFound"));
        }

        String alias = null;
        // With several keys the user picks one, and a cancelled dialog gives null. With exactly
        // one key, the loop leaves alias set to that only key.
        if (keyStoreEntries.size() > 1) {
            alias = showKeyChooser(keyStoreEntries.entrySet());
        } else {
            Iterator<String> keyIterator = keyStoreEntries.keySet().iterator();
            while (keyIterator.hasNext()) {
                alias = keyIterator.next();
            }
        }

        if (alias != null) {
            // The signing certificate is checked, including OCSP, before signing, so an invalid or
            // revoked key throws ClientException and no signature is produced.
            checkCert(keyStoreEntries.get(alias).getX509Certificate());

            CMSSignedData cmsSignedData = createCAdES(storageInfo.getKeyStore(), alias, storageInfo.getPassword(), fileBytes);

            return saveFile(cmsSignedData);
        } else {
            // A null alias means no key was chosen, which is reported as a cancelled action.
            throw new ClientException(getMessage("action.canceled"));
        }
    }

    /**
     * A hardware token with no containers is rejected before any dialog opens. The storage is then
     * filled in on the JavaFX thread while this thread waits. If no keystore is set afterwards,
     * the method fails. The same JavaFX-thread rule as showKeyChooser applies.
     */
    private StorageInfo getStorageInfo(String name) throws ClientException {
        StorageInfo storageInfo = new StorageInfo(name);

        if (storageInfo.getStorage().isToken() && storageInfo.getContainers().size() == 0) {
            throw new ClientException("Носитель не обнаружен");
        }

        CountDownLatch readyLatch = new CountDownLatch(1);
        Platform.runLater(() -> {
            javaFXThread.fillStorageInfo(storageInfo);
            readyLatch.countDown();
        });
        try {
            // If interrupted, the method moves on to the keystore null check without waiting for
            // the dialog.
            readyLatch.await();
        } catch (InterruptedException e) {
        }
        if (storageInfo.getKeyStore() == null) {
            throw new ClientException("Не удалось открыть хранилище");
        }
        return storageInfo;
    }

    /**
     * Applies the same OCSP code mapping as verifyCMSResult, but with no signing time. Here any
     * revocation rejects the certificate, and the path is checked without withDate. An invalid
     * result is thrown as ClientException carrying its message.
     */
    private void checkCert(X509Certificate cert) throws ClientException {
        VerificationResult certVR = verifyCert(cert, false, null);

        if (certVR.isValid()) {
            try {
                KNCAOCSPChecker checker = new KNCAOCSPChecker(getCaCertsMap());
                checker.check(cert);
            } catch (CertPathValidatorException e) {
                certVR = new VerificationResult(false, getMessage("ocsp.exception"));
                if (e.getCause() instanceof KalkanException) {
                    KalkanException ke = (KalkanException) e.getCause();
                    if (ke.getErrorCode().equals(OCSPCode.STATUS_REVOKED)) {
                        certVR = new VerificationResult(false, getMessage("ocsp.revoked"));
                    }
                    if (ke.getErrorCode().equals(OCSPCode.STATUS_UNKNOWN)) {
                        certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.unknown"));
                    }
                    if (ke.getErrorCode().equals(OCSPCode.NONCES_NOT_EQUAL)) {
                        certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.nonces"));
                    }
                    if (ke.getErrorCode().equals(OCSPCode.OCSP_RESP_NOT_VERIFIED)) {
                        certVR = new VerificationResult(false, getMessage("error.certificate.ocsp.not_verified"));
                    }
                    if (ke.getErrorCode().equals(OCSPCode.THIS_UPDATE_NOT_SATISFIED)
                            || ke.getErrorCode().equals(OCSPCode.NEXT_UPDATE_NOT_SATISFIED)
                            || ke.getErrorCode().equals(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED)) {
                        certVR = new VerificationResult(false, getMessage("ocsp.exception"));
                    }
                }
            }
        }
        if (!certVR.isValid()) {
            throw new ClientException(certVR.getMessage());
        }
    }

    /**
     * Returns the encoded CMS structure as Base64. Any encoding failure becomes the localized
     * "file.ioException" message.
     */
    private String saveFile(CMSSignedData cmsSignedData) throws ClientException {
        try {
            return Base64.getEncoder().encodeToString(cmsSignedData.getEncoded());
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            throw new ClientException(getMessage("file.ioException"));
        }
    }

    /**
     * First builds a CAdES signature with the key stored under the alias, then passes it to
     * applyCAdEST with a timestamp profile. That profile uses SHA-256, the GET request method and
     * the TSA_RSA policy. ProviderUtilException becomes ClientException carrying the error code
     * name. Other exceptions propagate to signFileBytes's generic handler.
     */
    private CMSSignedData createCAdES(KeyStore keyStore, String alias, char[] password, byte[] fileBytes) throws Exception {
        try {
            SigningEntity signingEntity = KeyStoreUtil.getSigningEntity(keyStore, alias, password);

            CMSSignedData cmsSignedData = CMSUtil.createCAdES(signingEntity, fileBytes, true, BundleProvider.KALKAN.getProvider());

            // timestamp profile
            TSAProfile tsaProfile = new TSAProfile();
            tsaProfile.setHashAlgorithm(KalkanHashAlgorithm.HASH_SHA256);
            tsaProfile.setRequestMethod(KNCAServiceRequestMethod.GET);
            tsaProfile.setTsaPolicy(TSAPolicy.TSA_RSA);

            return CMSUtil.applyCAdEST(cmsSignedData, signingEntity, tsaProfile, BundleProvider.KALKAN.getProvider());
        } catch (ProviderUtilException e) {
            BundleLog.LOG.error(e.getMessage(), e);
            throw new ClientException("Ошибка. Код: " + e.getCode().name());
        }
    }

    /**
     * Strips trailing ".cms" suffixes repeatedly, so "a.txt.cms.cms" becomes "a.txt". A name
     * without the suffix is returned unchanged, and null throws NullPointerException.
     */
    private String getOriginalFileName(String fileName) {
        if (fileName.endsWith(".cms")) {
            fileName = fileName.substring(0, fileName.length() - ".cms".length());
            return getOriginalFileName(fileName);
        } else {
            return fileName;
        }
    }


    /**
     * Looks up the bundle on every call with the current locale. A missing key throws
     * MissingResourceException.
     */
    public String getMessage(String key) {
        return ResourceBundle.getBundle("i18n/UILanguage", locale).getString(key);
    }

    /**
     * org.json wraps bean-like objects into a JSONObject built from their getters. Strings,
     * collections and arrays wrap to other types and would fail this cast.
     */
    public String getJson(Object o) {
        JSONObject message = (JSONObject) JSONObject.wrap(o);
        return message.toString();
    }

    /**
     * Fills SignerInfo from the subject DN's RDN values and the certificate's extended key usage,
     * serial number and validity dates. Organization fields are read only for certificates not
     * marked as personal.
     */
    private void fillFromCert(SignerInfo signerInfo, X509Certificate cert) {
        X509Name x509Name = new X509Name(cert.getSubjectDN().getName());

        // RDN_MAP_WITH_ARRAY_VALUES contains all values but it contains values as array
        Map<String, String[]> mapRdnOidValue = X509Util.getRDNMapWithArrayValues(x509Name);
        String[] valuesArray = mapRdnOidValue.get(X509Name.SERIALNUMBER.getId());
        if (valuesArray != null) {
            if (valuesArray.length > 0) {
                // Uses the first SERIALNUMBER value with its first three characters dropped, for
                // example "ABC123456789012" becomes "123456789012".
                signerInfo.setIin(valuesArray[0].substring(3));
            }
        }
        valuesArray = mapRdnOidValue.get(X509Name.CN.getId());
        if (valuesArray != null) {
            if (valuesArray.length > 0) {
                signerInfo.setName(valuesArray[0].trim());
            }
        }
        // The given name is appended to the common name with a space, so CN "A B" and GIVENNAME
        // "C" give the name "A B C". With no CN, the given name alone is used.
        valuesArray = mapRdnOidValue.get(X509Name.GIVENNAME.getId());
        if (valuesArray != null) {
            if (valuesArray.length > 0) {
                if (signerInfo.getName() != null) {
                    signerInfo.setName(signerInfo.getName() + " " + valuesArray[0]);
                } else {
                    signerInfo.setName(valuesArray[0]);
                }
            }
        }

        try {
            // If the extension cannot be parsed, the error is only logged and isPersonCertificate
            // keeps whatever SignerInfo already holds.
            signerInfo.setPersonCertificate(X509Util.containsExtKeyUsage(cert, "1.2.398.3.3.4.1.1"));
        } catch (CertificateParsingException e) {
            BundleLog.LOG.error(e.getMessage(), e);
        }
        if (!signerInfo.isPersonCertificate()) {
            // if this is organizational certificate
            valuesArray = mapRdnOidValue.get(X509Name.OU.getId());
            if (valuesArray != null) {
                for (String value : valuesArray) {
                    // Only OU values that contain "BIN" or "bin" and are exactly 15 characters
                    // long qualify. The first three characters are dropped, so "BIN123456789012"
                    // becomes "123456789012". If several values match, the last one wins.
                    if ((value.contains("BIN") || value.contains("bin")) && value.length() == 15) {
                        signerInfo.setBin(value.substring(3));
                    }
                }
            }
            valuesArray = mapRdnOidValue.get(X509Name.O.getId());
            if (valuesArray != null) {
                if (valuesArray.length > 0) {
                    signerInfo.setOrganizationName(valuesArray[0]);
                }
            }
        }
        // BigInteger.toString(16) gives lowercase hex without leading zeros, for example 255
        // becomes "ff".
        signerInfo.setSerialNumber(cert.getSerialNumber().toString(16));
        // Stored as one string, "notBefore - notAfter", with both dates in df's format.
        signerInfo.setCertificateValidityPeriod(df.format(cert.getNotBefore()) + " - " + df.format(cert.getNotAfter()));
    }

    /**
     * Loads every certificate entry from the bundled JKS resource, using the Kalkan provider, on
     * the first call only. Aliases without a certificate are skipped. Any failure, including a
     * missing resource, is logged and leaves the list partly filled or empty.
     */
    private Collection<X509Certificate> getCaCertList() {
        if(caCertList == null) {
            caCertList = new ArrayList<>();
            char[] pwd = "knca".toCharArray();
            try (InputStream in = CMSSignUtil.class.getResource("/cacerts.jks").openStream()) {
                KeyStore store = KeyStore.getInstance("JKS", BundleProvider.KALKAN.getProvider());
                store.load(in, pwd);
                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate)store.getCertificate(alias);
                    if (cert != null) {
                        caCertList.add(cert);
                    }
                }
            } catch (Exception e) {
                BundleLog.LOG.error(e.getMessage(), e);
            }
        }
        return caCertList;
    }

    /**
     * Built once from getCaCertList. If that list is empty at the time, the map stays empty for
     * the life of this instance.
     */
    private Map<X500Principal, X509Certificate> getCaCertsMap() {
        if(caCertsMap == null) {
            caCertsMap = new HashMap<>();
            for (X509Certificate caCert : getCaCertList()) {
                caCertsMap.put(caCert.getSubjectX500Principal(), caCert);
            }
        }
        return caCertsMap;
    }
}
