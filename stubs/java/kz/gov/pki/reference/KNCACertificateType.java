/*
 * Stand-in for the utility library's certificate kinds (kz.gov.pki.reference), which no registry
 * serves: SIGNATURE (key usage nonRepudiation), AUTHENTICATION (key usage keyEncipherment).
 */
package kz.gov.pki.reference;

public enum KNCACertificateType {
    SIGNATURE,
    AUTHENTICATION
}
