/*
 * Stand-in for the certification authority's time-stamp authority: answers RFC 3161 requests
 * (POST and GET) with tokens signed by the TSA key in tsa.p12.
 */
package standin;

import java.math.BigInteger;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Answers time-stamp requests with a generator built in start, which must run first; tokens carry
 * the TSA certificate, take DEFAULT_POLICY unless the request names one, accept SHA-1, SHA-256,
 * SHA-384 or SHA-512 imprints, and get serials counting up from the clock at class load;
 * unparsable requests get a badDataFormat rejection.
 */
public class TimeStampServer {

    /** Policy of the tokens when the request names none (an OID of the example arc 2.999). */
    public static final String DEFAULT_POLICY = "2.999.3161.1";

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private static TimeStampResponseGenerator generator;

    /** Starts the TSA on a free loopback port and returns its URL. */
    public static String start() throws Exception {
        PrivateKeyEntry tsa = Host.key("tsa.p12", "tsa");
        X509Certificate cert = (X509Certificate) tsa.getCertificate();
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsa.getPrivateKey(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(
                        new AlgorithmIdentifier(TSPAlgorithms.SHA256)),
                new ASN1ObjectIdentifier(DEFAULT_POLICY));
        tokens.addCertificates(new JcaCertStore(List.of(cert)));
        generator = new TimeStampResponseGenerator(tokens,
                Set.of(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256, TSPAlgorithms.SHA384, TSPAlgorithms.SHA512));
        return Host.serve("application/timestamp-reply", TimeStampServer::answer);
    }

    static synchronized byte[] answer(byte[] der) throws Exception {
        TimeStampRequest request;
        try {
            request = new TimeStampRequest(der);
        } catch (Exception e) {
            return generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                    "Bad request: " + e.getMessage()).getEncoded();
        }
        return generator.generate(request, BigInteger.valueOf(SERIAL.incrementAndGet()), new Date()).getEncoded();
    }
}
