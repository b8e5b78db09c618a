"""Stand-in du serveur d'aide à distance (AideWeb, EcranDistantService, DiagDistant).

Remplace :
- https://montv.example/montv/api.php?action=pem : POST JSON, le champ « action » du corps choisit
  l'opération. Côté téléviseur (AideWeb) : appareil_cle, invitation (code à 10 chiffres),
  invitation_annuler, invitation_contact (sondage ; « reponse » porte l'accord, « ticket » demande
  un ticket de relais, « fin » ferme la session). Côté aidant (la page remote-control, ici pilotée
  par un test ou à la main) : aidant_rejoindre (avec le code), aidant_etat, aidant_ticket,
  aidant_envoyer (message vers le téléviseur), aidant_recevoir (messages venus du téléviseur),
  aidant_fermer.
- wss://montv.example/montv/pem-relais : le relais WebSocket dont le serveur donne l'adresse. Le
  premier message texte de chaque pair est son ticket ; le relais passe ensuite textes et images
  (trames binaires) du téléviseur à l'aidant, et les textes de l'aidant au téléviseur. Un aidant
  sans WebSocket lit et écrit par aidant_recevoir / aidant_envoyer. Une session fermée par
  l'aidant ferme le relais du téléviseur par le code 4000.
- https://montv.example/montv/pem-debit.bin : 4 Mo pour le test de débit de DiagDistant.

Tout l'état est en mémoire (un redémarrage du stand-in oublie invitations et sessions).
"""
import base64
import hashlib
import json
import os
import random
import struct
import threading
import time

from commun import Reponse, rep_json

_hasard = random.SystemRandom()
_verrou = threading.Condition()
_invitations = {}   # id -> dict
_sessions = {}      # id -> dict
_tickets = {}       # ticket -> (session, rôle "tv" ou "web")
_compteur = [0]
VALIDE_S = 600
VEILLE_S = 2
HEX = set("0123456789abcdef")
DEBIT = os.urandom(4 * 1024 * 1024)


def _id():
    _compteur[0] += 1
    return _compteur[0]


def _cle_valide(c):
    return isinstance(c, str) and len(c) == 48 and set(c) <= HEX


def _jeton():
    return os.urandom(24).hex()


# ── côté téléviseur ──

def _appareil_cle(o):
    if not _cle_valide(o.get("cle")):
        return rep_json({"erreur": "cle"}, 403)
    return rep_json({"ok": True})


def _invitation(o):
    if not _cle_valide(o.get("cle")) or not _cle_valide(o.get("jeton")):
        return rep_json({"erreur": "cle"}, 403)
    with _verrou:
        codes = {i["code"] for i in _invitations.values()}
        while True:
            code = "".join(_hasard.choice("0123456789") for _ in range(10))
            if code not in codes:
                break
        inv = {"id": _id(), "jeton": o["jeton"], "cle": o["cle"], "code": code,
               "expire": time.time() + VALIDE_S, "etat": "active", "session": 0}
        _invitations[inv["id"]] = inv
    return rep_json({"invitation": inv["id"], "code": code, "valide_s": VALIDE_S, "veille": VEILLE_S})


def _inv_du_tele(o):
    inv = _invitations.get(o.get("invitation"))
    if inv is None or inv["jeton"] != o.get("jeton"):
        return None
    if inv["etat"] == "active" and time.time() > inv["expire"]:
        inv["etat"] = "expiree"
    return inv


def _invitation_annuler(o):
    with _verrou:
        inv = _inv_du_tele(o)
        if inv is None:
            return rep_json({"erreur": "invitation"}, 403)
        if inv["etat"] == "active":
            inv["etat"] = "annulee"
    return rep_json({"ok": True})


def _vue_session(s):
    return {"id": s["id"], "accord": s["accord"], "aidant": s["aidant"], "pays": s["pays"],
            "duree_min": s["duree_min"]}


def _fermer(s, motif, par_aidant):
    """Ferme une session ; le relais du pair encore branché est coupé (4000 + motif)."""
    if s["fermee"]:
        return
    s["fermee"] = True
    s["motif"] = motif
    _verrou.notify_all()
    for role in (("tv", "web") if par_aidant else ("web",)):
        ws = s["ws"].get(role)
        if ws is not None:
            ws.fermer(4000, motif)


def _contact(o):
    with _verrou:
        inv = _inv_du_tele(o)
        if inv is None:
            return rep_json({"erreur": "invitation"}, 403)
        s = _sessions.get(inv["session"])
        rep = {"veille": VEILLE_S, "invitation": {"etat": inv["etat"]}}
        r = o.get("reponse")
        if isinstance(r, dict) and s is not None and r.get("session") == s["id"] and not s["fermee"]:
            if s["accord"] == "attente" and r.get("accord") in ("accepte", "refuse"):
                s["accord"] = r["accord"]
                _verrou.notify_all()
                # Un refus ferme la session et annule le code : l'aidé en demandera un nouveau.
                if r["accord"] == "refuse":
                    _fermer(s, "refusee", False)
                    inv["etat"] = "annulee"
                    rep["invitation"]["etat"] = "annulee"
        if "fin" in o and s is not None and o.get("fin") == s["id"]:
            _fermer(s, "tele_" + str(o.get("motif", "")), False)
        if s is not None and not s["fermee"]:
            rep["session"] = _vue_session(s)
            if "ticket" in o and o.get("ticket") == s["id"] and s["accord"] == "accepte":
                t = _jeton()
                _tickets[t] = (s["id"], "tv")
                rep["ticket"] = t
                rep["relais"] = "wss://montv.example/montv/pem-relais"
        return rep_json(rep)


# ── côté aidant ──

def _session_aidant(o):
    s = _sessions.get(o.get("session"))
    if s is None or s["jeton_aidant"] != o.get("jeton_aidant"):
        return None
    return s


def _aidant_rejoindre(o):
    code = str(o.get("code", "")).replace(" ", "")
    with _verrou:
        inv = next((i for i in _invitations.values() if i["code"] == code), None)
        if inv is None or inv["etat"] != "active" or time.time() > inv["expire"]:
            return rep_json({"erreur": "code inconnu ou expiré"}, 404)
        s = {"id": _id(), "invitation": inv["id"], "aidant": str(o.get("aidant", ""))[:60],
             "pays": str(o.get("pays", ""))[:2], "duree_min": int(o.get("duree_min", 30)),
             "accord": "attente", "fermee": False, "motif": "", "jeton_aidant": _jeton(),
             "ws": {}, "boite": [], "vers_tv": [], "images": {"cles": 0, "images": 0, "config": 0, "octets": 0}}
        _sessions[s["id"]] = s
        inv["session"] = s["id"]
        inv["etat"] = "reclamee"
    return rep_json({"session": s["id"], "jeton_aidant": s["jeton_aidant"]})


def _aidant_etat(o):
    with _verrou:
        s = _session_aidant(o)
        if s is None:
            return rep_json({"erreur": "session"}, 403)
        attente = min(float(o.get("attente_s", 0)), 20.0)
        fin = time.time() + attente
        # Attente bornée d'un changement d'accord (utile aux tests).
        while s["accord"] == "attente" and not s["fermee"] and time.time() < fin:
            _verrou.wait(fin - time.time())
        return rep_json({"accord": s["accord"], "fermee": s["fermee"], "motif": s["motif"],
                         "tele_branchee": "tv" in s["ws"]})


def _aidant_ticket(o):
    with _verrou:
        s = _session_aidant(o)
        if s is None or s["fermee"] or s["accord"] != "accepte":
            return rep_json({"erreur": "session"}, 403)
        t = _jeton()
        _tickets[t] = (s["id"], "web")
        return rep_json({"ticket": t, "relais": "wss://montv.example/montv/pem-relais"})


def _aidant_envoyer(o):
    with _verrou:
        s = _session_aidant(o)
        if s is None or s["fermee"]:
            return rep_json({"erreur": "session"}, 403)
        m = o.get("message")
        texte = m if isinstance(m, str) else json.dumps(m, ensure_ascii=False)
        ws = s["ws"].get("tv")
        if ws is None:
            s["vers_tv"].append(texte)
            return rep_json({"ok": True, "en_attente": True})
    ws.texte(texte)
    return rep_json({"ok": True})


def _aidant_recevoir(o):
    with _verrou:
        s = _session_aidant(o)
        if s is None:
            return rep_json({"erreur": "session"}, 403)
        fin = time.time() + min(float(o.get("attente_s", 0)), 20.0)
        while not s["boite"] and not s["fermee"] and time.time() < fin:
            _verrou.wait(fin - time.time())
        msgs, s["boite"] = s["boite"], []
        return rep_json({"messages": msgs, "images": dict(s["images"]), "fermee": s["fermee"],
                         "motif": s["motif"]})


def _aidant_fermer(o):
    with _verrou:
        s = _session_aidant(o)
        if s is None:
            return rep_json({"erreur": "session"}, 403)
        _fermer(s, str(o.get("motif") or "fermee_aidant"), True)
    return rep_json({"ok": True})


ACTIONS = {
    "appareil_cle": _appareil_cle, "invitation": _invitation, "invitation_annuler": _invitation_annuler,
    "invitation_contact": _contact, "aidant_rejoindre": _aidant_rejoindre, "aidant_etat": _aidant_etat,
    "aidant_ticket": _aidant_ticket, "aidant_envoyer": _aidant_envoyer,
    "aidant_recevoir": _aidant_recevoir, "aidant_fermer": _aidant_fermer,
}


def api(req):
    if req.params.get("action") != "pem":
        return None   # autre action : un autre module
    o = req.json()
    if not isinstance(o, dict) or o.get("action") not in ACTIONS:
        return rep_json({"erreur": "action"}, 400)
    return ACTIONS[o["action"]](o)


def debit(req):
    return Reponse(200, DEBIT, "application/octet-stream", [("Cache-Control", "no-store")])


# ── relais WebSocket (RFC 6455, côté serveur) ──

class _Ws:
    def __init__(self, rfile, wfile):
        self.rfile, self.wfile = rfile, wfile
        self.verrou = threading.Lock()
        self.ouvert = True

    def trame(self, op, charge):
        n = len(charge)
        if n < 126:
            tete = struct.pack(">BB", 0x80 | op, n)
        elif n < 65536:
            tete = struct.pack(">BBH", 0x80 | op, 126, n)
        else:
            tete = struct.pack(">BBQ", 0x80 | op, 127, n)
        with self.verrou:
            if not self.ouvert and op != 0x8:
                return
            try:
                self.wfile.write(tete + charge)
            except OSError:
                self.ouvert = False

    def texte(self, t):
        self.trame(0x1, t.encode("utf-8"))

    def fermer(self, code, raison):
        if self.ouvert:
            self.trame(0x8, struct.pack(">H", code) + raison.encode("utf-8")[:120])
            self.ouvert = False

    def lire(self):
        """Un message entier : (op, octets) ; None à la fermeture."""
        donnees, op0 = b"", None
        while True:
            t = self.rfile.read(2)
            if len(t) < 2:
                return None
            b0, b1 = t[0], t[1]
            op, n = b0 & 0x0F, b1 & 0x7F
            if n == 126:
                n = struct.unpack(">H", self.rfile.read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.rfile.read(8))[0]
            masque = self.rfile.read(4) if b1 & 0x80 else None
            charge = self.rfile.read(n)
            if masque:
                charge = bytes(c ^ masque[i & 3] for i, c in enumerate(charge))
            if op == 0x9:
                self.trame(0xA, charge)
                continue
            if op == 0xA:
                continue
            if op == 0x8:
                return None
            if op != 0:
                op0 = op
            donnees += charge
            if b0 & 0x80:
                return op0, donnees


def _brancher(ws):
    """Pair branché par son ticket ; rend (session, rôle) ou None."""
    m = ws.lire()
    if m is None or m[0] != 0x1:
        return None
    with _verrou:
        st = _tickets.pop(m[1].decode("utf-8", "replace"), None)
        if st is None:
            return None
        s = _sessions.get(st[0])
        if s is None or s["fermee"]:
            return None
        role = st[1]
        ancien = s["ws"].get(role)
        s["ws"][role] = ws
        autre = s["ws"].get("web" if role == "tv" else "tv")
        attente, s["vers_tv"] = (s["vers_tv"], []) if role == "tv" else ([], s["vers_tv"])
    if ancien is not None:
        ancien.fermer(1000, "remplace")
    ws.texte(json.dumps({"t": "relais", "pair": autre is not None}))
    if autre is not None:
        autre.texte(json.dumps({"t": "pair", "role": role, "etat": 1}))
    for t in attente:
        ws.texte(t)
    return s, role


def _relayer(ws):
    b = _brancher(ws)
    if b is None:
        ws.fermer(4000, "ticket_refuse")
        return
    s, role = b
    autre_role = "web" if role == "tv" else "tv"
    while True:
        m = ws.lire()
        if m is None:
            break
        op, d = m
        with _verrou:
            autre = s["ws"].get(autre_role)
            if role == "tv":
                if op == 0x1:
                    s["boite"].append(d.decode("utf-8", "replace"))
                elif d:
                    # En-tête de trame vidéo : type (1 config, 2 clé, 3 image) puis pts.
                    nom = {1: "config", 2: "cles"}.get(d[0], "images")
                    s["images"][nom] += 1
                    s["images"]["octets"] += len(d)
                _verrou.notify_all()
        if autre is not None:
            autre.trame(op, d)
    with _verrou:
        if s["ws"].get(role) is ws:
            del s["ws"][role]
            autre = s["ws"].get(autre_role)
        else:
            autre = None
    if autre is not None:
        autre.texte(json.dumps({"t": "pair", "role": role, "etat": 0}))
    ws.fermer(1000, "")


def relais(req):
    cle = req.entete("Sec-WebSocket-Key")
    if (req.entete("Upgrade") or "").lower() != "websocket" or not cle or not hasattr(req, "rfile"):
        return Reponse(400, "WebSocket attendu\n")
    accepte = base64.b64encode(hashlib.sha1(
        (cle + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode("ascii")).digest()).decode("ascii")
    rep = Reponse(101, b"", None, [("Upgrade", "websocket"), ("Connection", "Upgrade"),
                                   ("Sec-WebSocket-Accept", accepte)])
    # Une fois la réponse 101 partie, le fil de la requête devient celui du relais.
    rep.fin = lambda: _relayer(_Ws(req.rfile, req.wfile))
    return rep


ROUTES = [
    ("POST", "montv.example", r"/montv/api\.php", api),
    ("GET", "montv.example", r"/montv/pem-debit\.bin", debit),
    ("GET", "montv.example", r"/montv/pem-relais", relais),
]
