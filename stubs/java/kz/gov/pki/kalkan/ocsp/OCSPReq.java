/*
 * Stand-in for the KALKAN provider's OCSP request (kz.gov.pki.kalkan.ocsp.OCSPReq), which no
 * registry serves; hands on to BouncyCastle's OCSPReq.
 */
package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;

public class OCSPReq {

    private final org.bouncycastle.cert.ocsp.OCSPReq bc;

    public OCSPReq(org.bouncycastle.cert.ocsp.OCSPReq bc) {
        this.bc = bc;
    }

    public byte[] getEncoded() throws IOException {
        return bc.getEncoded();
    }

    public Req[] getRequestList() {
        org.bouncycastle.cert.ocsp.Req[] list = bc.getRequestList();
        Req[] ret = new Req[list.length];
        for (int i = 0; i < list.length; i++) {
            ret[i] = new Req(new CertificateID(list[i].getCertID()));
        }
        return ret;
    }
}
