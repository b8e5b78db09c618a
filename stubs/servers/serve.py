#!/usr/bin/env python3
"""Démarre TOUS les stand-ins de stubs/servers/ en un seul processus.

    python3 stubs/servers/serve.py            # 127.0.0.1:80 (http) et 127.0.0.1:443 (https)
    python3 stubs/servers/serve.py --http 8080 --https 8443

Remplace, pour les exécutions et les tests, les serveurs extérieurs que le code nomme : la JVM les
ramène sur 127.0.0.1 par stubs/hosts (-Djdk.net.hosts.file) et fait confiance au certificat de
stubs/certs/stubs.p12 (fait par certs.sh au besoin). Chaque module *.py de ce dossier qui déclare
ROUTES s'y joint ; le serveur aiguille sur l'en-tête Host, puis le chemin (une route qui rend
None laisse la requête aux suivantes, ainsi plusieurs modules se partagent un api.php?action=...).
SIGTERM ou SIGINT l'arrête proprement. Journal des requêtes sur la sortie d'erreur.
"""
import argparse
import importlib
import os
import re
import signal
import ssl
import subprocess
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ICI = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, ICI)

import commun  # noqa: E402

ROUTES = []
# Services d'un autre protocole (DNS en UDP…), démarrés par leur module.
DEMARRAGES = []


def charger_modules():
    for nom in sorted(os.listdir(ICI)):
        if not nom.endswith(".py") or nom in ("serve.py", "commun.py"):
            continue
        module = importlib.import_module(nom[:-3])
        DEMARRAGES.extend(getattr(module, "DEMARRER", []))
        for methodes, hote, motif, fonction in getattr(module, "ROUTES", []):
            ROUTES.append((set(methodes.split(",")), hote, re.compile(motif), fonction, nom))


def aiguiller(req):
    autre_methode = False
    for methodes, hote, motif, fonction, _ in ROUTES:
        if hote != req.hote:
            continue
        m = motif.fullmatch(req.chemin)
        if not m:
            continue
        # HEAD passe par la route GET ; le corps est tu à l'envoi.
        if req.methode in methodes or (req.methode == "HEAD" and "GET" in methodes) or "*" in methodes:
            rep = fonction(req, *m.groups())
            # None : la route laisse la requête à une suivante (même chemin, autre action).
            if rep is not None:
                return rep
        else:
            autre_methode = True
    return commun.Reponse(405, "méthode refusée\n") if autre_methode else commun.introuvable(req)


class Traitant(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stand-in"

    def traiter(self):
        hote = (self.headers.get("Host") or "").split(":")[0].strip().lower()
        n = int(self.headers.get("Content-Length") or 0)
        corps = self.rfile.read(n) if n > 0 else b""
        req = commun.Requete(self.command, hote, self.path, self.headers, corps, self.server.https)
        # Flux de la connexion, pour une route qui la reprend après sa réponse (101 WebSocket).
        req.rfile, req.wfile = self.rfile, self.wfile
        try:
            rep = aiguiller(req)
        except Exception as e:  # une erreur du stand-in répond 500, le serveur continue
            import traceback
            traceback.print_exc()
            rep = commun.Reponse(500, "erreur du stand-in : %s\n" % e)
        self.send_response(rep.code)
        for k, v in rep.entetes:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(rep.corps)))
        self.end_headers()
        if self.command != "HEAD" and rep.code not in (204, 304):
            try:
                self.wfile.write(rep.corps)
            except (BrokenPipeError, ConnectionResetError):
                pass
        if rep.fin:
            rep.fin()
        if rep.code == 101:
            self.close_connection = True

    do_GET = do_POST = do_HEAD = do_PUT = do_DELETE = do_PATCH = traiter

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if self.headers else "-", fmt % args))


class Serveur(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, adresse, https):
        self.https = https
        super().__init__(adresse, Traitant)


def main():
    p = argparse.ArgumentParser(description="Stand-ins de stubs/servers/")
    p.add_argument("--adresse", default="127.0.0.1")
    p.add_argument("--http", type=int, default=80)
    p.add_argument("--https", type=int, default=443)
    a = p.parse_args()

    subprocess.run(["sh", os.path.join(ICI, "certs.sh")], check=True)
    certs = os.path.join(os.path.dirname(ICI), "certs")
    charger_modules()

    try:
        clair = Serveur((a.adresse, a.http), False)
        sur = Serveur((a.adresse, a.https), True)
    except OSError as e:
        sys.exit("serve.py : ports %d/%d indisponibles (%s) ; des stand-ins tournent déjà ?" % (a.http, a.https, e))
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(certs, "serveur.pem"), os.path.join(certs, "serveur.key"))
    # Poignée de main TLS faite dans le fil de la requête, pas dans celui qui accepte.
    sur.socket = ctx.wrap_socket(sur.socket, server_side=True, do_handshake_on_connect=False)

    def arreter(*_):
        for s in (clair, sur):
            threading.Thread(target=s.shutdown).start()

    signal.signal(signal.SIGTERM, arreter)
    signal.signal(signal.SIGINT, arreter)
    for demarrer in DEMARRAGES:
        demarrer()
    fils = [threading.Thread(target=s.serve_forever, daemon=True) for s in (clair, sur)]
    for f in fils:
        f.start()
    modules = sorted({r[4] for r in ROUTES})
    print("stand-ins prêts : http %s:%d, https %s:%d (%s)"
          % (a.adresse, a.http, a.adresse, a.https, ", ".join(modules)), flush=True)
    for f in fils:
        f.join()
    clair.server_close()
    sur.server_close()


if __name__ == "__main__":
    main()
