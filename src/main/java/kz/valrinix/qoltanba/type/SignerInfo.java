/*
 * Mutable holder for one signer's details: identity, organisation, certificate serial and
 * validity, signature algorithm, TSP date, and three VerificationResult values for the
 * certificate, TSP and signature checks. Every setter stores its argument as given, with no
 * validation. Fields left unset stay null, false or 0. PdfHelper.createPdf reads only iin, name,
 * serialNumber, certificateValidityPeriod and tspDate and prints them verbatim, so these strings
 * must already be formatted for display.
 */
package kz.valrinix.qoltanba.type;

public class SignerInfo {
    /**
     * Not used for the numbering in PdfHelper.createPdf, which keeps its own counter.
     */
    private int number;
    private String iin;
    private String name;
    /**
     * The boolean accessors follow the JavaBeans pattern isPersonCertificate/setPersonCertificate,
     * so the bean property name is personCertificate rather than the field name.
     */
    private boolean isPersonCertificate;
    private String bin;
    private String organizationName;
    private String serialNumber;
    /**
     * Held as text rather than as dates, so any formatting must happen before it is set.
     */
    private String certificateValidityPeriod;
    private String sigantureAlgorithm;
    /**
     * Kept apart from signatureVerificationResult; setting one does not change the other.
     */
    private boolean isValidSignature;
    /**
     * Also a preformatted string; createPdf shows it in the signing-date row.
     */
    private String tspDate;
    private VerificationResult certificateVerificationResult;
    private VerificationResult tspVerificationResult;
    private VerificationResult signatureVerificationResult;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPersonCertificate() {
        return isPersonCertificate;
    }

    public void setPersonCertificate(boolean personCertificate) {
        isPersonCertificate = personCertificate;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCertificateValidityPeriod() {
        return certificateValidityPeriod;
    }

    public void setCertificateValidityPeriod(String certificateValidityPeriod) {
        this.certificateValidityPeriod = certificateValidityPeriod;
    }

    public String getSigantureAlgorithm() {
        return sigantureAlgorithm;
    }

    public void setSigantureAlgorithm(String sigantureAlgorithm) {
        this.sigantureAlgorithm = sigantureAlgorithm;
    }

    public boolean isValidSignature() {
        return isValidSignature;
    }

    public void setValidSignature(boolean validSignature) {
        isValidSignature = validSignature;
    }

    public String getTspDate() {
        return tspDate;
    }

    public void setTspDate(String tspDate) {
        this.tspDate = tspDate;
    }

    public VerificationResult getCertificateVerificationResult() {
        return certificateVerificationResult;
    }

    public void setCertificateVerificationResult(VerificationResult certificateVerificationResult) {
        this.certificateVerificationResult = certificateVerificationResult;
    }

    public VerificationResult getTspVerificationResult() {
        return tspVerificationResult;
    }

    public void setTspVerificationResult(VerificationResult tspVerificationResult) {
        this.tspVerificationResult = tspVerificationResult;
    }

    public VerificationResult getSignatureVerificationResult() {
        return signatureVerificationResult;
    }

    public void setSignatureVerificationResult(VerificationResult signatureVerificationResult) {
        this.signatureVerificationResult = signatureVerificationResult;
    }
}
