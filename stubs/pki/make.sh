#!/usr/bin/env bash
# Stand-in PKI for the stand-in host: makes a CA, the OCSP responder's and the TSA's keys, users'
# PKCS12 files (password Qwerty12), the list of issued certificates (issued.txt) and the module's
# src/main/resources/cacerts.jks (password knca). Needs keytool and openssl.
set -euo pipefail
export LC_ALL=C.UTF-8
cd "$(dirname "$0")"
rm -rf ./*.p12 ./*.crt token issued.txt && mkdir token
P=Qwerty12; V=7300
kt() { keytool -storetype PKCS12 -storepass "$P" -keypass "$P" "$@"; }
kt -genkeypair -keystore ca.p12 -alias ca -keyalg RSA -keysize 2048 -validity $V \
  -dname "CN=Qoltanba Test CA, O=Stand-in, C=KZ" -ext bc:c -ext KU=keyCertSign,cRLSign
kt -exportcert -keystore ca.p12 -alias ca -rfc -file ca.crt
# issue FILE ALIAS DNAME [keytool -ext and -startdate options...]
issue() {
  local f=$1 a=$2 dn=$3; shift 3
  local start=() ext=()
  if [ "${1:-}" = -startdate ]; then start=(-startdate "$2" -validity "$3"); shift 3; else start=(-validity $V); fi
  kt -genkeypair -keystore "$f" -alias "$a" -keyalg RSA -keysize 2048 -dname "$dn"
  kt -certreq -keystore "$f" -alias "$a" -file req.csr
  kt -gencert -keystore ca.p12 -alias ca -infile req.csr -outfile one.crt "${start[@]}" "$@"
  cat one.crt ca.crt > chain.crt
  kt -importcert -keystore "$f" -alias "$a" -file chain.crt -noprompt
  echo "$(openssl x509 -in one.crt -noout -serial | cut -d= -f2) $a" >> serials.txt
  rm -f req.csr one.crt chain.crt
}
SIGN=(-ext KU=digitalSignature,nonRepudiation)
rm -f serials.txt
issue ocsp.p12 ocsp "CN=Qoltanba Test OCSP, O=Stand-in, C=KZ" -ext KU=digitalSignature -ext EKU=OCSPSigning -ext 1.3.6.1.5.5.7.48.1.5=05:00
issue tsa.p12 tsa "CN=Qoltanba Test TSA, O=Stand-in, C=KZ" -ext KU=digitalSignature,nonRepudiation -ext EKU:critical=timeStamping
issue person.p12 person "SERIALNUMBER=IIN123456789012, CN=ТЕСТОВ АЙДОС, GIVENNAME=СЕРИКОВИЧ, C=KZ" "${SIGN[@]}" -ext EKU=1.2.398.3.3.4.1.1
issue org.p12 org "SERIALNUMBER=IIN987654321098, CN=ПЕТРОВА АЙГУЛЬ, GIVENNAME=МАРАТОВНА, O=ТОО Тестовая организация, OU=BIN123456789012, C=KZ" "${SIGN[@]}" -ext EKU=1.2.398.3.3.4.1.2
issue two.p12 first "SERIALNUMBER=IIN111111111111, CN=ПЕРВЫЙ КЛЮЧ, C=KZ" "${SIGN[@]}" -ext EKU=1.2.398.3.3.4.1.1
issue two.p12 second "SERIALNUMBER=IIN222222222222, CN=ВТОРОЙ КЛЮЧ, C=KZ" "${SIGN[@]}" -ext EKU=1.2.398.3.3.4.1.1
issue revoked.p12 revoked "SERIALNUMBER=IIN333333333333, CN=ОТОЗВАННЫЙ КЛЮЧ, C=KZ" "${SIGN[@]}" -ext EKU=1.2.398.3.3.4.1.1
issue expired.p12 expired "SERIALNUMBER=IIN444444444444, CN=ИСТЕКШИЙ КЛЮЧ, C=KZ" -startdate 2024/01/01 365 "${SIGN[@]}" -ext EKU=1.2.398.3.3.4.1.1
issue auth.p12 auth "SERIALNUMBER=IIN555555555555, CN=КЛЮЧ АУТЕНТИФИКАЦИИ, C=KZ" -ext KU=digitalSignature,keyEncipherment -ext EKU=clientAuth
issue token/token.p12 token "SERIALNUMBER=IIN666666666666, CN=КЛЮЧ НА ТОКЕНЕ, C=KZ" "${SIGN[@]}" -ext EKU=1.2.398.3.3.4.1.1
# issued.txt: serial (hex), status, and for a revoked one its time (ISO-8601, UTC)
now=$(date -u +%Y-%m-%dT%H:%M:%SZ)
awk -v t="$now" '{ print $1, ($2 == "revoked" ? "revoked " t : "good") }' serials.txt > issued.txt
rm -f serials.txt ../../src/main/resources/cacerts.jks
# keytool takes no password under six characters, so the JDK's KeyStore API writes cacerts.jks
cat > /tmp/CaCerts.java <<'JAVA'
public class CaCerts {
  public static void main(String[] a) throws Exception {
    java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
    ks.load(null, null);
    try (var in = new java.io.FileInputStream(a[0])) {
      ks.setCertificateEntry("ca", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
    }
    try (var out = new java.io.FileOutputStream(a[1])) { ks.store(out, "knca".toCharArray()); }
  }
}
JAVA
java /tmp/CaCerts.java ca.crt ../../src/main/resources/cacerts.jks && rm /tmp/CaCerts.java
