"""Stand-in du résolveur DNS vers lequel AdBlockVpnService fait suivre les requêtes non bloquées.

Le code nomme 1.1.1.1 ; le réglage montv.dns (propriété système, mis par les exécutions et les tests)
le ramène sur 127.0.0.1:53 (UDP). Répond aux questions A et AAAA pour les noms de stubs/hosts (toutes
ces adresses sont sur cette machine) et NXDOMAIN pour les autres : rien ne sort d'ici.
"""
import os
import socket
import struct
import threading

from commun import ICI


def _hotes():
    noms = {}
    with open(os.path.join(os.path.dirname(ICI), "hosts")) as f:
        for ligne in f:
            champs = ligne.split("#")[0].split()
            for nom in champs[1:]:
                noms[nom.lower()] = champs[0]
    return noms


def repondre(question, noms):
    ident = struct.unpack(">H", question[:2])[0]
    i, etiquettes = 12, []
    while question[i]:
        etiquettes.append(question[i + 1:i + 1 + question[i]].decode("ascii", "replace"))
        i += question[i] + 1
    qtype = struct.unpack(">H", question[i + 1:i + 3])[0]
    fin_q = i + 5
    adresse = noms.get(".".join(etiquettes).lower())
    reponses = b""
    if adresse and qtype == 1:
        reponses = b"\xc0\x0c" + struct.pack(">HHIH", 1, 1, 60, 4) + socket.inet_aton(adresse)
    elif adresse and qtype == 28:
        reponses = b"\xc0\x0c" + struct.pack(">HHIH", 28, 1, 60, 16) + socket.inet_pton(socket.AF_INET6, "::1")
    rcode = 0 if adresse else 3
    entete = struct.pack(">HHHHHH", ident, 0x8180 | rcode, 1, 1 if reponses else 0, 0, 0)
    return entete + question[12:fin_q] + reponses


def servir(adresse="127.0.0.1", port=53):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    try:
        s.bind((adresse, port))
    except OSError as e:
        print("dns.py : port %d indisponible (%s)" % (port, e), flush=True)
        return
    noms = _hotes()

    def boucle():
        while True:
            question, client = s.recvfrom(512)
            try:
                s.sendto(repondre(question, noms), client)
            except (IndexError, struct.error):
                pass  # question illisible : ignorée, comme un vrai résolveur la laisserait tomber

    threading.Thread(target=boucle, daemon=True).start()


DEMARRER = [servir]
