/*
 * Stand-in for the KALKAN provider's unknown status (kz.gov.pki.kalkan.ocsp.UnknownStatus), which
 * no registry serves.
 */
package kz.gov.pki.kalkan.ocsp;

public class UnknownStatus {
}
