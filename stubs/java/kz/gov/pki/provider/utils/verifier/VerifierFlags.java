/*
 * Stand-in for the utility library's verifier flags (kz.gov.pki.provider.utils.verifier), which
 * no registry serves. The module only constructs one; nothing reads it.
 */
package kz.gov.pki.provider.utils.verifier;

public class VerifierFlags {

    public VerifierFlags(String flags) {
    }
}
