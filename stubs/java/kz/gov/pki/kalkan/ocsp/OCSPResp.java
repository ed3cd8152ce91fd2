/*
 * Stand-in for the KALKAN provider's OCSP response (kz.gov.pki.kalkan.ocsp.OCSPResp), which no
 * registry serves; hands on to BouncyCastle's OCSPResp.
 */
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;
import java.io.InputStream;

public class OCSPResp {

    private final org.bouncycastle.cert.ocsp.OCSPResp bc;

    public OCSPResp(InputStream in) throws IOException {
        bc = new org.bouncycastle.cert.ocsp.OCSPResp(in);
    }

    public int getStatus() {
        return bc.getStatus();
    }

    /** A BasicOCSPResp, or null when the response holds none. */
    public Object getResponseObject() throws OCSPException {
        try {
            Object o = bc.getResponseObject();
            return o instanceof org.bouncycastle.cert.ocsp.BasicOCSPResp
                    ? new BasicOCSPResp((org.bouncycastle.cert.ocsp.BasicOCSPResp) o) : null;
        } catch (org.bouncycastle.cert.ocsp.OCSPException e) {
            throw new OCSPException(e.getMessage(), e);
        }
    }
}
