#!/bin/sh
# Certificat des stand-ins : une autorité auto-signée, un certificat serveur couvrant chaque nom de
# stubs/hosts (subjectAltName, plus *.wikipedia.org), et le magasin de confiance PKCS12 que la JVM
# lit (-Djavax.net.ssl.trustStore=stubs/certs/stubs.p12, mot de passe « stubspass » (keytool en veut 6 caractères au moins)).
# Refait tout quand la liste des noms a changé ; sinon ne fait rien. Fichiers produits non versionnés.
set -e
ici=$(cd "$(dirname "$0")" && pwd)
stubs=$(dirname "$ici")
dir="$stubs/certs"
mkdir -p "$dir"
# Clé de signature des paquets de majiso.py ; l'hôte ISO du démarrage donne son certificat à l'appli installée.
if [ ! -f "$dir/majiso.p12" ] || [ ! -f "$dir/majiso.pem" ]; then
  rm -f "$dir/majiso.p12"
  keytool -genkeypair -alias majiso -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=MonTV" \
    -keystore "$dir/majiso.p12" -storetype PKCS12 -storepass stubspass >/dev/null 2>&1
  keytool -exportcert -rfc -alias majiso -keystore "$dir/majiso.p12" -storepass stubspass -file "$dir/majiso.pem" >/dev/null 2>&1
fi
noms=$(grep -v '^[[:space:]]*#' "$stubs/hosts" | awk '{for (i = 2; i <= NF; i++) print $i}' | sort -u)
noms=$(printf '%s\n*.wikipedia.org\n' "$noms" | sort -u)
if [ -f "$dir/stubs.p12" ] && [ -f "$dir/serveur.pem" ] && [ -f "$dir/noms.txt" ] \
   && [ "$(cat "$dir/noms.txt")" = "$noms" ]; then
  exit 0
fi
printf '%s\n' "$noms" > "$dir/noms.txt.tmp"
san=$(printf '%s\n' "$noms" | sed 's/^/DNS:/' | paste -sd, -)
san="$san,IP:127.0.0.1"
cd "$dir"
rm -f ca.key ca.pem serveur.key serveur.csr serveur.pem stubs.p12 ca.srl
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 \
  -subj "/CN=MonTV stand-ins CA" -keyout ca.key -out ca.pem \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -sha256 -subj "/CN=montv.example" \
  -keyout serveur.key -out serveur.csr 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' "$san" > ext.cnf
openssl x509 -req -in serveur.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -sha256 \
  -extfile ext.cnf -out serveur.pem 2>/dev/null
rm -f serveur.csr ext.cnf ca.srl
keytool -importcert -noprompt -alias stubs-ca -file ca.pem -keystore stubs.p12 \
  -storetype PKCS12 -storepass stubspass >/dev/null 2>&1
mv noms.txt.tmp noms.txt
echo "certs.sh : certificat des stand-ins refait ($(printf '%s\n' "$noms" | wc -l) noms) dans $dir"
