"""Stand-in de la connexion Google « appareil » (OAuth 2.0 device authorization grant).

Remplace, pour GoogleAuth / DriveAuth (et les fournisseurs de jeton qui passent par Sync) :
  - https://oauth2.googleapis.com/device/code  POST client_id, scope → device_code, user_code,
    verification_url, expires_in, interval ;
  - https://oauth2.googleapis.com/token        POST grant_type=urn:ietf:params:oauth:grant-type:device_code
    (authorization_pending, slow_down, access_denied, expired_token, puis access_token, refresh_token,
    id_token) ou grant_type=refresh_token (invalid_grant une fois le jeton révoqué) ;
  - https://oauth2.googleapis.com/revoke       POST token → révoque le jeton de renouvellement (et ses accès) ;
  - https://www.google.com/device              la page où une personne saisit le code, son adresse et son
    prénom, puis autorise ou refuse (GET le formulaire, POST la réponse) ; la case « identite_seule »
    n'accorde que openid email profile (autorisation partielle, comme le consentement granulaire).

Le compte est celui que la personne indique sur la page : son identifiant (sub) est tiré de l'adresse.
L'id_token est un JWT non signé (iss accounts.google.com, aud = client_id, sub, email, given_name).
Les jetons de renouvellement et d'accès sont gardés dans etat/google.json (non versionné) ; Drive
(drive.py) vérifie les jetons d'accès par [compte_du_jeton].
"""
import base64
import hashlib
import html
import json
import os
import secrets
import threading
import time
from urllib.parse import parse_qsl

from commun import ETAT, Reponse, ecrire_sur, rep_json

OAUTH = "oauth2.googleapis.com"
PAGE = "www.google.com"
DUREE_CODE_S = 1800
INTERVALLE_S = 5
DUREE_ACCES_S = 3600
TYPE_APPAREIL = "urn:ietf:params:oauth:grant-type:device_code"

_verrou = threading.Lock()
_fichier = os.path.join(ETAT, "google.json")
# Codes appareil en cours : device_code → {user_code, client_id, scope, expire, intervalle, dernier, etat, compte}
_codes = {}


def _lire():
    try:
        with open(_fichier, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return {"renouvellement": {}, "acces": {}}


def _ecrire(etat):
    ecrire_sur(_fichier, json.dumps(etat, indent=1).encode("utf-8"))


def _formulaire(req):
    return dict(parse_qsl(req.corps.decode("utf-8", "replace"), keep_blank_values=True))


def _erreur(code, erreur, description=None):
    corps = {"error": erreur}
    if description:
        corps["error_description"] = description
    return rep_json(corps, code)


def _b64(octets):
    return base64.urlsafe_b64encode(octets).rstrip(b"=").decode("ascii")


def _sub(adresse):
    return str(int(hashlib.sha256(adresse.strip().lower().encode("utf-8")).hexdigest()[:15], 16))


def _id_token(client_id, compte, maintenant):
    entete = {"alg": "none", "typ": "JWT"}
    charge = {"iss": "https://accounts.google.com", "aud": client_id, "sub": compte["sub"],
              "email": compte["email"], "email_verified": True, "iat": int(maintenant),
              "exp": int(maintenant) + DUREE_ACCES_S}
    if compte.get("prenom"):
        charge["given_name"] = compte["prenom"]
    return ".".join([_b64(json.dumps(entete).encode()), _b64(json.dumps(charge).encode()), _b64(b"stand-in")])


def _code_utilisateur():
    lettres = "BCDFGHJKLMNPQRSTVWXZ"
    return "".join(secrets.choice(lettres) for _ in range(4)) + "-" + "".join(secrets.choice(lettres) for _ in range(4))


def device_code(req):
    f = _formulaire(req)
    client = f.get("client_id", "").strip()
    if not client:
        return _erreur(401, "invalid_client", "client_id manquant")
    with _verrou:
        maintenant = time.time()
        for k in [k for k, v in _codes.items() if v["expire"] < maintenant - 600]:
            del _codes[k]
        code_appareil = secrets.token_urlsafe(32)
        code = _code_utilisateur()
        _codes[code_appareil] = {"user_code": code, "client_id": client, "scope": f.get("scope", ""),
                                 "expire": maintenant + DUREE_CODE_S, "intervalle": INTERVALLE_S,
                                 "dernier": 0.0, "etat": "attente", "compte": None}
    return rep_json({"device_code": code_appareil, "user_code": code,
                     "verification_url": "https://%s/device" % PAGE,
                     "expires_in": DUREE_CODE_S, "interval": INTERVALLE_S})


def _emettre(etat, client, compte, scope, renouvellement=None):
    """Nouveau jeton d'accès (et de renouvellement s'il n'est pas donné), gardé dans l'état."""
    maintenant = time.time()
    acces = "ya29." + secrets.token_urlsafe(32)
    nouveau = renouvellement is None
    if nouveau:
        renouvellement = "1//" + secrets.token_urlsafe(40)
        etat["renouvellement"][renouvellement] = {"client_id": client, "compte": compte, "scope": scope,
                                                  "revoque": False}
    etat["acces"][acces] = {"renouvellement": renouvellement, "compte": compte, "scope": scope,
                            "expire": maintenant + DUREE_ACCES_S}
    # Les accès expirés depuis plus d'un jour sont oubliés.
    for k in [k for k, v in etat["acces"].items() if v["expire"] < maintenant - 86400]:
        del etat["acces"][k]
    rep = {"access_token": acces, "expires_in": DUREE_ACCES_S, "token_type": "Bearer", "scope": scope,
           "id_token": _id_token(client, compte, maintenant)}
    if nouveau:
        rep["refresh_token"] = renouvellement
    return rep


def token(req):
    f = _formulaire(req)
    client = f.get("client_id", "").strip()
    if not client or not f.get("client_secret", "").strip():
        return _erreur(401, "invalid_client", "client_id ou client_secret manquant")
    genre = f.get("grant_type", "")
    with _verrou:
        if genre == TYPE_APPAREIL:
            c = _codes.get(f.get("device_code", ""))
            if c is None or c["client_id"] != client:
                return _erreur(400, "invalid_grant", "code appareil inconnu")
            maintenant = time.time()
            if maintenant >= c["expire"]:
                del _codes[f["device_code"]]
                return _erreur(400, "expired_token")
            if c["etat"] == "refuse":
                del _codes[f["device_code"]]
                return _erreur(403, "access_denied")
            if c["etat"] == "attente":
                trop_tot = maintenant - c["dernier"] < c["intervalle"] - 0.5
                c["dernier"] = maintenant
                if trop_tot:
                    c["intervalle"] += 5
                    return _erreur(403, "slow_down")
                return _erreur(428, "authorization_pending")
            del _codes[f["device_code"]]
            etat = _lire()
            rep = _emettre(etat, client, c["compte"], c["scope"])
            _ecrire(etat)
            return rep_json(rep)
        if genre == "refresh_token":
            etat = _lire()
            r = etat["renouvellement"].get(f.get("refresh_token", ""))
            if r is None or r["revoque"] or r["client_id"] != client:
                return _erreur(400, "invalid_grant", "Token has been expired or revoked.")
            rep = _emettre(etat, client, r["compte"], r["scope"], f["refresh_token"])
            _ecrire(etat)
            return rep_json(rep)
    return _erreur(400, "unsupported_grant_type")


def revoke(req):
    jeton = _formulaire(req).get("token", "") or req.params.get("token", "")
    with _verrou:
        etat = _lire()
        r = etat["renouvellement"].get(jeton)
        if r is None:
            a = etat["acces"].get(jeton)
            if a is None:
                return _erreur(400, "invalid_token")
            jeton = a["renouvellement"]
            r = etat["renouvellement"].get(jeton)
        if r is not None:
            r["revoque"] = True
        for k in [k for k, v in etat["acces"].items() if v["renouvellement"] == jeton]:
            del etat["acces"][k]
        _ecrire(etat)
    return rep_json({})


def compte_du_jeton(jeton):
    """Le compte d'un jeton d'accès valide ({sub, email, prenom}), ou None."""
    with _verrou:
        a = _lire()["acces"].get(jeton)
    if a is None or a["expire"] < time.time():
        return None
    return a["compte"]


def portee_du_jeton(jeton):
    """Les portées accordées à un jeton d'accès valide (liste), ou None."""
    with _verrou:
        a = _lire()["acces"].get(jeton)
    if a is None or a["expire"] < time.time():
        return None
    return a.get("scope", "").split()


_PAGE = """<!doctype html><html lang="fr"><head><meta charset="utf-8"><title>Connecter un appareil</title></head>
<body><h1>Connecter un appareil</h1><p>%s</p>
<form method="post" action="/device">
<p><label>Code affiché sur l'appareil <input name="user_code" value="%s" autocomplete="off"></label></p>
<p><label>Adresse du compte <input name="email" type="email" value="%s"></label></p>
<p><label>Prénom <input name="prenom" value="%s"></label></p>
<p><label><input type="checkbox" name="identite_seule" value="1"> N'accorder que l'identité (openid email profile),
sans les autorisations supplémentaires demandées</label></p>
<p><button name="action" value="autoriser">Autoriser</button>
<button name="action" value="refuser">Refuser</button></p>
</form></body></html>"""


def _page(message, code="", email="", prenom="", statut=200):
    e = html.escape
    return Reponse(statut, _PAGE % (e(message), e(code), e(email), e(prenom)), "text/html; charset=utf-8")


def page_appareil(req):
    if req.methode in ("GET", "HEAD"):
        return _page("Saisissez le code affiché sur votre appareil.", req.params.get("user_code", ""))
    f = _formulaire(req)
    code = f.get("user_code", "").strip().upper()
    email = f.get("email", "").strip()
    prenom = f.get("prenom", "").strip()
    action = f.get("action", "autoriser")
    with _verrou:
        trouve = None
        for c in _codes.values():
            if c["user_code"] == code and c["etat"] == "attente" and c["expire"] > time.time():
                trouve = c
        if trouve is None:
            return _page("Ce code est inconnu ou a expiré.", code, email, prenom, 404)
        if action == "refuser":
            trouve["etat"] = "refuse"
            return _page("L'appareil n'a pas été connecté.")
        if "@" not in email:
            return _page("Indiquez l'adresse du compte.", code, email, prenom, 400)
        trouve["compte"] = {"sub": _sub(email), "email": email, "prenom": prenom or None}
        if f.get("identite_seule"):
            # Autorisation partielle : les portées au-delà de l'identité ne sont pas accordées.
            trouve["scope"] = " ".join(p for p in trouve["scope"].split() if p in ("openid", "email", "profile"))
        trouve["etat"] = "autorise"
    return _page("L'appareil est connecté au compte %s." % email)


ROUTES = [
    ("POST", OAUTH, r"/device/code", device_code),
    ("POST", OAUTH, r"/token", token),
    ("POST", OAUTH, r"/revoke", revoke),
    ("GET,POST", PAGE, r"/device", page_appareil),
]
