/*
 * Checks the revocation status of end-entity certificates over OCSP as a PKIX path checker that
 * runs only in reverse direction. For each certificate, check looks up its issuer in the supplied
 * CA map and takes the responder URL from a system property or from the certificate's Authority
 * Information Access. It builds a request with an optional nonce and sends it by GET or POST. It
 * then validates the answer in order: nonce echo, responder certificate and signature, certificate
 * ID, time window and status. The last parsed basic response is kept for callers, and failures
 * surface as a CertPathValidatorException.
 */
package kz.valrinix.qoltanba;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.AccessDescription;
import kz.gov.pki.kalkan.asn1.x509.AuthorityInformationAccess;
import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.asn1.x509.X509Extension;
import kz.gov.pki.kalkan.asn1.x509.X509Extensions;
import kz.gov.pki.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.kalkan.ocsp.BasicOCSPResp;
import kz.gov.pki.kalkan.ocsp.CertificateID;
import kz.gov.pki.kalkan.ocsp.OCSPException;
import kz.gov.pki.kalkan.ocsp.OCSPReq;
import kz.gov.pki.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.pki.kalkan.ocsp.OCSPResp;
import kz.gov.pki.kalkan.ocsp.RevokedStatus;
import kz.gov.pki.kalkan.ocsp.SingleResp;
import kz.gov.pki.kalkan.ocsp.UnknownStatus;
import kz.gov.pki.kalkan.util.encoders.Base64;

public class KNCAOCSPChecker extends PKIXCertPathChecker {
	
	/**
	 * Connect and read timeout for the responder, in milliseconds (5000 ms).
	 */
	private static final int TIMEOUT = 5*1000;
	
	public static final String OCSP_ALLOWED_PERIOD_PROP = "knca.ocsp.allowedperiod";
	
	public static final String OCSP_RESPONDER_URL_PROP = "knca.ocspresponderURL";
		
	/**
	 * Clock tolerance in milliseconds applied to thisUpdate and nextUpdate; read once when the
	 * class loads.
	 */
	private static int allowedPeriod;

	static {
		// The default of 300000 ms (five minutes) stays in effect when the property is absent or
		// not an integer.
		Integer allowedPeriodPropValue = 300000;
		try {
			allowedPeriodPropValue = Integer.valueOf(
				System.getProperty(OCSP_ALLOWED_PERIOD_PROP, allowedPeriodPropValue.toString()));
		} catch (NumberFormatException nfe) {
			//ignored
		}
		// Values are capped at one hour: a property of 7200000 becomes 3600000, while 60000 is
		// kept as is.
		allowedPeriod = allowedPeriodPropValue.intValue() >= 3600000? 3600000: allowedPeriodPropValue.intValue();
	}

	/**
	 * Keys under which a revocation's time and reason are attached to the STATUS_REVOKED
	 * exception.
	 */
	public static final String REV_TIME = "time";
	public static final String REV_REASON = "reason";
	
	/**
	 * Trusted CA certificates keyed by subject; used to find the target's issuer and the
	 * responder's issuer, and as the pool for building the responder chain.
	 */
	private Map<X500Principal, X509Certificate> caCertsMap;
	
	/**
	 * When non-null, sent in each request, and the response must then echo exactly these bytes.
	 */
	private byte[] nonce;
	
	/**
	 * Only the exact string POST selects POST; any other value, including null, sends a GET
	 * request.
	 */
	private String httpMethod;

	/**
	 * Assigned right after parsing, before the nonce and signature checks, so it is set even when
	 * check throws later.
	 */
	private BasicOCSPResp basicOCSPResponse;

	private String hashAlgOid;
	private String provider;

	public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCertsMap) {
		// Defaults: SHA-1 certificate ID hashing, GET transport, no nonce and the KALKAN provider.
		this(caCertsMap, CertificateID.HASH_SHA1, "GET", null, "KALKAN");
	}

	public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCertsMap, String hashAlgOid, String httpMethod, byte[] nonce, String provider) {
		// A null map becomes an empty one, so every end-entity check then fails with
		// TARGET_CERT_ISSUER_NOT_FOUND.
		this.caCertsMap = caCertsMap == null? Collections.<X500Principal, X509Certificate>emptyMap(): caCertsMap;
		this.httpMethod = httpMethod;
		this.nonce = nonce;
		this.hashAlgOid = hashAlgOid == null? CertificateID.HASH_SHA1: hashAlgOid;
		this.provider = provider == null? "KALKAN": provider;
	}
	
	@Override
	public void init(boolean forward) throws CertPathValidatorException {
		// Certificates must arrive from the trust anchor toward the target; forward mode is
		// rejected outright.
		if(forward)
			throw new CertPathValidatorException("Forward checking not supported");
	}

	@Override
	public boolean isForwardCheckingSupported() {
		return false;
	}

	@Override
	public Set<String> getSupportedExtensions() {
		return Collections.emptySet();
	}

	@Override
	public void check(Certificate certificate,
			Collection<String> unresolvedCritExts) throws CertPathValidatorException {
		X509Certificate targetCert = (X509Certificate)certificate;
		// A basic constraints value of zero or more marks a CA certificate; those are skipped, so
		// only end-entity certificates trigger an OCSP query.
		if(targetCert.getBasicConstraints() >= 0) {
			return;
		}
		// The system property takes precedence over the URL in the certificate's AIA extension.
		String ocspUrlStr = System.getProperty(OCSP_RESPONDER_URL_PROP);
		try {
			//ищем издателя в переданном списке доверенных CA
			X509Certificate issuerCert = caCertsMap.get(targetCert.getIssuerX500Principal());
			if(issuerCert == null) {
				throw new KalkanException(OCSPCode.TARGET_CERT_ISSUER_NOT_FOUND);
			}
			if(ocspUrlStr == null) {
				ocspUrlStr = getOCSPAccessLocation(targetCert);
			}
			if(ocspUrlStr == null) {
				throw new KalkanException(OCSPCode.OCSP_URL_NOT_DEFINED);
			}
			//генерируем запрос
			OCSPReq ocspReq = generateOCSPRequest(targetCert.getSerialNumber(), issuerCert);
			byte[] ocspReqBytes = ocspReq.getEncoded();
			// отправляем запрос
			OCSPResp ocspResp = sendOCSPRequest(ocspUrlStr, ocspReqBytes);

			// Response status 0 means successful; any other status is reported with its numeric
			// value.
			if(ocspResp.getStatus() != 0) {
				throw new KalkanException(OCSPCode.OCSP_RESP_NOT_SUCCESSFUL).set("status", ocspResp.getStatus());
			}
			BasicOCSPResp basicOCSPResp = (BasicOCSPResp)ocspResp.getResponseObject();
			this.basicOCSPResponse = basicOCSPResp;
			//проверка nonce
			if(nonce != null) {
				// getExtensionValue returns the extension wrapped in an OCTET STRING; unwrapping
				// it yields the inner OCTET STRING that generateOCSPRequest built around the
				// nonce, so two decoding rounds reach the raw nonce bytes.
				byte[] respNonceExt = basicOCSPResp.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
				//вытаскиваем внутреннее значение
				ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
				DERObject derObj = asn1In.readObject();
				asn1In.close();
				byte[] extV = DEROctetString.getInstance(derObj).getOctets();
				asn1In = new ASN1InputStream(extV);
				derObj = asn1In.readObject();
				asn1In.close();
				if(!Arrays.equals(nonce, DEROctetString.getInstance(derObj).getOctets())) {
					throw new KalkanException(OCSPCode.NONCES_NOT_EQUAL);
				}
			}

			//проверка сертификатов OCSP-ответчика и подписи ответа
			//ответ без сертификатов ответчика должен быть подписан издателем
			if(basicOCSPResp.getCerts(provider).length == 0 && !basicOCSPResp.verify(issuerCert.getPublicKey(), provider)) {
				throw new KalkanException(OCSPCode.OCSP_RESP_NOT_VERIFIED);
			}
			for(int i = 0; i < basicOCSPResp.getCerts(provider).length; i++) {
				X509Certificate ocspCert = basicOCSPResp.getCerts(provider)[i];
				checkOCSPCert(ocspCert);
				if(!basicOCSPResp.verify(ocspCert.getPublicKey(), provider)) {
					throw new KalkanException(OCSPCode.OCSP_RESP_NOT_VERIFIED);
				}
			}
			//проверка идентификаторов и статусов сертификата
			for(int i = 0; i < basicOCSPResp.getResponses().length; i++) {
				SingleResp singleResp = basicOCSPResp.getResponses()[i];
				// Each single response must refer to the one certificate ID that was sent, which
				// rejects answers about other certificates.
				if(!singleResp.getCertID().equals(ocspReq.getRequestList()[0].getCertID())) {
					throw new KalkanException(OCSPCode.CERTID_NOT_EQUAL);
				}
				//проверка времени ответа с допуском allowedPeriod
				long now = System.currentTimeMillis();
				// Example with the default 300000 ms: a thisUpdate 200000 ms ahead of the local
				// clock passes, while one 400000 ms ahead fails.
				if(singleResp.getThisUpdate().getTime() > now + allowedPeriod) {
					throw new KalkanException(OCSPCode.THIS_UPDATE_NOT_SATISFIED);
				}
				// An expired nextUpdate is still accepted while it lies within allowedPeriod in
				// the past.
				if(singleResp.getNextUpdate() != null && singleResp.getNextUpdate().getTime() < now - allowedPeriod) {
					throw new KalkanException(OCSPCode.NEXT_UPDATE_NOT_SATISFIED);
				}
				// Without nextUpdate the response counts as fresh only if thisUpdate is no older
				// than allowedPeriod.
				if(singleResp.getNextUpdate() == null && singleResp.getThisUpdate().getTime() < now - allowedPeriod) {
					throw new KalkanException(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED);
				}
				Object status = singleResp.getCertStatus();
				// A null status is the good status and passes; revoked and unknown statuses abort
				// the check.
				if(status != null) {
					if(status instanceof RevokedStatus) {
						RevokedStatus rev = (RevokedStatus)status;
						// Reason 0 is reported when the response carries no revocation reason.
						int reason = rev.hasRevocationReason()? rev.getRevocationReason():
								0;
						throw new KalkanException(OCSPCode.STATUS_REVOKED)
								.set(REV_TIME, rev.getRevocationTime())
								.set(REV_REASON, reason);
						
					}
					if(status instanceof UnknownStatus) {
						throw new KalkanException(OCSPCode.STATUS_UNKNOWN);
					}
				}
			}

		} catch (Exception e) {
			// Failures, including KalkanException with its OCSP code, are wrapped so the path
			// validator sees one exception type.
			throw new CertPathValidatorException(e);
		}
	}

	/**
	 * A responder certificate passes only if its issuer is in the map, a PKIX path with the
	 * OCSP-signing usage builds up to the top of that issuer's chain, and it carries the OCSP
	 * no-check extension.
	 */
	private void checkOCSPCert(X509Certificate ocspCert) throws KalkanException {
		X509Certificate trustedCert = caCertsMap.get(ocspCert.getIssuerX500Principal());		
		if(trustedCert == null) {
			throw new KalkanException(OCSPCode.OCSP_CERT_ISSUER_NOT_FOUND);
		}
		int i = 0;
		// Walks issuer links upward through the map to find the root; the loop runs at most as
		// many times as the map has entries, so an issuer cycle cannot loop forever.
		for(; i < caCertsMap.size(); i++) {
			//если нашли селф-сигн цепочки - выходим
			if(trustedCert.getIssuerX500Principal().equals(trustedCert.getSubjectX500Principal())) {
				break;
			}
			X509Certificate topTrustedCert = caCertsMap.get(trustedCert.getIssuerX500Principal());
			// If the chain breaks, the highest certificate reached serves as the trust anchor.
			if(topTrustedCert == null) {
				//у проверяемого серта нет в списке выдавшего - обрыв цепочки
				break;
			}
			trustedCert = topTrustedCert;
		}
		// добываем узел доверия
		Set<TrustAnchor> trustedAnchors = new HashSet<TrustAnchor>();
		trustedAnchors.add(new TrustAnchor(trustedCert, null));
		
		// The store holds all CA certificates plus the responder certificate, so the builder can
		// find intermediates.
		List<Certificate> chainList  = new ArrayList<Certificate>(caCertsMap.values());
		chainList.add(ocspCert);
		
		// инициализируем колекционное хранилище из списка
		CollectionCertStoreParameters certStoreParams = 
			new CollectionCertStoreParameters(chainList);
		try {
			// получаем хранилище из ранее созданных параметров
			CertStore certStore = CertStore.getInstance("Collection", certStoreParams, provider);
			// отбираем сертификаты для валидации
			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(ocspCert);
			
			Set<String> extKeyUsageSet = new HashSet<String>(); 
			extKeyUsageSet.add(KeyPurposeId.id_kp_OCSPSigning.getId());   
			// The builder accepts the responder certificate only if its extended key usage lists
			// OCSP signing.
			selector.setExtendedKeyUsage(extKeyUsageSet);
			
			// получаем builder
			CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", provider);
		    PKIXBuilderParameters builderParams = new PKIXBuilderParameters(trustedAnchors, selector);
		    //задаем коллекционное хранилище из которого будут браться сертификаты для создания цепи
		    builderParams.setSigProvider(provider);
		    builderParams.addCertStore(certStore);
		    //отключаем online OCSP проверку
		    builderParams.setRevocationEnabled(false);
		    //выполняем валидацию
		    certPathBuilder.build(builderParams);
		} catch(Exception e) {
			throw new KalkanException(e, OCSPCode.OCSP_CERT_NOT_VALIDATED);
		}
		// Because the path is built without revocation checking, the responder certificate must
		// carry id-pkix-ocsp-nocheck.
		if(ocspCert.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()) == null) {
			throw new KalkanException(OCSPCode.NOCHECK_EXT_NOT_FOUND);
		}

	}
	
	/**
	 * Only HTTP 200 with a Content-Type exactly equal to application/ocsp-response is parsed;
	 * anything else throws OCSPException. Streams and the connection are closed in finally, and
	 * close errors are only printed to standard error.
	 */
	private OCSPResp sendOCSPRequest(String ocspUrlStr, byte[] ocspReqBytes)
			throws IOException, OCSPException {
		HttpURLConnection con = null;
		InputStream in = null;
		OutputStream os = null;
		OCSPResp ocspResp = null;
		try {
			if("POST".equals(httpMethod)) {
				//Post create an HTTP or HTTPS connection depending on the url being opened
				URL ocspUrl = new URL(ocspUrlStr);
				con = (HttpURLConnection) ocspUrl.openConnection();
				//set connection timeout
				con.setConnectTimeout(TIMEOUT);
				con.setReadTimeout(TIMEOUT);
				//set some connection parameters
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "application/ocsp-request");
				//now we can write the ocsprequest into output stream
				os = con.getOutputStream();
				os.write(ocspReqBytes);
			} else {
				//Get
				//configuring OCSP URL 
				if(ocspUrlStr.endsWith("/")) {
					URL ocspUrl = new URL(ocspUrlStr + URLEncoder.encode(Base64.encodeStr(ocspReqBytes), "UTF-8"));
					con = (HttpURLConnection) ocspUrl.openConnection();
				} else {
					URL ocspUrl = new URL(ocspUrlStr + "/" + URLEncoder.encode(Base64.encodeStr(ocspReqBytes), "UTF-8"));
					con = (HttpURLConnection) ocspUrl.openConnection();
				}
			}
			
			// getResponseCode sends the request in both modes; in POST mode the body has already
			// been written at this point.
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OCSPException("HTTP error code: "+con.getResponseCode());
			}

			if(!"application/ocsp-response".equals(con.getContentType())) {
				throw new OCSPException("Wrong content-type: "+con.getContentType());
			}
			in = con.getInputStream();
			ocspResp = new OCSPResp(in);
			
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (IOException inCloseException) {
					System.err.println("[KNCAOCSPChecker] Error closing instream: " + 
							inCloseException.getMessage());
				}
			}
			if(os != null) {
				try {
					os.close();
				} catch (IOException osCloseException) {
					System.err.println("[KNCAOCSPChecker] Error closing outstream: " + 
							osCloseException.getMessage());
				}
			}
			if(con != null) {
				con.disconnect();
			}
		}
		return ocspResp;
	}
	
	/**
	 * Throws when the AIA extension is absent and returns null when it has no OCSP entry; with
	 * several OCSP entries the last one wins.
	 */
	private String getOCSPAccessLocation(X509Certificate targetCert) throws IOException, KalkanException {
		String ret = null;
		byte[] authInfoAccessExt = targetCert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		if(authInfoAccessExt == null) {
			throw new KalkanException(OCSPCode.AUTH_INFO_ACCESS_NOT_FOUND);
		}
		// The extension value arrives wrapped in an OCTET STRING whose contents are the
		// AuthorityInformationAccess sequence, hence two decoding steps.
		ASN1InputStream asn1In = new ASN1InputStream(authInfoAccessExt);
		DEROctetString octetString = (DEROctetString)asn1In.readObject();
		asn1In.close();
		asn1In = new ASN1InputStream(octetString.getOctets());
		DERObject derObj = asn1In.readObject();
		asn1In.close();
		AuthorityInformationAccess authInfoAccess = AuthorityInformationAccess.getInstance(derObj);
		AccessDescription[] accessDescriptions = authInfoAccess.getAccessDescriptions();
		for(int i = 0; i < accessDescriptions.length; i++) {
			if(accessDescriptions[i].getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod)) {
				ret = accessDescriptions[i].getAccessLocation().getName().toString();
			}
		}
		return  ret;
	}
	
	/**
	 * Builds a single-certificate request whose ID hashes the issuer with hashAlgOid and carries
	 * the target serial; check compares every response ID against this one entry.
	 */
	private OCSPReq generateOCSPRequest(BigInteger serialNumber, X509Certificate issuerCert) throws OCSPException {
			//задаем алгоритм хэширования и генерируем запрос
			OCSPReqGenerator gen = new OCSPReqGenerator();
			CertificateID certId = new CertificateID(hashAlgOid, 
					issuerCert, serialNumber, provider);
			
			gen.addRequest(certId);

			if(nonce != null) {
				//добавляем nonce в расширения запроса
				Hashtable exts = new Hashtable();
				// The nonce is stored as an OCTET STRING inside the extension's OCTET STRING
				// value, which is the layout check unwraps when comparing.
				X509Extension nonceExt = new X509Extension(false, new DEROctetString(
		                new DEROctetString(nonce)));
				exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
						 nonceExt);
				gen.setRequestExtensions(new X509Extensions(exts));
			}

			return gen.generate();
	}
	
	/**
	 * Returns null until a check parses a response; afterwards it holds the response from the most
	 * recent call, even if that call failed later.
	 */
	public BasicOCSPResp getBasicOCSPResponse() {
		return basicOCSPResponse;
	}
	
}
