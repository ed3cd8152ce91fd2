/*
 * Stand-in for the utility library's HTTP request methods for the TSA and OCSP services
 * (kz.gov.pki.reference), which no registry serves.
 */
package kz.gov.pki.reference;

public enum KNCAServiceRequestMethod {
    GET
}
